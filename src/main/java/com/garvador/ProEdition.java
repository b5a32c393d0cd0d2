package com.garvador;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The pro edition, from the drawer (hidden in the pro package). It is given nothing and gives nothing
 * back: it says that the pro edition is not bought and opens the pro package's store page.
 */
public class ProEdition extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.pro_edition);
        setContentView(R.layout.pro_edition);
        ExpenseUtil2.setupInsets(this);
        findViewById(R.id.storeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garvador.pro")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ProEdition.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
