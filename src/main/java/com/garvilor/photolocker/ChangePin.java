/*
 * Replaces the stored PIN after checking the old one. The save button validates the old, new and
 * confirm fields in order, writes the new value under the "password" preference and moves to
 * PinNumber. The cancel button opens ForgotPassword instead. The activity listens to its own
 * fields, and afterTextChanged clears an error on any field once it holds text.
 */
package com.garvilor.photolocker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garvilor.photosandvideolocker.ForgotPassword;
import com.garvilor.photosandvideolocker.MainActivity;
import com.garvilor.photosandvideolocker.R;

public class ChangePin extends MainActivity implements TextWatcher,View.OnClickListener {
    EditText newPin,confirmPin,oldPin;
    ImageView savePassword,cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pin);

        // The old-PIN field is bound to the view id email_address in change_pin, and the other two
        // reuse the ids AddPassword uses for its PIN fields.
        oldPin = (EditText) findViewById(R.id.email_address);
        newPin = (EditText) findViewById(R.id.type_password);
        confirmPin = (EditText) findViewById(R.id.retype_password);
        savePassword = (ImageView) findViewById(R.id.save_password);
        cancelButton = (ImageView) findViewById(R.id.cancel);

        savePassword.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        newPin.addTextChangedListener(this);
        confirmPin.addTextChangedListener(this);
        oldPin .addTextChangedListener(this);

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
        // One watcher covers all three fields, so any edit clears the error of every field that is
        // no longer empty.
        if(oldPin.getText().toString().length() > 0){
            oldPin.setError(null);
        }
        if (newPin.getText().toString().length() > 0) {
            newPin.setError(null);
        }
        if (confirmPin.getText().toString().length() > 0) {
            confirmPin.setError(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.save_password:
                if(oldPin.getText().toString().length() < 1){
                    oldPin.setError("Please enter old pin");
                    return;
                }

                // The old PIN must equal the stored "password" value exactly, so a mismatch stops
                // here before any new-PIN check runs.
                if(!oldPin.getText().toString().equals(getPreference("password"))){
                    oldPin.setError("Pin does not match with your previous pin");
                    return;
                }

                if(newPin.getText().toString().length() < 1){
                    newPin.setError("Please enter pin");
                    return;
                }

                // Same minimum as AddPassword: at least 4 characters, so "123" is rejected and
                // "1234" is accepted.
                if(newPin.getText().toString().length() < 4){
                    newPin.setError("Pin should be atleast 4 character");
                    return;
                }
                if(confirmPin.getText().toString().length() < 1){
                    confirmPin.setError("Please enter confirm pin");
                    return;
                }
                if(!newPin.getText().toString().equals(confirmPin.getText().toString())){
                    confirmPin.setError("Pin mismatch");
                    return;
                }

                savePreference("password",newPin.getText().toString());
                showToast("Pin Changed Successfully","short");
                startActivity(new Intent(ChangePin.this,PinNumber.class));
                finish();
                break;

            case R.id.cancel:
                // The cancel path opens ForgotPassword without finish(), so this screen remains on
                // the back stack.
                startActivity(new Intent(ChangePin.this,ForgotPassword.class));
                break;
        }



    }
}
