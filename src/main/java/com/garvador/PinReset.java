/*
 * Lets the user set a new PIN after answering the stored security question. The question and
 * answer are read once in onCreate from the MY_PORTFOLIO_TITLES preferences. The OK handler checks
 * the typed answer, then the PIN length and confirmation, and on success stores the new PIN
 * Base64-encoded under NEW_PIN and closes. When no question is stored, a dialog offers to email
 * support, and typing reset is accepted as the answer.
 */
package com.garvador;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.source_code.base64Coder.Base64Coder;

public class PinReset extends AppCompatActivity {
	EditText choosePinEditText;
	EditText confirmPinEditText;
	TextView securityQuestionText;
	EditText securityAnswerEditText;
	private Context myApp = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Reset PIN");

		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.pin_reset);
		ExpenseUtil2.setupInsets(this);

		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		// Either may be null; the OK handler treats a null or empty stored answer as having none.
		final String securityQuestion = settings.getString("SECURITY_QUESTION", null);
		final String securityAnswer   = settings.getString("SECURITY_ANSWER", null);
		
		choosePinEditText = (EditText) findViewById(R.id.choosePinEditText);
		confirmPinEditText = (EditText) findViewById(R.id.confirmPinEditText);
		securityQuestionText   = (TextView) findViewById(R.id.securityQuestionText);
		securityAnswerEditText = (EditText) findViewById(R.id.securityAnswerEditText);
		
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		Util.setButtonStyle(this, cancelButton, -1);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				terminate();
			}
		});
		
		Button okButton     = (Button) findViewById(R.id.okButton);
		Util.setButtonStyle(this, okButton, -1);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String choosePin = choosePinEditText.getText().toString();
				String confirmPin = confirmPinEditText.getText().toString();
				
				// Trimmed before a case-insensitive comparison, so " paris " matches a stored
				// Paris.
				String securityAnswer1 = securityAnswerEditText.getText().toString().trim();
				boolean noSecurityAnswer = (securityAnswer == null || securityAnswer.equals(""));
				// Accepted when the typed answer equals the stored one ignoring case, or when no
				// answer is stored and the user types reset. A null stored answer never passes the
				// first test, because equalsIgnoreCase returns false for null.
				if((securityAnswer1 != null && securityAnswer1.equalsIgnoreCase(securityAnswer)) || (noSecurityAnswer && "reset".equalsIgnoreCase(securityAnswer1))){
					// The PIN must have at least 4 characters and equal the confirmation; each
					// failure shows a dialog and returns without saving.
					if((choosePin != null && choosePin.length() >=4)){
						if (!choosePin.equals(confirmPin)) {
							Util.createFileOpenDialog(myApp, null, "Reset PIN?",
									android.R.drawable.ic_dialog_alert, "PINs don't match",
									"OK", null, null, null).show();
							return;
						}
					} else {
						Util.createFileOpenDialog(myApp, null, "Reset PIN?",
								android.R.drawable.ic_dialog_alert,
								"PIN must be at least 4 characters",
								"OK", null, null, null).show();
						return;
					}
				} else {
					Util.createFileOpenDialog(myApp, null, "Reset PIN?",
							android.R.drawable.ic_dialog_alert,
							"You answer to security question is not correct. Please try again.",
							"OK", null, null, null).show();
					return;
				}

				SharedPreferences.Editor editor = getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit();
				editor.putString("NEW_PIN", Base64Coder.encodeString(choosePin));
				// commit writes synchronously, so the value is stored before terminate finishes
				// the activity.
				editor.commit();
				terminate();
			}
		});

		// With no stored question the label keeps its layout text, and a dialog offers OK, which
		// does nothing more, or Help, which opens a mail chooser addressed to support.
		if (securityQuestion!=null && !securityQuestion.equals("")) {
			securityQuestionText.setText(securityQuestion);
		} else {
			DialogInterface.OnClickListener helpListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@expenses.example", "help@expenses.example"});
				    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, PinReset.this.getResources().getString(R.string.app_name) + ":Forgot PIN");
				    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Forgot PIN. Please Help!");
				    myApp.startActivity(android.content.Intent.createChooser(emailIntent, "Send mail..."));
					dialogInterface.dismiss();
				}
			};
			DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					//do nothing
				}
			};
			Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.reset_password),
					android.R.drawable.ic_dialog_alert, getResources().getString(R.string.reset_password_msg),
					getResources().getString(R.string.ok), noOpListener,
					getResources().getString(R.string.help), helpListener).show();
		}
	}
	
	private void terminate() {
		finish();
	}
}
