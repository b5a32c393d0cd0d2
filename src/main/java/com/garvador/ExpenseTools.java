/*
 * Shows a list of finance tools and opens the one the user picks. onCreate resolves the account
 * from the launching intent, falling back to the stored default, builds the labels from a string
 * resource plus two appended entries, and maps each clicked position to a calculator activity or a
 * web page. The account goes as an extra to every calculator started here. It also goes back to
 * the caller in the result set when the back key is handled; the action-bar home button is turned
 * into a back key press, so both exits take that same path.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class ExpenseTools extends AppCompatActivity {

    /**
     * Icons given to the list adapter together with menuList, one for each of the ten positions 0
     * to 9 that the click listener handles, so adding or reordering a tool means changing this
     * array, the tool_list resource and the click branches together.
     */
    int[] iconArr = {
            R.drawable.icon_calc,
            R.drawable.icon_currency,
            R.drawable.icon_sale,
            R.drawable.icon_tip,
            R.drawable.icon_credit,
            R.drawable.icon_interest,
            R.drawable.icon_loan,
            R.drawable.icon_vat_gst,
            R.drawable.icon_fc,
            R.drawable.icon_fc,

    };
    /**
     * Account the tools work on; onCreate replaces a null, empty or "All" value with whatever the
     * default account lookup returns.
     */
    String account = "";
    /**
     * Kept as a field so the anonymous click listener can pass the activity as the Intent context.
     */
    private Context myApp = this;


    /**
     * This method called when menu button pressed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A synthetic back key-down goes through onKeyDown, so the up button also returns the
            // account to the caller and finishes.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This method called when Activity created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        setTitle(getResources().getString(R.string.tools));
        Intent in = getIntent();
        // Null when the launching intent has no account extra, which the check below handles.
        account = in.getStringExtra("account");

        // The adapter is used here only for the default account lookup.
        ExpenseDbAdapter mExpenseDbAdapter = new ExpenseDbAdapter(this);
        if (account == null || "".equals(account) || "All".equals(account))
            account = ExpenseUtil.retrieveDefaultAccount(this, mExpenseDbAdapter);

        String menuListTxt = getResources().getString(R.string.tool_list);
        // Two entries are appended after the resource labels, and labels are split on commas, so
        // no label may contain one; for the labels to match the click branches, tool_list must
        // split into exactly eight labels so that these two land at positions 8 and 9.
        menuListTxt += ",toolsite.example," + getResources().getString(R.string.more);
        final String[] menuList = menuListTxt.split(",");
        ListView menu = findViewById(R.id.listview);

        /** Launch all options selection */
        menu.setAdapter(new IconTextAdapter(this, iconArr, menuList));
        menu.setTextFilterEnabled(true);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions 0 and 1 pass only fromWhere and account; positions 2 to 7 also pass
                // their own list label, read from menuList by the same index, as the screen title.
                if (position == 0) {
                    Intent calc = new Intent(myApp, CalculatorActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    calc.putExtras(bundle2);
                    startActivity(calc);
                } else if (position == 1) {
                    Intent in = new Intent(myApp, CurrencyConverter.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    in.putExtras(bundle2);
                    startActivity(in);
                } else if (position == 2) {
                    Intent disCalc = new Intent(myApp, DiscountCalculator.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    bundle2.putString("title", menuList[2]);


                    disCalc.putExtras(bundle2);
                    startActivity(disCalc);
                } else if (position == 3) {
                    Intent disCalc = new Intent(myApp, TipCalculator.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    bundle2.putString("title", menuList[3]);
                    disCalc.putExtras(bundle2);
                    startActivity(disCalc);
                } else if (position == 4) {
                    Intent disCalc = new Intent(myApp, CreditCardPayOffCalculator.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    bundle2.putString("title", menuList[4]);
                    disCalc.putExtras(bundle2);
                    startActivity(disCalc);
                } else if (position == 5) {
                    Intent disCalc = new Intent(myApp, InterestCalculator.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    bundle2.putString("title", menuList[5]);
                    disCalc.putExtras(bundle2);
                    startActivity(disCalc);
                } else if (position == 6) {
                    Intent disCalc = new Intent(myApp, LoanCalculator.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    bundle2.putString("title", menuList[6]);
                    disCalc.putExtras(bundle2);
                    startActivity(disCalc);
                } else if (position == 7) {
                    Intent disCalc = new Intent(myApp, TaxVatGstCalculator.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fromWhere", "tools");
                    bundle2.putString("account", account);
                    bundle2.putString("title", menuList[7]);
                    disCalc.putExtras(bundle2);
                    startActivity(disCalc);
                } else if (position == 8) {
                    // Positions 8 and 9 leave the app: each builds an ACTION_VIEW intent for a
                    // fixed URL and carries no account.
                    Intent pfCalc = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.toolsite.example"));
                    startActivity(pfCalc);
                }   else if (position == 9) {
                    Intent pfCalc = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.financial.calculator"));
                    startActivity(pfCalc);
                }
            }
        });
    }

    /**
     * This method is called when user select Back hardware button
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled: the caller gets RESULT_OK with the account in an intent
        // addressed to ExpenseManager, which matters when this activity was started for a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(myApp, ExpenseManager.class);
            Bundle bundle = new Bundle();
            bundle.putString("account", account);
            intent.putExtras(bundle);
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        }
        // Returns false for every key, back included, so the event is reported as not consumed.
        return false;
    }
}
