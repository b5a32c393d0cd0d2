package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Account groups, from the home page's More menu. No setting groups accounts, so nothing it is
 * given (the tab and account) is acted on and nothing comes back: it shows its title.
 */
public class ExpenseAccountGroup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.account_group);
    }
}
