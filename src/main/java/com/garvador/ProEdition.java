package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The pro edition, from the drawer (hidden in the pro package). It is given nothing and gives nothing
 * back: it shows its title.
 */
public class ProEdition extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.pro_edition);
    }
}
