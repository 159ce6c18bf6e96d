/*
 * Implements a four-digit PIN keypad screen that unlocks LockerView when the entered digits match
 * the stored "password" preference. Every button shares the single onClick handler, which appends
 * to or trims the digits list and then redraws pinDisplay with one asterisk per stored digit.
 * Which branch handles a click depends on how many characters the display showed before it. Enter
 * compares the joined digits with getPreference("password"), and Forgot Password opens
 * ForgotPassword.
 */
package com.garvilor.photolocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvilor.photosandvideolocker.ForgotPassword;
import com.garvilor.photosandvideolocker.LockerView;
import com.garvilor.photosandvideolocker.MainActivity;
import com.garvilor.photosandvideolocker.R;

import java.util.ArrayList;

/**
 * PIN entry screen that masks up to four digits and opens LockerView when Enter is pressed with
 * four digits that match getPreference("password").
 */
public class PinNumber extends MainActivity implements View.OnClickListener {
	
	/**
	 * Holds the typed digits in order as one-character strings; its size alone drives the asterisk
	 * mask.
	 */
	ArrayList<String> digits;
	/**
	 * Kept equal to digits.size(), so after decrementing it is the index of the last digit, which
	 * delete removes.
	 */
	int digitCount = 0;

	ImageView digitButton0, digitButton1, digitButton2, digitButton3, digitButton4,
			digitButton5, digitButton6, digitButton7, digitButton8, digitButton9, deleteButton, enterButton;

	TextView pinDisplay;
	/**
	 * lastDigit holds the most recently pressed digit; enteredPin holds the string built for
	 * comparison on Enter.
	 */
	String lastDigit, enteredPin;
	ImageView forgotPasswordButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_number);
		// Acquire all buttons
		digitButton0 = (ImageView) findViewById(R.id.imageView0);
		digitButton1 = (ImageView) findViewById(R.id.imageView1);
		digitButton2 = (ImageView) findViewById(R.id.imageView2);
		digitButton3 = (ImageView) findViewById(R.id.imageView3);
		digitButton4 = (ImageView) findViewById(R.id.imageView4);
		digitButton5 = (ImageView) findViewById(R.id.imageView5);
		digitButton6 = (ImageView) findViewById(R.id.imageView6);
		digitButton7 = (ImageView) findViewById(R.id.imageView7);
		digitButton8 = (ImageView) findViewById(R.id.imageView8);
		digitButton9 = (ImageView) findViewById(R.id.imageView9);
		forgotPasswordButton = (ImageView)findViewById(R.id.imageView_forgot_password);
		deleteButton = (ImageView) findViewById(R.id.image_delete_char);
		enterButton = (ImageView) findViewById(R.id.imageView_enter);

		pinDisplay = (TextView) findViewById(R.id.type_pin_code);

		// Set listeners for all buttons
		digitButton0.setOnClickListener(this);
		digitButton1.setOnClickListener(this);
		digitButton2.setOnClickListener(this);
		digitButton3.setOnClickListener(this);
		digitButton4.setOnClickListener(this);
		digitButton5.setOnClickListener(this);
		digitButton6.setOnClickListener(this);
		digitButton7.setOnClickListener(this);
		digitButton8.setOnClickListener(this);
		digitButton9.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		enterButton.setOnClickListener(this);
		forgotPasswordButton.setOnClickListener(this);

		// Created after the listeners are attached, but before any click can be delivered, because
		// clicks arrive only after onCreate returns.
		digits = new ArrayList<String>();
	}

	@Override
	public void onClick(View view) {

		// The display still reflects the state before this click: with "***" shown, pressing 5
		// takes this branch, digits grows to four and the redraw below shows "****".
		if (pinDisplay.getText().length() < 4) {
			switch (view.getId()) {
				case R.id.imageView0:
					lastDigit = "0";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView1:
					lastDigit = "1";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView2:
					lastDigit = "2";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView3:
					lastDigit = "3";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView4:
					lastDigit = "4";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView5:
					lastDigit = "5";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView6:
					lastDigit = "6";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView7:
					lastDigit = "7";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView8:
					lastDigit = "8";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.imageView9:
					lastDigit = "9";
					digitCount++;
					digits.add(lastDigit);
					break;
				case R.id.image_delete_char:
					// The size guard stops delete on an empty PIN from taking digitCount to -1 and
					// calling remove(-1).
					if (digits.size() > 0) {
						digitCount--;
						digits.remove(digitCount);
					}
					break;
				case R.id.imageView_forgot_password:
					Intent intent = new Intent(PinNumber.this, ForgotPassword.class);
					startActivity(intent);
					break;
				case R.id.imageView_enter:
					// The display has fewer than four characters in this branch, so the length
					// test below is false and Enter shows the toast.
					enteredPin = digits.toString();
					if (pinDisplay.getText().length() == 4 && getPreference("password").equals(enteredPin)) {
						Intent i = new Intent(PinNumber.this, LockerView.class);
						startActivity(i);
						finish();
					} else {
						showToast("Enter valid password", "short");
					}
					break;
				default:
					break;
			}

			// Sizes above four cannot occur, because digits are only added while the display shows
			// fewer than four characters.
			switch (digits.size()) {
				case 0:
					pinDisplay.setText("");
					break;
				case 1:
					pinDisplay.setText("*");
					break;
				case 2:
					pinDisplay.setText("**");
					break;
				case 3:
					pinDisplay.setText("***");
					break;
				case 4:
					pinDisplay.setText("****");
					break;
			}
		} else {
			// PIN is complete: digit keys are ignored
			switch (view.getId()) {
				case R.id.image_delete_char:
					if (digits.size() > 0) {
						digitCount--;
						digits.remove(digitCount);
					}
					break;
				case R.id.imageView_forgot_password:
					Intent intent = new Intent(PinNumber.this, ForgotPassword.class);
					startActivity(intent);
					break;
				case R.id.imageView_enter:
					// Strips the list formatting, so digits 1,2,3,4 become "[1, 2, 3, 4]" and then
					// "1234".
					enteredPin = digits
							.toString()
							.replace(",", "")
							.replace("[", "")
							.replace("]", "")
							.replace(" ", "")
							.trim();
					// On a match, finish() removes this screen so Back from LockerView does not
					// return to the keypad.
					if (pinDisplay.getText().length() == 4 && getPreference("password").equals(enteredPin)) {
						Intent i = new Intent(PinNumber.this, LockerView.class);
						startActivity(i);
						finish();
					} else {
						showToast("Enter valid password", "short");
					}
					break;
			}
			// After a delete the size drops to three, so the display shows "***" and the next
			// click takes the first branch again.
			switch (digits.size()) {
				case 0:
					pinDisplay.setText("");
					break;
				case 1:
					pinDisplay.setText("*");
					break;
				case 2:
					pinDisplay.setText("**");
					break;
				case 3:
					pinDisplay.setText("***");
					break;
				case 4:
					pinDisplay.setText("****");
					break;
			}
		}
	}

}
