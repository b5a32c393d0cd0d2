package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * More features, from the drawer. Nothing it is given (the tab and account) is acted on and nothing
 * comes back: it shows its title.
 */
public class MoreFeatures extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.more_features);
    }
}
