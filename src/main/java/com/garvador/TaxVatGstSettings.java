/*
 * Lets the user edit the tax/VAT/GST calculator's settings: the number of decimal places, five
 * preset percentages to add, five to subtract, and the subtract mode. Each value is loaded from
 * the "MY_PORTFOLIO_TITLES" preferences in onCreate. Every value is written back in onPause, so
 * edits are kept whenever the screen loses the foreground, including when the history screen is
 * opened. The save button passes the "myData" extra from the launching intent to
 * TaxVatGstCalculator.save. The history button opens TaxVatGstHistory.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;

public class TaxVatGstSettings extends AppCompatActivity {

  private Spinner spinner;
  private EditText plus1, plus2, plus3, plus4, plus5;
  private EditText minus1, minus2, minus3, minus4, minus5;
  private Context myApp = this;
  private RadioButton rdSubtractGST, rdPercentOff;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.setTitle(R.string.settings);
    ExpenseUtil2.setThemeActionBar1(this, true);
    this.setContentView(R.layout.tax_vat_gst_settings);
    ExpenseUtil2.setupInsets(this);

    SharedPreferences prefs =
        getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);

    // Each entry's index equals its value, so the spinner position doubles as the decimal count
    // stored in "tax_vat_gst_decimal".
    String list[] = new String[]{"0", "1", "2", "3", "4", "5",};
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        this,
        R.layout.simple_spinner_item,
        list);

    spinner = (Spinner) findViewById(R.id.spinner);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // The stored position is used directly as the selection, with 2 decimals when nothing is
    // saved.
    spinner.setSelection(prefs.getInt("tax_vat_gst_decimal", 2));

    plus1 = (EditText) findViewById(R.id.plus1);
    plus2 = (EditText) findViewById(R.id.plus2);
    plus3 = (EditText) findViewById(R.id.plus3);
    plus4 = (EditText) findViewById(R.id.plus4);
    plus5 = (EditText) findViewById(R.id.plus5);
    minus1 = (EditText) findViewById(R.id.minus1);
    minus2 = (EditText) findViewById(R.id.minus2);
    minus3 = (EditText) findViewById(R.id.minus3);
    minus4 = (EditText) findViewById(R.id.minus4);
    minus5 = (EditText) findViewById(R.id.minus5);

    // Defaults are used only when no value has been saved yet; the minus fields default to
    // negative strings.
    plus1.setText(prefs.getString("plus1", "+3"));
    plus2.setText(prefs.getString("plus2", "+5"));
    plus3.setText(prefs.getString("plus3", "+12"));
    plus4.setText(prefs.getString("plus4", "+18"));
    plus5.setText(prefs.getString("plus5", "+28"));
    minus1.setText(prefs.getString("minus1", "-3"));
    minus2.setText(prefs.getString("minus2", "-5"));
    minus3.setText(prefs.getString("minus3", "-12"));
    minus4.setText(prefs.getString("minus4", "-18"));
    minus5.setText(prefs.getString("minus5", "-28"));

    // Prefixes unsigned input with "+"
    TextWatcher textSignListener = new TextWatcher() {
      // Prevents recursion, because s.replace inside afterTextChanged fires afterTextChanged
      // again. One flag is shared by all ten fields, which works because edits happen one at a
      // time on the UI thread.
      boolean mEditing;

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (!mEditing) {
          mEditing = true;
          // Empty text and text that already starts with a sign are left alone; typing "7" becomes
          // "+7", while "-7" and "+7" stay as they are.
          if (!"".equals(s.toString()) && !s.toString().startsWith("-") && !s.toString()
              .startsWith("+")) {
            s.replace(0, s.length(), "+" + s.toString());
          }
          mEditing = false;
        }
      }
    };
    // The watcher is attached after the stored values are set, so loaded text is shown unchanged
    // until the user edits a field.
    plus1.addTextChangedListener(textSignListener);
    plus2.addTextChangedListener(textSignListener);
    plus3.addTextChangedListener(textSignListener);
    plus4.addTextChangedListener(textSignListener);
    plus5.addTextChangedListener(textSignListener);
    minus1.addTextChangedListener(textSignListener);
    minus2.addTextChangedListener(textSignListener);
    minus3.addTextChangedListener(textSignListener);
    minus4.addTextChangedListener(textSignListener);
    minus5.addTextChangedListener(textSignListener);

    Button saveButton = (Button) findViewById(R.id.saveButton);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The list comes from the intent that started this screen; if that intent has no "myData"
        // extra, null is passed on to save.
        List<Map<String, String>> myData =
            (List<Map<String, String>>) getIntent().getSerializableExtra("myData");
        TaxVatGstCalculator.save(myApp, myData);
      }
    });

    Button historyButton = (Button) findViewById(R.id.historyButton);
    historyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(myApp, TaxVatGstHistory.class));
      }
    });

    rdSubtractGST = (RadioButton) findViewById(R.id.rdSubtractGST);
    rdPercentOff = (RadioButton) findViewById(R.id.rdPercentOff);

    // Any stored mode other than "GST" (case-insensitive) selects the percent-off option; "GST" is
    // also the default.
    if ("GST".equalsIgnoreCase(prefs
        .getString("MINUS_PERCENT_MODE",
            "GST"))) {
      rdSubtractGST.setChecked(true);
    } else {
      rdPercentOff.setChecked(true);
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Both the back key and the up button finish with RESULT_OK and an empty intent, so the caller
    // gets a result with no data.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK: {
        Intent done = new Intent();
        setResult(RESULT_OK, done);
        finish();
      }
      // The back case has no break and falls through here, which only exits the switch.
      default:
        break;
    }
    // Every key, back included, is reported as not handled.
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs =
        getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Saves the spinner position, which equals the chosen number of decimals.
    editor.putInt("tax_vat_gst_decimal", spinner.getSelectedItemPosition());
    editor.putString("plus1", plus1.getText().toString());
    editor.putString("plus2", plus2.getText().toString());
    editor.putString("plus3", plus3.getText().toString());
    editor.putString("plus4", plus4.getText().toString());
    editor.putString("plus5", plus5.getText().toString());
    editor.putString("minus1", minus1.getText().toString());
    editor.putString("minus2", minus2.getText().toString());
    editor.putString("minus3", minus3.getText().toString());
    editor.putString("minus4", minus4.getText().toString());
    editor.putString("minus5", minus5.getText().toString());
    // Only two mode strings are written, "GST" or "PERCENT", matching the check in onCreate.
    if (rdSubtractGST.isChecked()) {
      editor.putString("MINUS_PERCENT_MODE",
          "GST");
    } else {
      editor.putString("MINUS_PERCENT_MODE",
          "PERCENT");
    }
    // commit writes synchronously, so a screen that reads these keys after this one pauses sees
    // the new values.
    editor.commit();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden only when one is active and a view has focus, because
    // getCurrentFocus() can be null.
    if (imm.isActive() && getCurrentFocus() != null)
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent done = new Intent();
        setResult(RESULT_OK, done);
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
