package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The currency screen that the settings menu opens; it shows its title. */
public class CurrencySettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setTitle(R.string.currency);
    }
}
