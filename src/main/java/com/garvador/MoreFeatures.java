package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.bestdeals.BestDeals;
import com.garvador.webserver.WebserverActivity;

/**
 * More features, from the drawer. Nothing it is given (the tab and account) is acted on and nothing
 * comes back: it shows its title and opens the screens no other one starts (the web server, deals,
 * loans, fixed deposits and SMS messages).
 */
public class MoreFeatures extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setTitle(R.string.more_features);
        LinearLayout entries = new LinearLayout(this);
        entries.setOrientation(LinearLayout.VERTICAL);
        int[] labels = {R.string.webserver_pc, R.string.sales, R.string.loan, R.string.fixed_deposit, R.string.sms_message};
        Class<?>[] screens = {WebserverActivity.class, BestDeals.class, ExpenseRepeatingLoan.class, FixedDeposit.class,
                SMSMain.class};
        for (int i = 0; i < labels.length; i++) {
            final Class<?> screen = screens[i];
            Button entry = new Button(this);
            entry.setText(labels[i]);
            entry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startActivity(new Intent(MoreFeatures.this, screen));
                }
            });
            entries.addView(entry);
        }
        setContentView(entries);
    }
}
