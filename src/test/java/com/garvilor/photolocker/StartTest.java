/*
 * Asks Robolectric's package manager which activity answers the app's launcher intent, starts it,
 * and checks that a fresh install opens AddPassword with an email field and a visible save button.
 */
package com.garvilor.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.garvilor.photosandvideolocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheSetPinScreenOnAFirstRun() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.garvilor.photosandvideolocker");
        // Takes the first match; an empty list would throw IndexOutOfBoundsException, meaning no
        // launcher is declared for that package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume and visible, so isShown() below sees an
        // attached, visible view.
        Activity activity = Robolectric.buildActivity(screen, main).setup().get();

        assertEquals(AddPassword.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.email_address) instanceof EditText);
        assertTrue(activity.findViewById(R.id.save_password).isShown());
    }
}
