package com.garvador;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The tip calculator of the tools menu. ExpenseTools passes its menu label as "title" and reads
 * nothing back: the screen shows that title.
 */
public class TipCalculator extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(getIntent().getStringExtra("title"));
    }
}
