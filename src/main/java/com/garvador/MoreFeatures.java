package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.webserver.WebserverActivity;

/**
 * More features, from the drawer. Nothing it is given (the tab and account) is acted on and nothing
 * comes back: it shows its title and opens the screens no other one starts (the web server).
 */
public class MoreFeatures extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.more_features);
        LinearLayout entries = new LinearLayout(this);
        entries.setOrientation(LinearLayout.VERTICAL);
        Button webServer = new Button(this);
        webServer.setText(R.string.webserver_pc);
        webServer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MoreFeatures.this, WebserverActivity.class));
            }
        });
        entries.addView(webServer);
        setContentView(entries);
    }
}
