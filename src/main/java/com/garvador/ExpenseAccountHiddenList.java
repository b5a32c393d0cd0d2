package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hidden accounts, from the home page's More menu. No setting hides an account, so nothing it is
 * given (the tab and account) is acted on and nothing comes back: it shows its title.
 */
public class ExpenseAccountHiddenList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.hidden_account);
    }
}
