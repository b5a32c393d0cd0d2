/*
 * Runs a keypad calculator screen that adds a percentage tax to an amount, or takes it back out of
 * one, and keeps a list of the results. Each key press goes through onClick, which edits the text
 * in the input field. A TextWatcher reformats the number groups through processStr. Equal, or % at
 * the end of a + or − expression, calls calculate. calculate cleans the text, evaluates it with
 * arity Symbols and, for percent expressions, lets evaluatePercent fill in the net, tax and total
 * values. Each result becomes a row map in myData, the shared list behind the on-screen adapter
 * and the grand-total dialog; fillCalculor reads the preferences again when the settings screen
 * returns OK.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TaxVatGstCalculator extends AppCompatActivity implements View.OnClickListener {
    /**
     * Serves as both the options-menu item id and the request code for the settings screen, so
     * onOptionsItemSelected and onActivityResult must keep using the same value.
     */
    private static final int SETTING_ID=0;

    //digit
    private Button digit0, digit1, digit2, digit3, digit4,
            digit5, digit6, digit7, digit8, digit9;
    //operator
    private Button dot, div, mul, min, plus, equal, percent, grandTotal;

    /**
     * Preset tax buttons. Their labels are read from preferences, and the whole label, such as
     * "+18%", is what onClick inserts into the input.
     */
    private Button plus1, plus2, plus3, plus4, plus5;
    private Button minus1, minus2, minus3, minus4, minus5;

    //clear
    private ImageButton clear;
    private Button clearAll;

    /**
     * Holds this activity as a Context for the anonymous listeners below, where a bare this would
     * refer to the listener.
     */
    private Activity myApp = this;
    EditText input;

    ListView listView;

    /**
     * Static so the static evaluate can round with it. fillCalculor sets it from the
     * "tax_vat_gst_decimal" preference, which defaults to 2.
     */
    public static int decimalNumber = 2;
    AlternatvieAdapter mAdapter;

    /**
     * One map per recorded calculation, keyed by expression, taxExpression, resultWithEqual,
     * result, net, tax, tax%, total, expression_result and id. It backs mAdapter and the grand
     * total, and clearAll empties it.
     */
    List<Map<String, String>> myData;

    /**
     * Set to true when the last key press produced a recorded calculation. Each insert or delete
     * sets it back to false.
     */
    boolean isCalculated = false;
    /**
     * The grand-total dialog, kept so that choosing Edit in a row-details dialog opened from it
     * can close both dialogs.
     */
    DialogInterface parentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("TAX/VAT/GST");
        ExpenseUtil2.setThemeActionBar1(this, true);

        setContentView(R.layout.tax_vat_gst_calculator);
        ExpenseUtil2.setupInsets(this);

        // Keeps the soft keyboard from appearing for the input field, because text comes only from
        // the on-screen keypad.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Created only once, here. When fillCalculor runs again after the settings screen, it
        // builds a new adapter over this same list, so recorded rows survive.
        myData = new ArrayList<>();

        fillCalculor();
    }

    /**
     * Reads the theme, the decimal count and the preset labels from the "MY_PORTFOLIO_TITLES"
     * preferences, then binds every key and builds the results adapter. It runs from onCreate and
     * again after the settings screen returns OK.
     */
    private void fillCalculor() {
        SharedPreferences sp = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        int themeColor = sp.getInt("THEME_COLOR", 0);

        LinearLayout calcBackground = findViewById(R.id.calc);
        int textColor;
        // Theme values of 1, or anything above 3, count as dark: the keypad gets a black
        // background and the brighter accent colour.
        if (themeColor==1 || themeColor>3) {
            calcBackground.setBackgroundResource(R.drawable.background_solid_black);
            textColor = 0xFF1DE9B6;
        } else {
            textColor = 0xFF009688;
        }

        decimalNumber = sp.getInt("tax_vat_gst_decimal", 2);

        input = findViewById(R.id.input);

        //in case of Tools
        if (mAdapter == null && !"".equals(Util.utlStr(getIntent().getStringExtra("input")))) {
            String str = Util.utlStr(getIntent().getStringExtra("input"));
            input.setText(str);
            input.setSelection(str.length());
        }

        // Reformats the whole text after every change. s.replace fires afterTextChanged again, and
        // the mEditing flag makes that nested call return without work, which stops endless
        // recursion.
        TextWatcher tw = new TextWatcher() {
            boolean mEditing;
            public void afterTextChanged(Editable s) {
                if (!mEditing) {
                    mEditing = true;
                    String digits = s.toString();
                    String formatted = processStr(digits);
                    s.replace(0, s.length(), formatted);
                    mEditing = false;
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        input.addTextChangedListener(tw);

        digit0 = findViewById(R.id.digit0);
        digit1 = findViewById(R.id.digit1);
        digit2 = findViewById(R.id.digit2);
        digit3 = findViewById(R.id.digit3);
        digit4 = findViewById(R.id.digit4);
        digit5 = findViewById(R.id.digit5);
        digit6 = findViewById(R.id.digit6);
        digit7 = findViewById(R.id.digit7);
        digit8 = findViewById(R.id.digit8);
        digit9 = findViewById(R.id.digit9);

        dot = findViewById(R.id.dot);
        div = findViewById(R.id.div);
        mul = findViewById(R.id.mul);
        min = findViewById(R.id.min);
        plus = findViewById(R.id.plus);
        equal = findViewById(R.id.equal);
        percent = findViewById(R.id.percent);
        grandTotal = findViewById(R.id.grandTotal);

        plus1 = findViewById(R.id.plus1);
        plus2 = findViewById(R.id.plus2);
        plus3 = findViewById(R.id.plus3);
        plus4 = findViewById(R.id.plus4);
        plus5 = findViewById(R.id.plus5);

        minus1 = findViewById(R.id.minus1);
        minus2 = findViewById(R.id.minus2);
        minus3 = findViewById(R.id.minus3);
        minus4 = findViewById(R.id.minus4);
        minus5 = findViewById(R.id.minus5);

        // A stored value must carry its own sign, because the label becomes the inserted text; a
        // stored "+18" shows as "+18%" and inserts "+18%".
        plus1.setText(sp.getString("plus1", "+3")+"%");
        plus2.setText(sp.getString("plus2", "+5")+"%");
        plus3.setText(sp.getString("plus3", "+12")+"%");
        plus4.setText(sp.getString("plus4", "+18")+"%");
        plus5.setText(sp.getString("plus5", "+28")+"%");

        minus1.setText(sp.getString("minus1", "-3")+"%");
        minus2.setText(sp.getString("minus2", "-5")+"%");
        minus3.setText(sp.getString("minus3", "-12")+"%");
        minus4.setText(sp.getString("minus4", "-18")+"%");
        minus5.setText(sp.getString("minus5", "-28")+"%");

        // All keys share this activity's onClick, which tells them apart by view id, by text or by
        // tag.
        digit0.setOnClickListener(this);
        digit1.setOnClickListener(this);
        digit2.setOnClickListener(this);
        digit3.setOnClickListener(this);
        digit4.setOnClickListener(this);
        digit5.setOnClickListener(this);
        digit6.setOnClickListener(this);
        digit7.setOnClickListener(this);
        digit8.setOnClickListener(this);
        digit9.setOnClickListener(this);

        dot.setOnClickListener(this);
        div.setOnClickListener(this);
        mul.setOnClickListener(this);
        min.setOnClickListener(this);
        plus.setOnClickListener(this);
        equal.setOnClickListener(this);
        percent.setOnClickListener(this);
        grandTotal.setOnClickListener(this);

        plus1.setOnClickListener(this);
        plus2.setOnClickListener(this);
        plus3.setOnClickListener(this);
        plus4.setOnClickListener(this);
        plus5.setOnClickListener(this);

        minus1.setOnClickListener(this);
        minus2.setOnClickListener(this);
        minus3.setOnClickListener(this);
        minus4.setOnClickListener(this);
        minus5.setOnClickListener(this);

        div.setTextColor(textColor);
        mul.setTextColor(textColor);
        min.setTextColor(textColor);
        plus.setTextColor(textColor);
        equal.setTextColor(textColor);
        percent.setTextColor(textColor);
        grandTotal.setTextColor(textColor);

        clear = findViewById(R.id.del);
        clear.setOnClickListener(this);
        clear.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        clearAll = findViewById(R.id.clearAll);
        clearAll.setTextColor(textColor);
        // Clears the typed expression and every recorded row. The adapter is told so the list on
        // screen empties as well.
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                input.setText(null);
                if (mAdapter!=null){
                    myData.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        ImageView settingsIcon = (ImageView) findViewById(R.id.settings);
        // The icon's listener does the same thing as the Settings menu item and passes myData to
        // the settings screen as a Serializable extra.
        settingsIcon.setVisibility(View.GONE); // settings are opened from the options menu

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myApp, TaxVatGstSettings.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myData", (Serializable) myData);
                intent.putExtras(bundle);
                startActivityForResult(intent, SETTING_ID);
            }
        });
        listView=(ListView) this.findViewById(R.id.listview);

        // Maps each row's expression, tax breakdown and " = result" to text1 through text3.
        // getView treats text3 as a Button.
        mAdapter =new AlternatvieAdapter (this, myData,
                R.layout.tax_vat_gst_list_row,
                new String[] { "expression", "taxExpression", "resultWithEqual"}, // column value
                new int[] { R.id.text1, R.id.text2, R.id.text3 });// id

        listView.setAdapter(mAdapter);
    }

    /**
     * del removes one character before the caret, and equal calculates. Any other button inserts
     * its own label text, except GT, which opens the grand total. A button tagged "equal" in the
     * default branch also calculates after its text is inserted.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.del:
            {
                // Nothing is deleted when the caret is at the start. With a selected range, only
                // the single character before the selection end is removed.
                if (input.getSelectionEnd()>0) {
                    input.getText().delete(input.getSelectionEnd()-1, input.getSelectionEnd());
                }
                isCalculated = false;
                break;
            }
            case R.id.equal:
            {
                isCalculated = calculate();
                break;
            }

            default:
                String tag = (String) v.getTag();
                String value = ((Button)v).getText().toString();

                //1.grand total has to be processed even without calculation
                if ("GT".equals(value)) {
                    // GT is handled before any insertion, so the text "GT" never reaches the
                    // input. With no recorded rows, a hint dialog is shown instead.
                    if (myData.size()>0) {
                        showGrandTotal ();
                    } else {
                        new AlertDialog.Builder(myApp)
                                .setTitle("Grand Total")
                                .setMessage("Please do the calculations first and then click this button for Grand Total.")
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                } )
                                .show();
                    }
                    return;
                } else if ("".equals(input.getText().toString()) &&
                        (value.equals("×") || value.equals("÷") || "%".equals(value))) {

                    //2.do not allow only arithmetic start, but "-" sign is fine
                } else {
                    String str = input.getText().toString();

                    //3.avoid continuous "+-*/" like "+-1"
                    if (str.length()>1 && input.getSelectionEnd()==str.length() &&
                            (isOperator(value) || "equal".equalsIgnoreCase(tag)) &&
                            isOperator(str.substring(str.length() - 1))) {
                        input.getText().delete(input.getSelectionEnd()-1, input.getSelectionEnd()); //delete back 1 char
                    }

                    //4.insert char
                    int pos = input.getSelectionEnd();
                    // The value goes in at the caret, so a preset button inserts its full label,
                    // such as "+18%", at once.
                    input.getText().insert(pos, value);
                    isCalculated = false;

                    //5.calculate & process percentage
                    if ("equal".equalsIgnoreCase(tag)) {
                        isCalculated = calculate();					//when press Equal
                    }
                    // Pressing % calculates at once when the last operator is + or −. For example,
                    // "200+10" becomes "200+10%", which evaluatePercent accepts, so calculate
                    // runs. "200×10%" returns null and waits for Equal. A throwaway map is passed
                    // so this check changes no row.
                    if ("%".equals(value) && evaluatePercent (input.getText().toString(), new HashMap<>()) != null) {
                        isCalculated = calculate();					//when press % during a calculation
                    }
                }
        }
    }

    //return if calculated. otherwise, return false
    private boolean calculate (){
        Map<String, String> map = new HashMap<>();
        boolean isCalculated = false;
        try {
            String str = input.getText().toString();

            map.put("expression", str);

            //1 format (calculatable string) to convert presentation to calculate
            char[] cals = {'*','/','-'};
            char[] repls = {'×','÷','−'};
            for (int i=cals.length-1; i>=0; --i)
                str = str.replace(repls[i], cals[i]);
            str = str.replaceAll(",", "");

            String resultStr = evaluate(str);
            // Nothing is recorded when evaluation failed or was blank (an empty string), or when
            // the result text equals the cleaned input, as a bare number can. This early return
            // also skips the adapter refresh.
            if (str.equals(resultStr) || "".equals(resultStr)) {
                return false;
            } else {
                resultStr = Util.addSeparator(resultStr);
                map.put("resultWithEqual", " = " + resultStr);
                map.put("result", resultStr);
                map.put("net", resultStr);
                map.put("tax", "");
                map.put("tax%", "");
                map.put("total", resultStr);

                // The original display text goes to evaluatePercent, which removes the commas and
                // reads the display symbols itself. For "+" the result stays what evaluate gave.
                // In GST minus mode the map's result is replaced, and re-reading it below puts
                // that value in the field.
                if (str.indexOf("%")!=-1) {
                    String taxExp = evaluatePercent(input.getText().toString(), map);
                    if (taxExp != null) {
                        map.put("taxExpression", taxExp);
                    }
                    resultStr = map.get("result");
                }

                map.put("expression_result", input.getText().toString() + " = " + resultStr);
                // A 1-based row number, shown in the first column of the grand-total table.
                map.put("id", "" + (myData.size() + 1));

                myData.add(map);    //sequence

                // Setting the text fires the TextWatcher, so the result shown is regrouped by
                // processStr.
                input.setText(resultStr);
                input.setSelection(resultStr.length());
                isCalculated = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mAdapter!=null)
            mAdapter.notifyDataSetChanged();

        return isCalculated;
    }

    /**
     * Blank input gives "". Otherwise the text is evaluated with arity Symbols and rounded to
     * decimalNumber places through Util.digitRound. Any evaluation error is caught and also gives
     * "", which calculate treats as no result.
     */
    public static String evaluate(String str) {
        try {
            if (str.trim().equals(""))
                return "";
            org.javia.arity.Symbols symbols = new org.javia.arity.Symbols();
            double result = symbols.eval(str);
            String resultStr = "" + Util.digitRound (result, decimalNumber);
            return resultStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Splits the text at its last + or − and reads the right side as a percent of the evaluated
     * left side. It returns null when there is no operator or the last one is × or ÷. Example
     * "200+10%": s0 is "200" and s1 is "10", so res0 is 200, tax is 200×10/100 = 20 and net is
     * 200. The method returns the display string "200+10 (+10%)" and writes net, tax and tax% into
     * map.
     */
    private String evaluatePercent(String inputStr, Map<String, String> map){
        try {
            inputStr = inputStr.replaceAll(",", "");
            String result = null;
            String parsed = "";
            int opPos = -1;
            String operator = "";
            for (int i=0; i<inputStr.length(); ++i) {
                char chr = inputStr.charAt(i);
                // The minus key inserts the Unicode minus sign, so it is folded to '-' here and
                // both forms count as the operator. Only the local char is changed; inputStr keeps
                // its text.
                if (chr=='−')
                    chr = '-';
                if (chr=='+' || chr=='-' || chr=='×' || chr=='÷') {
                    operator = "" + chr;
                    opPos = i;  //Last one
                }
            }
            if ("".equals(operator) || "×".equals(operator) || "÷".equals(operator)) {
                return null;
            } else {
                String s0 = inputStr.substring(0,opPos);
                String s1 = inputStr.substring(opPos+1);
                // percentStr keeps its sign and '%', for example "10%", and is stored as tax% for
                // the detail and total dialogs.
                String percentStr = s1;   //keeps the '%' sign
                s1 = s1.replace("%", "");

                org.javia.arity.Symbols symbols0 = new org.javia.arity.Symbols();
                double res0 = symbols0.eval(s0);
                parsed = Util.addSeparator("" + Util.digitRound (res0, decimalNumber));
                String tax = Util.addSeparator("" + Util.digitRound (res0*Util.convertStrToDouble(s1)/100, decimalNumber));
                map.put("net", parsed);

                //here is to deal with special GST calculation
                String scenario = getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getString("MINUS_PERCENT_MODE", "GST");
                // GST mode for a minus percent treats s0 as a tax-inclusive total and backs the
                // tax out of it. For "112−12%": dd = 112 / (12/100 + 1) = 100, tax = 112 − 100 =
                // 12, result 100, total stays 112. The evaluated base res0 is used, so s0 may be
                // an expression.
                if (operator.equals("-") && "GST".equalsIgnoreCase(scenario)){
                    double dd = res0/(Util.convertStrToDouble(s1)/100+1);
                    String res0WithoutTax = Util.addSeparator ("" + Util.digitRound(dd, decimalNumber));
                    tax = Util.addSeparator (""+ Util.digitRound(res0 - dd, decimalNumber));
                    map.put("resultWithEqual", " = " + res0WithoutTax);
                    map.put("result", res0WithoutTax);
                    map.put("total", parsed);
                }

                // For minus, net becomes the map's result. In GST mode that is the backed-out
                // amount, 100 in the example above. In other modes it is whatever calculate stored
                // from evaluating the whole expression.
                if (operator.equals("-"))
                    map.put("net", map.get("result"));
                map.put("tax", tax);
                map.put("tax%", percentStr);
                // Becomes taxExpression, the middle column of the results list.
                parsed += operator + s1 + " (" + operator + percentStr + ")";   //the calculation string is for the listview display

                result = parsed;
            }

            return result;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a four-line dialog of one row's net, tax percent, tax amount and total. Edit puts the
     * row's expression back into the input for changes and closes the grand-total dialog too, if
     * one is open. Email sends the same four lines through Util.sendEmail.
     */
    private void showRowDetails(final Map<String, String> map) {
        List<Map<String, String>> mData = new ArrayList<>();
        Map<String, String> ma = new HashMap<>();
        ma.put("name", "Net Amount");
        ma.put("value", map.get("net"));
        mData.add(ma);

        ma = new HashMap<>();
        ma.put("name", "Tax Percent");
        ma.put("value", map.get("tax%"));
        mData.add(ma);

        ma = new HashMap<>();
        ma.put("name", "Tax Amount");
        ma.put("value", map.get("tax"));
        mData.add(ma);

        ma = new HashMap<>();
        ma.put("name", "Total Amount");
        ma.put("value", map.get("total"));
        mData.add(ma);

        View view=getLayoutInflater().inflate(R.layout.listview,null);
        ListView listView=(ListView) view.findViewById(R.id.listview);
        SimpleAdapter sAdapter =new SimpleAdapter (this, mData,
                R.layout.tax_vat_gst_dialog_row,
                new String[] { "name", "value"}, // column value
                new int[] { R.id.text1, R.id.text2 });// id
        listView.setAdapter(sAdapter);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // put the expression back into the input for editing
                input.setText(map.get("expression"));
                if (map.get("expression")!=null)
                    input.setSelection(map.get("expression").length());
                isCalculated = false;

                dialog.dismiss();
                if (parentDialog!=null) parentDialog.dismiss();
            }
        };
        DialogInterface.OnClickListener emailClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // send email
                String values = "";
                values += "Net Amount: " + map.get("net") +"\n";
                values += "Tax Percent: " + map.get("tax%") +"\n";
                values += "Tax Amount: " + map.get("tax") +"\n";
                values += "Total Amount: " + map.get("total") +"\n";
                Util.sendEmail(myApp, "Tax/VAT/GST Calculation", values);
            }
        };

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(myApp);
        alertDialogBuilder.setTitle(map.get("expression"))
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.edit), dialogClickListener)
                .setNegativeButton(getString(R.string.email_report), emailClickListener)
                .setNeutralButton(getString(R.string.cancel), null);

        alertDialogBuilder.show();

    }

    /**
     * Sums net and tax over all rows by parsing their formatted strings, and adds the two to get
     * the total. The percent shown is tax as a share of that total, not of net. One row with net
     * 200 and tax 20 gives a total of 220 and 100×20/220 = 9.09%. Save adds the rows to the stored
     * history, and Email sends every row's four lines.
     */
    private void showGrandTotal (){
        // An alias of myData, not a copy, so a tap on a row in the dialog looks up the live list
        // by position.
        final List<Map<String, String>> dialogData = myData;
        double netTotal = 0;
        double taxTotal = 0;
        String values = "";
        for (int i=0; i<dialogData.size(); ++i){
            Map<String, String> map = dialogData.get(i);

            netTotal += Util.convertStrToDouble(map.get("net"));
            taxTotal += Util.convertStrToDouble(map.get("tax"));

            values += "Net Amount: " + map.get("net") +"\n";
            values += "Tax Percent: " + map.get("tax%") +"\n";
            values += "Tax Amount: " + map.get("tax") +"\n";
            values += "Total Amount: " + map.get("total") +"\n\n";
        }
        double total = netTotal + taxTotal;

        View view= getLayoutInflater().inflate(R.layout.tax_vat_gst_total_list,null);
        ListView listView=(ListView) view.findViewById(R.id.listview);
        TextView tv1 = view.findViewById(R.id.text1);
        TextView tv2 = view.findViewById(R.id.text2);
        TextView tv3 = view.findViewById(R.id.text3);
        TextView tv4 = view.findViewById(R.id.text4);
        TextView tv5 = view.findViewById(R.id.text5);
        final String emailBody = values;

        tv1.setText("GT");
        tv2.setText(Util.addSeparator(Util.digitRound (netTotal, decimalNumber)));
        // Guards against dividing by zero when nets and taxes sum to 0. In that case text3 keeps
        // the layout's own text.
        if (total!=0) {
            tv3.setText(Util.digitRound (100*taxTotal/total ,decimalNumber) + "%");
        }
        tv4.setText(Util.addSeparator(Util.digitRound (taxTotal, decimalNumber)));
        tv5.setText(Util.addSeparator(Util.digitRound (total, decimalNumber)));

        SimpleAdapter sAdapter =new SimpleAdapter (this, dialogData,
                R.layout.tax_vat_gst_total_list_row,
                new String[] { "id", "net", "tax%", "tax", "total"}, // column value
                new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 });// id

        listView.setAdapter(sAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> m = dialogData.get(position);
                showRowDetails(m);
            }
        });

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save(myApp, myData);
                Toast.makeText(myApp, "The calculation is saved.", Toast.LENGTH_LONG).show();
            }
        };
        DialogInterface.OnClickListener emailClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //send email
                Util.sendEmail(myApp , "Tax/VAT/GST Calculation from Financial Calculators", emailBody);
            }
        };

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(myApp);
        alertDialogBuilder.setTitle("Grand Total")
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.save), dialogClickListener)
                .setNegativeButton(getString(R.string.email_report), emailClickListener)
                .setNeutralButton(getString(R.string.cancel), null);

        // Kept so that Edit in a row-details dialog opened from this list can close the grand
        // total as well.
        parentDialog = alertDialogBuilder.show();
    }

    /**
     * Results-list adapter that alternates row backgrounds by position parity and wires two taps
     * per row. Tapping the row opens its details. Tapping the result button either starts a new
     * transaction with that amount or appends the amount to the input.
     */
    class AlternatvieAdapter extends SimpleAdapter {
        //trick for alternative background color
        private int[] colors = new int[] { 0xFFFFFFFF, 0x1848ADFF};

        public AlternatvieAdapter(Context context, List<Map<String, String>> data, int resource, String[] from,
                                  int[] to) {
            super(context, data, resource, from, to);
        }

        public AlternatvieAdapter(Context context, List<Map<String, String>> data, int resource, String[] from,
                                  int[] to, String vertical) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            int colorPos = position % colors.length;

            // The theme is read on every getView. Once the dark palette replaces colors, it stays
            // for the adapter's lifetime.
            int themeColor = getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getInt("THEME_COLOR", 0);
            if (themeColor==1 || themeColor>3) {
                int [] fresh = {0x00000000, 0x66555555};
                colors = fresh;
            }
            view.setBackgroundColor(colors[colorPos]);

            Button btn = (Button) view.findViewById(R.id.text3);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //result button
                    String amount = btn.getText().toString().replace("=", "").trim();
                    String fromWhere = getIntent().getStringExtra("fromWhere");

                    Intent intent = new Intent(myApp, ExpenseNewTransaction.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("fromWhere", fromWhere);
                    bundle.putString("amount", amount);
                    bundle.putString("account", getIntent().getStringExtra("account"));
                    intent.putExtras(bundle);

                    //if from Tools (directly)
                    if ("tools".equalsIgnoreCase(fromWhere)) {
                        startActivity(intent);
                    } else { //if from Transaction (through calculation)
                        String old = input.getText().toString().trim();
                        if (!"".equals(old) && !isOperator(old.substring(old.length() - 1)))
                            return; //make sure no continuously insert and also allow to start from ""
                        String newStr = old + amount;
                        input.setText(newStr);
                        input.setSelection(newStr.length());
                    }
                }
            });

            // position is captured when the view is bound. A tap reads the row at that index from
            // myData when it happens.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> map = myData.get(position);
                    showRowDetails(map);
                }
            });

            return view;
        }
    }

    // utility function
    public static void save (Context myApp, List<Map<String, String>> data) {
        SharedPreferences sp = myApp.getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Copies the stored set before adding, because Android does not allow changes to the set
        // returned by getStringSet.
        Set<String> history = new HashSet<>(sp.getStringSet("tax_vat_gst_history", new HashSet<String>()));

        String datetime = Util.getCurrentDateTimeString("yyyy-MM-dd EEE HH:mm");
        for (int i=0; i< data.size(); ++i){
            Map<String, String> map = data.get(i);
            String expression = map.get("expression_result") + ";" + datetime;
            history.add(expression);
        }

        editor.putStringSet("tax_vat_gst_history", history);
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a result of OK from the settings screen triggers a rebuild; fillCalculor then
        // reloads the preset labels, theme and decimal count.
        if(requestCode == SETTING_ID &&  Activity.RESULT_OK == resultCode){
            fillCalculor();
        }
    }

    /**
     * True only for exactly one character that is one of + - − × ÷ / *. An empty or longer string
     * gives false.
     */
    public static boolean isOperator(String str) {
        boolean result = false;
        if (str.length()==1 && isOperator(str.charAt(0)))
            result = true;
        return result;
    }
    public static boolean isOperator (char chr) {
        return "+-−×÷/*".indexOf(chr)!=-1;
    }

    /**
     * Regroups each number in the typed text. It returns the text unchanged when it is empty or
     * when the locale's decimal separator is a comma, where stripping commas would change the
     * numbers. Otherwise it removes every comma first. A bare number is grouped directly. In a
     * longer expression, each character other than a digit or '.' is wrapped in ';' and the text
     * is split on it. For example, "1000+2000" becomes "1000;+;2000", giving the parts "1000", "+"
     * and "2000", and only the number parts are grouped.
     */
    public static String processStr (String str){
        if ("".equals(str) ||
                (new DecimalFormatSymbols(Locale.getDefault()) .getDecimalSeparator() == ',')){
            return str; //do not process
        }

        // if is original number only without operator, then split three digits by comma
        str = str.replaceAll(",", ""); //first delete separator
        if (Util.isNumeric(str))
            return Util.addSeparator(str);
        // surround every non-number char with ';' so the numbers can be split out
        String str2 = "";
        for (int i=0; i<str.length(); ++i) {
            if (Character.isDigit(str.charAt(i)) || str.charAt(i)=='.') {
                str2 += str.charAt(i);
            } else {
                str2 += ";" + str.charAt(i) + ";";
            }
        }
        String [] ss = str2.split(";");
        String str3 = "";
        for (int i = 0; i < ss.length; ++i) {
            String num = ss[i] ;
            // Two operators side by side, such as "+-", leave an empty part between their ';'
            // marks, and that part is skipped.
            if ("".equals(num)) {
                continue;
            } else if (Character.isDigit(num.charAt(0)) || num.charAt(0)=='.') {
                num = Util.addSeparator (num);
            }
            str3 += num;
        }
        return str3;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu item id is SETTING_ID, which onOptionsItemSelected matches to open the settings
        // screen.
        menu.add(0, SETTING_ID, 1, "Settings").setIcon(R.drawable.ic_settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SETTING_ID:
                Intent intent = new Intent(myApp, TaxVatGstSettings.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myData", (Serializable) myData);
                intent.putExtras(bundle);
                startActivityForResult(intent, SETTING_ID);
                return true;
            // The action-bar up arrow acts as the back button.
            case android.R.id.home: {
                this.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
