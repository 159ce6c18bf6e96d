/*
 * Shows a message in a snackbar that stays until its OK action is tapped, with yellow text
 * wrapping to at most five lines. The snackbar is kept in a field so the click listener can
 * dismiss it, and each call replaces that field.
 */
package com.garvilor.photolocker;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.garvilor.photosandvideolocker.R;

public class SnackbarHelper {
    Snackbar snackbar=null;
    public void showMessage(String text,View parent)
    {
         snackbar = Snackbar.make(parent, text, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
        // Changing message text color
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setMaxLines(5);



        snackbar.show();
    }
}
