/*
 * Lets the user set a new pin after proving they know the recovery email kept in preferences.
 * onCreate binds three text fields and two image buttons, and registers this activity as the
 * listener for both clicks and text edits. Each edit clears the error on any field that now holds
 * text. A save click runs a chain of checks that stops at the first failure and marks that field
 * with an error. Only when every check passes are the pin and email written back to preferences
 * and the pin screen opened.
 */
package com.garvilor.photosandvideolocker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garvilor.photolocker.PinNumber;

public class ForgotPassword extends MainActivity implements TextWatcher, View.OnClickListener {

    /**
     * Assigned in onCreate before any listener is registered, so the callbacks never see them
     * null.
     */
    EditText emailAddress,typePassword,retypePassword;
    ImageView savePassword,cancelView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);


        // Initilaze view objects
        emailAddress = (EditText) findViewById(R.id.email_address);
        typePassword = (EditText) findViewById(R.id.type_password);
        retypePassword = (EditText) findViewById(R.id.retype_password);

        savePassword = (ImageView) findViewById(R.id.save_password);
        cancelView = (ImageView) findViewById(R.id.cancel);

        // Set on click listener
        savePassword.setOnClickListener(this);
        cancelView.setOnClickListener(this);


        //text change Listener
        typePassword.addTextChangedListener(this);
        retypePassword.addTextChangedListener(this);
        // All three fields share one watcher, so afterTextChanged ignores which field changed and
        // rechecks every field.
        emailAddress.addTextChangedListener(this);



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
        // An error is cleared only once its field has text. For example, typing one character into
        // an email field marked "Please enter email address" removes that message.
        if(emailAddress.getText().toString().length()>0){
            emailAddress.setError(null);
        }

        if(typePassword.getText().toString().length()>0){
            typePassword.setError(null);
        }

        if (retypePassword.getText().toString().length()>0){
            retypePassword.setError(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save_password :  {

                // check email address is null
                    if (emailAddress.getText().toString().length() < 1) {
                        emailAddress.setError("Please enter email address");
                        // check email is Authentic
                    } else if (!isValidEmail(emailAddress.getText().toString())) {
                        emailAddress.setError("Please enter valid email address");

                            // check email address and email match
                        }else if(!emailAddress.getText().toString().equals(getPreference("email"))){
                            emailAddress.setError("Email does not match with recovery email");
                                // check new password is null
                            }else if (typePassword.getText().toString().length() < 1) {
                                    typePassword.setError("Please enter pin");
                               //check new password length is < 4
                                }else if (typePassword.getText().toString().length() < 4) {
                                        typePassword.setError("Pin should be atleast 4 character");
                                        //check confirm password is null
                                    }else
                                        if (retypePassword.getText().toString().length() < 1) {
                                            retypePassword.setError("Please enter confirm pin");
                                        //check new password and confirm password is same or not
                                          }else if(typePassword.getText().toString().equals(retypePassword.getText().toString())){
                                              savePreference("password",typePassword.getText().toString());
                                              // The email has just matched the stored value, so
                                              // this rewrites the same address.
                                              savePreference("email",emailAddress.getText().toString());
                                              showToast("Pin Changed Successfully","short");
                                              Intent open = new Intent(ForgotPassword.this,PinNumber.class);
                                              startActivity(open);
                                          }else {
                                                retypePassword.setError("Pin mismatch");
                                          }
                    // Breaking inside the block keeps a save click from falling into the cancel
                    // case.
                    break;
                }
            case R.id.cancel :
                // Cancel leaves through normal back handling without saving anything.
                onBackPressed();
                break;
        }
    }

}
