/*
 * Shows a settings list of eleven optional fields for the new-transaction form, each with an
 * on/off switch, and stores every switch in the "MY_PORTFOLIO_TITLES" shared preferences. onCreate
 * reads one preference per row into the status array in list order, builds a label-and-state map
 * for each row, and binds them through a SimpleAdapter. A row click flips that row's switch,
 * updates status and the row map, then picks the preference key by matching the row's text against
 * the same resource labels and commits one boolean. The label order, the key read for each index
 * and the label-to-key checks in the click handler must stay aligned.
 */
package com.garvador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseNewTransactionSetDefault extends AppCompatActivity {
    private Context myApp = this;
    /**
     * One flag per row, indexed by list position; onCreate overwrites every entry, and these
     * starting values match the getBoolean defaults, where only index 9 (ref auto-fill) starts
     * off.
     */
    private boolean[] status = new boolean[] {true,true,true,true,true,true,true,true,true,false,true};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);

        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        setTitle(getResources().getString(R.string.default_account));

        // Row labels in display order; label i must match the key read for index i in the loop
        // below. Two labels join a base label, a space and the auto-fill label, and the click
        // handler rebuilds those exact strings to recognise the rows.
        String[] icons = {getResources().getString(R.string.keyboard_auto_popup),
                getResources().getString(R.string.time),
                getResources().getString(R.string.split),
                getResources().getString(R.string.payment_method),
                getResources().getString(R.string.status),
                getResources().getString(R.string.ref),
                getResources().getString(R.string.payee_payer),
                getResources().getString(R.string.more),
                getResources().getString(R.string.payee_payer) + " " + getResources().getString(R.string.auto_fill),
                getResources().getString(R.string.ref) + " " + getResources().getString(R.string.auto_fill),
                getResources().getString(R.string.read_receipt)};

        // Mode 0 is Context.MODE_PRIVATE, so only this app reads these settings.
        final SharedPreferences mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < icons.length ; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("text", Util.utlStr(icons[i]));

            // Each index reads its own key; a missing key falls back to true, except ref_reminder,
            // which falls back to false.
            if (i==0)
                status[i] =  mySettings.getBoolean("keyboard",true);
            if (i==1)
                status[i] =  mySettings.getBoolean("time",true);
            if (i==2)
                status[i] =  mySettings.getBoolean("split",true);
            if (i==3)
                status[i] =  mySettings.getBoolean("payment_method",true);
            if (i==4)
                status[i] =  mySettings.getBoolean("status",true);
            if (i==5)
                status[i] =  mySettings.getBoolean("ref_status",true);
            if (i==6)
                status[i] =  mySettings.getBoolean("payee_payer",true);
            if (i==7)
                status[i] =  mySettings.getBoolean("input_more",true);
            if (i==8)
                status[i] =  mySettings.getBoolean("payee_payer_autofill",true);
            if (i==9)
                status[i] =  mySettings.getBoolean("ref_reminder",false);
            if (i==10)
                status[i] =  mySettings.getBoolean("read_receipt",true);
            item.put("status", status[i]);
            data.add(item);
        }

        // SimpleAdapter sets the label on text1 and, because toggle_status is a Checkable view and
        // the "status" value is a Boolean, sets the switch's checked state from it.
        SimpleAdapter adapter2 = new SimpleAdapter( this,
                data,
                R.layout.expense_add_set_default_row,
                new String[] {"text", "status" },
                new int[] {R.id.text1, R.id.toggle_status } );

        ListView lv = (ListView)findViewById(R.id.listview);
        lv.setAdapter(adapter2);
        lv.setTextFilterEnabled(true);

        // React to user clicks on item
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //get the TextView from the layout
                TextView textView = (TextView)view.findViewById(R.id.text1);
                String text = textView.getText().toString();

                //get the Switch from the layout
                Switch checkButton = (Switch) view.findViewById(R.id.toggle_status);
                // Flipping the switch gives immediate feedback; writing the new state back into
                // the row map keeps the row correct when the ListView recycles and rebinds its
                // views.
                if (checkButton.isChecked()) {
                    checkButton.setChecked(false);
                    status[position] = false;
                } else {
                    checkButton.setChecked(true);
                    status[position] = true;
                }
                data.get(position).put("status", status[position]);

                SharedPreferences.Editor ad = mySettings.edit();

                // The key is found by label text, not by position: clicking the row showing the
                // time label matches only this second check and writes "time" with the switch's
                // new state. The comparison ignores case.
                String keyboard1 = getResources().getString(R.string.keyboard_auto_popup);
                if (keyboard1.equalsIgnoreCase(text))
                    ad.putBoolean("keyboard", checkButton.isChecked());

                String time = getResources().getString(R.string.time);
                if (time.equalsIgnoreCase(text))
                    ad.putBoolean("time", checkButton.isChecked());

                String split = getResources().getString(R.string.split);
                if (split.equalsIgnoreCase(text))
                    ad.putBoolean("split", checkButton.isChecked());

                String payment_method = getResources().getString(R.string.payment_method);
                if (payment_method.equalsIgnoreCase(text))
                    ad.putBoolean("payment_method", checkButton.isChecked());

                // This local String shadows the status field for the rest of the handler;
                // status[position] was already updated above.
                String status = getResources().getString(R.string.status);
                if (status.equalsIgnoreCase(text))
                    ad.putBoolean("status", checkButton.isChecked());

                String ref = getResources().getString(R.string.ref);
                if (ref.equalsIgnoreCase(text))
                    ad.putBoolean("ref_status", checkButton.isChecked());

                String payee = getResources().getString(R.string.payee_payer);
                if (payee.equalsIgnoreCase(text))
                    ad.putBoolean("payee_payer", checkButton.isChecked());

                String more = getResources().getString(R.string.more);
                if (more.equalsIgnoreCase(text))
                    ad.putBoolean("input_more", checkButton.isChecked());

                String payee2 = getResources().getString(R.string.payee_payer) + " " + getResources().getString(R.string.auto_fill);
                if (payee2.equalsIgnoreCase(text))
                    ad.putBoolean("payee_payer_autofill", checkButton.isChecked());

                String ref2 = getResources().getString(R.string.ref) + " " + getResources().getString(R.string.auto_fill);
                if (ref2.equalsIgnoreCase(text))
                    ad.putBoolean("ref_reminder", checkButton.isChecked());

                String read_receipt = getResources().getString(R.string.read_receipt);
                if (read_receipt.equalsIgnoreCase(text))
                    ad.putBoolean("read_receipt", checkButton.isChecked());

                // commit writes synchronously, so the setting is saved before the handler returns.
                ad.commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home (Up) button acts like Back and leaves this screen; any other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
