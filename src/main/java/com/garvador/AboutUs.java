package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About the app, from the drawer. It is given nothing and gives nothing back: it shows its title.
 */
public class AboutUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.about);
    }
}
