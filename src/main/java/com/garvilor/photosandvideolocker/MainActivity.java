/*
 * Helpers shared by every screen that extends this class: string preferences in one private file
 * named "locker", a toast whose length is picked by a word, and an email format check.
 */
package com.garvilor.photosandvideolocker;

import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.widget.Toast;

/**
 * The base of every screen: the saved preferences, the toast and the email check that they share.
 */
public class MainActivity extends AppCompatActivity {

    public String getPreference(String key) {
        return getSharedPreferences("locker", MODE_PRIVATE).getString(key, "");
    }

    public void savePreference(String key, String value) {
        getSharedPreferences("locker", MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void showToast(String text, String length) {
        // Only the exact word "long" gives a long toast; any other value, null included, gives a
        // short one.
        Toast.makeText(this, text, "long".equals(length) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public boolean isValidEmail(String email) {
        // The whole string must fit the platform's email pattern, whose domain needs a dot, so
        // "me@example" fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
