/*
 * Shows saved tax/VAT/GST calculations as a list and lets the user reopen one in
 * TaxVatGstCalculator, delete one, or delete them all. Every entry lives in one string set under
 * "tax_vat_gst_history" in the "MY_PORTFOLIO_TITLES" preferences. Each entry is split on ";" into
 * two display columns. createList reads that set, fills the ListView and hooks up the per-row
 * dialog. A single-row delete writes the shortened set back and calls createList again, so the
 * screen always mirrors what is stored.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaxVatGstHistory extends AppCompatActivity {

  /**
   * Being a final field with a constant initializer makes it a compile-time constant, which is
   * what lets it serve as a case label in onOptionsItemSelected.
   */
  private final int DELETE_ID = 0;
  /**
   * Holds the activity so the anonymous listeners below can use it as a Context for dialogs and
   * intents.
   */
  private Context myApp = this;
  ColorAlternatvieAdapter mAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ExpenseUtil2.setThemeActionBar1(this, true);
    setContentView(R.layout.listview);
    ExpenseUtil2.setupInsets(this);
    setTitle("Tax/VAT/GST History");

    createList();
  }

  /**
   * Rebuilds the list from storage, and is called again after each single-row delete so the view
   * and the stored set stay in step.
   */
  private void createList() {
    SharedPreferences prefs =
        getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
    // A missing key yields an empty set, which gives an empty list rather than an error.
    Set<String> set = prefs.getStringSet(
        "tax_vat_gst_history",
        new HashSet<String>());
    List<String> list = new ArrayList<String>(set);
    // The stored set has no reliable order, so the list is re-sorted on every read, descending by
    // string; for example "b;x" is listed before "a;y".
    Collections.sort(list, Collections.reverseOrder());
    List<Map<String, String>> myData = new ArrayList<Map<String, String>>();
    for (int i = 0; i < list.size(); i++) {
      Map<String, String> data = new HashMap<String, String>();
      // Everything before the first ";" goes to the first column and the next piece to the second;
      // an entry with no ";" fills only text1, and any pieces after the second are not shown.
      String[] values = Util.utlStr(list.get(i)).split(";");
      if (values.length > 0) {
        data.put("text1", values[0]);
      }
      if (values.length > 1) {
        data.put("text2", values[1]);
      }
      myData.add(data);
    }
    this.mAdapter =
        new ColorAlternatvieAdapter(this, myData, R.layout.tax_vat_gst_history_list_row,
            new String[]{"text1", "text2"}, new int[]{R.id.text1, R.id.text2}, "");

    // Bind to our new adapter.
    final ListView listView = (ListView) findViewById(R.id.listview);
    listView.setAdapter(this.mAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows in myData appear in the same order as in list, so position indexes both.
        final String text1 = myData.get(position).get("text1");
        DialogInterface.OnClickListener deleteOkListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            SharedPreferences prefs = getSharedPreferences(
                "MY_PORTFOLIO_TITLES",
                MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removing by position is correct only because list and myData share one order; the
            // whole remaining list is then written back as the new set.
            list.remove(position);
            editor.putStringSet("tax_vat_gst_history", new LinkedHashSet<>(
                list));
            // commit writes synchronously, so the re-read in createList sees the removal.
            editor.commit();
            createList();
          }
        };
        DialogInterface.OnClickListener displayOkListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(myApp, TaxVatGstCalculator.class);
            Bundle extras = new Bundle();
            // Only the text before the first "=" is passed, so for a title like "100+5=105" the
            // calculator receives "100+5".
            extras.putString("input", text1.split("=")[0]);
            intent.putExtras(extras);
            startActivity(intent);
          }
        };
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(myApp);
        // Positive, negative and neutral buttons map to display, delete and a plain dismiss with
        // no listener.
        alertBuilder
            .setTitle(text1)
            .setMessage("Do you want to display or delete this calculation?")
            .setCancelable(true)
            .setPositiveButton("Display", displayOkListener)
            .setNegativeButton(getString(R.string.delete), deleteOkListener)
            .setNeutralButton(getString(R.string.cancel), null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Adds the delete-all action, always shown in the action bar, with the id handled in
    // onOptionsItemSelected.
    menu.add(0, DELETE_ID, 0, R.string.delete)
        .setIcon(R.drawable.ic_action_discard)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case DELETE_ID:
        deleteTransactions();
        return true;
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Asks for confirmation, then drops the whole history key at once instead of removing entries
   * one by one.
   */
  private void deleteTransactions() {
    DialogInterface.OnClickListener deleteOkListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        SharedPreferences prefs =
            getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("tax_vat_gst_history");
        editor.commit();
        // Calls ExpenseUtil2.reset after the key is removed, rather than createList.
        ExpenseUtil2.reset(myApp);
      }
    };
    Util.createFileOpenDialog(myApp, null, getString(R.string.alert),
            android.R.drawable.ic_dialog_alert,
            "Do you want to delete all calculations?", getResources()
                    .getString(R.string.ok), deleteOkListener, getResources()
                    .getString(R.string.cancel), null)
            .show();
  }
}
