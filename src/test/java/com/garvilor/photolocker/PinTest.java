/*
 * Robolectric tests for the PIN screens: setting a PIN on first run, entering it on the pad,
 * resetting it with the recovery email, and changing it with the old PIN. The helpers open a
 * screen, fill a form's three fields in order and press Save, or press pad keys spelled as a
 * string; next reads the class of the screen an activity started. setPin stores 1234 and empties
 * the queue of started screens, so later checks see only new ones.
 */
package com.garvilor.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.garvilor.photosandvideolocker.ForgotPassword;
import com.garvilor.photosandvideolocker.LockerView;
import com.garvilor.photosandvideolocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static String next(Activity activity) {
        // This expects that a screen was started; if none was, getNextStartedActivity gives null
        // and the call throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Fills the form's three fields in screen order and presses Save; gives the form. */
    static Activity submit(Class<? extends Activity> screen, String first, String pin, String confirm) {
        Activity form = open(screen);
        ((EditText) form.findViewById(R.id.email_address)).setText(first);
        ((EditText) form.findViewById(R.id.type_password)).setText(pin);
        ((EditText) form.findViewById(R.id.retype_password)).setText(confirm);
        form.findViewById(R.id.save_password).performClick();
        return form;
    }

    /** Sets the PIN 1234 on the first-run screen, and forgets the screens that it started. */
    static void setPin() {
        // The email given here becomes the recovery address that ForgotPassword later checks.
        submit(AddPassword.class, "me@example.com", "1234", "1234");
        // Drains every recorded start so the setup's own navigation is not mistaken for a test's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Presses the pad's keys (digits, 'd' delete, 'e' Enter, 'f' forgot); gives the pad. */
    static PinNumber press(String keys) {
        PinNumber pad = open(PinNumber.class);
        int[] digits = {R.id.imageView0, R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4,
                R.id.imageView5, R.id.imageView6, R.id.imageView7, R.id.imageView8, R.id.imageView9};
        for (char key : keys.toCharArray()) {
            int id = key == 'd' ? R.id.image_delete_char : key == 'e' ? R.id.imageView_enter
                    : key == 'f' ? R.id.imageView_forgot_password : digits[key - '0'];
            pad.findViewById(id).performClick();
        }
        return pad;
    }

    static void assertUnlocks(String pin) {
        // Appends Enter, so the pin must open the home screen without any further key.
        assertEquals(LockerView.class.getName(), next(press(pin + "e")));
    }

    @Test
    public void setPinThenTheLauncherOpensThePad() {
        Activity form = submit(AddPassword.class, "me@example.com", "1234", "1234");
        assertEquals("Pin Added Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(PinNumber.class.getName(), next(form));

        Activity relaunched = open(AddPassword.class);
        // Once a PIN exists, the first-run screen sends straight to the pad and finishes itself.
        assertEquals(PinNumber.class.getName(), next(relaunched));
        assertTrue(relaunched.isFinishing());
    }

    @Test
    public void padOpensTheHomeScreenOnTheRightFourDigitsOnly() {
        setPin();
        PinNumber pad = press("1234");
        // The pad shows one asterisk per digit instead of the digits themselves.
        assertEquals("****", ((TextView) pad.findViewById(R.id.type_pin_code)).getText().toString());
        pad.findViewById(R.id.imageView_enter).performClick();
        assertEquals(LockerView.class.getName(), next(pad));
        assertTrue(pad.isFinishing());

        // A wrong fourth digit and a PIN that is too short are both refused with the same toast
        // and no screen change.
        for (String wrong : new String[] {"1235e", "123e"}) {
            PinNumber refused = press(wrong);
            assertEquals("Enter valid password", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(refused).getNextStartedActivity());
        }
        assertEquals(ForgotPassword.class.getName(), next(press("f")));
    }

    @Test
    public void padDeleteRemovesTheLastDigitWhetherOrNotFourAreShown() {
        setPin();
        // The 9 is deleted, leaving 12, and then 3 is added, so three asterisks show.
        PinNumber pad = press("129d3");
        assertEquals("***", ((TextView) pad.findViewById(R.id.type_pin_code)).getText().toString());
        assertUnlocks("125d34");
        // Here the delete comes after four digits are shown: 1239 loses its 9 and the 4 completes
        // 1234.
        assertUnlocks("1239d4");
        // A fifth digit is ignored, so 12345 still unlocks with 1234.
        assertUnlocks("12345");
    }

    @Test
    public void forgottenPinIsResetByTheRecoveryEmail() {
        setPin();
        // For this form the first field holds the recovery email, which must match the one given
        // to setPin.
        Activity form = submit(ForgotPassword.class, "me@example.com", "5678", "5678");
        assertEquals("Pin Changed Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(PinNumber.class.getName(), next(form));
        assertUnlocks("5678");
    }

    @Test
    public void pinIsChangedGivenTheOldOne() {
        setPin();
        // For this form the first field holds the old PIN, not an email.
        Activity form = submit(ChangePin.class, "1234", "4321", "4321");
        assertEquals(PinNumber.class.getName(), next(form));
        assertUnlocks("4321");

        Activity cancelled = open(ChangePin.class);
        cancelled.findViewById(R.id.cancel).performClick();
        // Cancel on the change form leads to the recovery form.
        assertEquals(ForgotPassword.class.getName(), next(cancelled));
    }

    @Test
    public void eachFormSetsTheErrorOfItsFirstFailingCheck() {
        // Each case gives the screen, the three field values, the field that should show the error
        // and the expected text; the first failing check in the form decides which field gets it.
        Object[][] cases = {
                {AddPassword.class, "me@example.com", "", "", R.id.type_password, "Please enter pin"},
                {AddPassword.class, "me@example.com", "123", "123", R.id.type_password, "Pin should be atleast 4 character"},
                {AddPassword.class, "me@example.com", "1234", "", R.id.retype_password, "Please enter confirm pin"},
                {AddPassword.class, "me@example.com", "1234", "1243", R.id.retype_password, "Pin mismatch"},
                {AddPassword.class, "", "1234", "1234", R.id.email_address, "Please enter email address"},
                {AddPassword.class, "me@example", "1234", "1234", R.id.email_address, "Please enter valid email address"},
                null,
                {ForgotPassword.class, "", "5678", "5678", R.id.email_address, "Please enter email address"},
                {ForgotPassword.class, "me.example.com", "5678", "5678", R.id.email_address, "Please enter valid email address"},
                {ForgotPassword.class, "you@example.com", "5678", "5678", R.id.email_address, "Email does not match with recovery email"},
                {ForgotPassword.class, "me@example.com", "56", "56", R.id.type_password, "Pin should be atleast 4 character"},
                {ForgotPassword.class, "me@example.com", "5678", "5679", R.id.retype_password, "Pin mismatch"},
                {ChangePin.class, "", "4321", "4321", R.id.email_address, "Please enter old pin"},
                {ChangePin.class, "1235", "4321", "4321", R.id.email_address, "Pin does not match with your previous pin"},
                {ChangePin.class, "1234", "4321", "", R.id.retype_password, "Please enter confirm pin"},
        };
        for (Object[] c : cases) {
            // The null entry is a marker: the AddPassword cases run with no PIN stored, and the
            // later forms need one.
            if (c == null) { // the first-run checks are done: the other forms need a PIN
                setPin();
                continue;
            }
            @SuppressWarnings("unchecked")
            Activity form = submit((Class<? extends Activity>) c[0], (String) c[1], (String) c[2], (String) c[3]);
            CharSequence error = ((EditText) form.findViewById((Integer) c[4])).getError();
            // The message names the screen and the expected text, so a failing case is easy to
            // find.
            assertEquals(c[0] + " " + c[5], c[5], error == null ? null : error.toString());
            // A refused form must not move on to another screen.
            assertEquals(null, shadowOf(form).getNextStartedActivity());
        }
        // None of the refused forms changed the stored PIN, so 1234 still unlocks.
        assertUnlocks("1234");
    }
}
