/*
 * Checks the two PIN fields when OK is tapped and, if they pass, writes the PIN and the security
 * question and answer to one preferences file and closes; a failing check shows a dialog and keeps
 * the screen open.
 */
package com.garvador;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import biz.source_code.base64Coder.Base64Coder;

/**
 * The PIN screen that the settings menu opens: it sets the PIN that the start asks for (NEW_PIN,
 * Base64 as PinReset writes it) and the security question and answer that PinReset checks.
 */
public class PinSetup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setTitle(R.string.pin);
        setContentView(R.layout.pin_setup);
        ExpenseUtil2.setupInsets(this);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String pin = text(R.id.choosePinEditText);
                // Length is checked first: "123" fails on length even when confirmed, and "1234"
                // with "1235" fails as a mismatch.
                String message = pin.length() < 4 ? "PIN must be at least 4 characters"
                        : pin.equals(text(R.id.confirmPinEditText)) ? null : "PINs don't match";
                if (message != null) {
                    Util.createFileOpenDialog(PinSetup.this, null, getString(R.string.pin),
                            android.R.drawable.ic_dialog_alert, message, "OK", null, null, null).show();
                    return;
                }
                // Question and answer are trimmed but the PIN is not, so leading or trailing
                // spaces count as PIN characters; commit writes before finish closes the screen.
                getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit()
                        .putString("NEW_PIN", Base64Coder.encodeString(pin))
                        .putString("SECURITY_QUESTION", text(R.id.securityQuestionEditText).trim())
                        .putString("SECURITY_ANSWER", text(R.id.securityAnswerEditText).trim()).commit();
                finish();
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }
}
