/*
 * Lets the user create the first PIN together with an email address, then moves on to PinNumber.
 * When a non-empty "password" preference already exists, onCreate sends the user straight to
 * PinNumber. The save button validates the inputs in a fixed order and stores both values through
 * savePreference. The activity is its own click and text listener, so one afterTextChanged serves
 * all three fields.
 */
package com.garvilor.photolocker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garvilor.photosandvideolocker.MainActivity;
import com.garvilor.photosandvideolocker.R;

public class AddPassword extends MainActivity implements TextWatcher,View.OnClickListener {
    EditText typePassword,retypePassword,emailAddress;
    ImageView savePassword,cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_pin);
        // finish() does not leave onCreate, so the view lookups and listener setup below still run
        // when this redirect is taken.
        if (!getPreference("password").equals("")){
            startActivity(new Intent(AddPassword.this,PinNumber.class));
            finish();
        }

        emailAddress = (EditText) findViewById(R.id.email_address);
        typePassword = (EditText) findViewById(R.id.type_password);
        retypePassword = (EditText) findViewById(R.id.retype_password);
        savePassword = (ImageView) findViewById(R.id.save_password);
        cancelButton = (ImageView) findViewById(R.id.cancel);

        savePassword.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        typePassword.addTextChangedListener(this);
        retypePassword.addTextChangedListener(this);
        emailAddress .addTextChangedListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit in any field rechecks all three fields and clears an error only where text
        // now exists; empty fields keep any error already shown.
        if(emailAddress.getText().toString().length() > 0){
            emailAddress.setError(null);
        }
        if (typePassword.getText().toString().length() > 0) {
            typePassword.setError(null);
        }
        if (retypePassword.getText().toString().length() > 0) {
            retypePassword.setError(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.save_password:
                // Checks run in order, and the first failure sets one error and returns, so only
                // one message shows at a time; for example, a 3-character PIN passes the empty
                // check and stops at the length-4 check.
                if(typePassword.getText().toString().length() < 1){
                    typePassword.setError("Please enter pin");
                    return;
                }

                if(typePassword.getText().toString().length() < 4){
                    typePassword.setError("Pin should be atleast 4 character");
                    return;
                }
                if(retypePassword.getText().toString().length() < 1){
                    retypePassword.setError("Please enter confirm pin");
                    return;
                }
                if(!typePassword.getText().toString().equals(retypePassword.getText().toString())){
                    retypePassword.setError("Pin mismatch");
                    return;
                }

                if(emailAddress.getText().toString().length() < 1){
                    emailAddress.setError("Please enter email address");
                    return;
                }
                if(!isValidEmail(emailAddress.getText().toString())){
                    emailAddress.setError("Please enter valid email address");
                    return;
                }
                // The PIN is stored as typed, under the key "password" that onCreate and ChangePin
                // read back.
                savePreference("password",typePassword.getText().toString());
                savePreference("email",emailAddress.getText().toString());
                showToast("Pin Added Successfully","short");
                startActivity(new Intent(AddPassword.this,PinNumber.class));

                // falls through to close the screen after saving
            case R.id.cancel:
                finish();
                break;
        }



    }
}
