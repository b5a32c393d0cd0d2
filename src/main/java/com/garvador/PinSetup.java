package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The PIN screen that the settings menu opens; it shows its title. */
public class PinSetup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setTitle(R.string.pin);
    }
}
