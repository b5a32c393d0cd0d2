/*
 * An Android screen that works out a discounted or marked-up price with sales tax, using its own
 * keypad instead of the system keyboard. Keypad taps go to onClick, which edits whichever of the
 * three fields has focus. A shared text watcher then calls calculate, which reads price, tax and
 * percent and fills the result views. The equals key evaluates the price field as an expression
 * with arity's Symbols and writes the number back, which starts calculate again. The OK button
 * passes the amount paid to ExpenseNewTransaction, and the tax rate is saved to preferences on
 * each successful calculation and restored on start.
 */
package com.garvador;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.javia.arity.Symbols;

public class DiscountCalculator extends AppCompatActivity implements View.OnClickListener {
    EditText priceInput;
    EditText taxInput;
    EditText percentOffInput;

    /**
     * Inside the anonymous listeners below, `this` is the listener, so this field gives them the
     * activity for intents and helper calls.
     */
    private Activity myApp = this;

    TextView originalPrice;
    TextView youPaidResult;
    TextView youSaveResult;
    TextView taxResult;
    TextView percentOffResult;
    LinearLayout resultLayout;

    /**
     * Set to true by the equals key, so the next delete key press empties the whole field instead
     * of removing one character.
     */
    boolean isCalculated = false;

    /**
     * These are the keypad's operator labels (plus, minus, multiplication sign, division sign);
     * calculate treats a price containing any of them as an unevaluated expression.
     */
    char[] operators = {'+', '-', '\u00d7', '\u00f7'};
    /**
     * When true, the percent is subtracted from the price; when false it is added. The badge click
     * flips it.
     */
    boolean isDiscount = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        SharedPreferences sharePreferences = getSharedPreferences("MY_PORTFOLIO_TITLES",
                MODE_PRIVATE);
        // A missing THEME_COLOR reads as 0, and only that value gets dark status-bar icons.
        int themeColor = sharePreferences.getInt("THEME_COLOR", 0);
        if ((themeColor == 0)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        ExpenseUtil2.setThemeActionBar1(this, false);

        setContentView(R.layout.discount_calculator);
        setTitle(getIntent().getStringExtra("title"));
        // The custom keypad is the only input, so the system keyboard is kept hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        fillCalculor();
    }

    private void fillCalculor() {
        originalPrice = (TextView) findViewById(R.id.originalPrice);
        // The original price is drawn struck through, and the result views show the new price
        // beside it.
        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        LinearLayout percentOffLayout = (LinearLayout) findViewById(R.id.percentOffLayout);

        // The oval badge is final so the click listener below can recolor the same drawable; red
        // marks discount mode.
        final ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        percentOffLayout.setBackgroundDrawable(drawable);
        // Tapping the badge toggles between a discount and a markup
        percentOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDiscount) {
                    isDiscount = false;
                    drawable.setColorFilter(0xff088a08, PorterDuff.Mode.SRC_ATOP);
                } else {
                    isDiscount = true;
                    drawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                }

                // Recalculates at once so the results and the sign on the badge match the new
                // mode.
                calculate();

            }
        });


        SharedPreferences preferences = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
        int themeColor = preferences.getInt("THEME_COLOR", 0);

        LinearLayout top = (LinearLayout)findViewById(R.id.topLayout);
        // Theme values 1 and anything above 3 get the black top background; 0, 2 and 3 keep the
        // layout default.
        if ((themeColor == 1) || (themeColor > 3)) {
            top.setBackgroundResource(R.drawable.background_solid_black);
        }

        // This restores the tax string that calculate last saved, or an empty string if none was
        // saved.
        String defaultTax = preferences.getString("SALES_TAX", "");

        priceInput = (EditText) findViewById(R.id.priceInput);
        taxInput = (EditText) findViewById(R.id.taxInput);
        percentOffInput = (EditText) findViewById(R.id.percentOffInput);

        // The text watcher is only attached further down, so restoring the tax here does not run
        // calculate.
        taxInput.setText(defaultTax);

        // A plain text input type lets the field hold the multiplication and division signs; no
        // soft keyboard opens on focus, and a selectable field keeps a cursor so onClick can
        // insert at the selection end.
        priceInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        priceInput.setShowSoftInputOnFocus(false);
        priceInput.setTextIsSelectable(true);

        taxInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        taxInput.setShowSoftInputOnFocus(false);
        taxInput.setTextIsSelectable(true);

        percentOffInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        percentOffInput.setShowSoftInputOnFocus(false);
        percentOffInput.setTextIsSelectable(true);

        youPaidResult = (TextView) findViewById(R.id.youPaidResult);
        youSaveResult = (TextView) findViewById(R.id.youSaveResult);
        taxResult = (TextView) findViewById(R.id.taxResult);
        percentOffResult = (TextView) findViewById(R.id.percentOffResult);
        percentOffResult.setText("-"+percentOffInput.getText().toString() + "%");

        Button increase = (Button) findViewById(R.id.increase);
        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = percentOffInput.getText().toString();
                if ("".equals(input)) {
                    input = "0";
                }
                // Empty text counts as 0, and parsePercent drops decimals, so "12.7" becomes 12
                // and then 13. There is no upper cap here; calculate clamps its own copy to 100.
                Integer cal = parsePercent(input);
                // Text that cannot be parsed leaves the field unchanged.
                if (cal != null) {
                    cal++;
                    percentOffInput.setText(cal+"");
                }
            }
        });

        Button decrease = (Button) findViewById(R.id.decrease);
        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = percentOffInput.getText().toString();
                if ("".equals(input)) {
                    input = "0";
                }

                Integer cal = parsePercent(input);
                if (cal != null) {
                    cal--;
                    // The floor is 0, so "0.5" parses to 0, drops to -1 and is written back as 0.
                    if (cal < 0) {
                        cal = 0;
                    }
                    percentOffInput.setText(cal+"");

                }

            }
        });

        SeekBar sb = (SeekBar)findViewById(R.id.discount_control);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress change overwrites the percent text whether or not the user moved
                // the bar, and the watcher then recalculates.
                percentOffInput.setText((progress) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        digit0 = (Button)findViewById(R.id.digit0);
        digit1 = (Button)findViewById(R.id.digit1);
        digit2 = (Button)findViewById(R.id.digit2);
        digit3 = (Button)findViewById(R.id.digit3);
        digit4 = (Button)findViewById(R.id.digit4);
        digit5 = (Button)findViewById(R.id.digit5);
        digit6 = (Button)findViewById(R.id.digit6);
        digit7 = (Button)findViewById(R.id.digit7);
        digit8 = (Button)findViewById(R.id.digit8);
        digit9 = (Button)findViewById(R.id.digit9);
        dot = (Button)findViewById(R.id.dot);
        percent = (Button)findViewById(R.id.percent);
        div = (Button)findViewById(R.id.div);
        mul = (Button)findViewById(R.id.mul);
        min = (Button)findViewById(R.id.min);
        plus = (Button)findViewById(R.id.plus);
        equal = (Button)findViewById(R.id.equal);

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
        percent.setOnClickListener(this);
        div.setOnClickListener(this);
        mul.setOnClickListener(this);
        min.setOnClickListener(this);
        plus.setOnClickListener(this);
        equal.setOnClickListener(this);

        clear = (ImageView)findViewById(R.id.del);
        clear.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so holding the delete key neither
                // deletes nor fires a click when released.
                return true;
            }
        });
        clear.setOnClickListener(this);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit to any of the three fields recalculates, including text set by the
                // keypad, the +/- buttons, the seek bar and the equals key.
                calculate();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        priceInput.addTextChangedListener(textWatcher);
        taxInput.addTextChangedListener(textWatcher);

        percentOffInput.addTextChangedListener(textWatcher);


        Button clearAll = (Button) findViewById(R.id.clearAll);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(priceInput.getApplicationWindowToken(), 0);
                imm.hideSoftInputFromWindow(taxInput.getApplicationWindowToken(), 0);

                Util.reset(myApp);
            }
        });


        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fromWhere = getIntent().getStringExtra("fromWhere");
                Intent intent = new Intent(myApp, ExpenseNewTransaction.class);
                // The displayed paid amount is sent with grouping commas removed; it is empty if
                // no result has been shown yet.
                String amount = youPaidResult.getText().toString().replaceAll(",", "");
                Bundle bundle = new Bundle();
                bundle.putString("fromWhere", fromWhere);
                bundle.putString("amount", amount);
                bundle.putString("account", getIntent().getStringExtra("account"));

                intent.putExtras(bundle);

                // Opened from the tools screen, a new transaction screen is started and this one
                // stays. From anywhere else, the amount goes back as the activity result and this
                // screen closes.
                if ("tools".equalsIgnoreCase(fromWhere)) {

                    startActivity(intent);

                } else {

                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });
    }

    /**
     * The value is parsed as a double and truncated toward zero, so "7.9" gives 7 and "-2.5" gives
     * -2. Text that cannot be parsed gives null.
     */
    private static Integer parsePercent(String input) {
        try {
            return Double.valueOf(input).intValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An empty price returns early, so the previous results stay on screen.
     */
    private void calculate() {
        String taxInStr = null;
        String priceInStr = priceInput.getText().toString();
        String percentInStr = null;

        if (priceInStr.equals("")) {
            return;
        }

        // An unevaluated expression in the price field clears the results
        for (int i = operators.length-1; i>=0; i--) {
            if (priceInStr.indexOf(operators[i]) >= 0) {
                originalPrice.setText(null);
                youPaidResult.setText(null);
                youSaveResult.setText(null);
                taxResult.setText(null);
                return;
            }
        }


        taxInStr = taxInput.getText().toString();
        // getText().toString() does not return null here, so in practice only the empty case
        // applies, and it counts as zero tax.
        if (taxInStr == null || taxInStr.equals("")) {
            taxInStr = "0";
        }

        percentInStr = percentOffInput.getText().toString();
        if (percentInStr == null || percentInStr.equals("")) {
            percentInStr = "0";
        }

        try {
            // Price goes through Util.convertStrToDouble so it can read the text that toCurrency
            // wrote, while tax and percent use Double.valueOf. A comma in those two throws, and
            // the catch below leaves the old results in place.
            double priceInDouble = Util.convertStrToDouble(priceInput.getText().toString());
            double taxInDouble = Double.valueOf(taxInStr);
            double percentInDouble = Double.valueOf(percentInStr);

            // Percent is capped at 100 for the math, so a discount never gives a negative price,
            // but the badge still shows the text as typed.
            if (percentInDouble > 100) {
                percentInDouble = 100;
            }

            percentInDouble = percentInDouble / 100;
            // Example: price 100, tax 8, percent 20 gives p 0.2, paid 80 × 1.08 = 86.40, saved 20
            // × 1.08 = 21.60, tax 80 × 0.08 = 6.40.
            double youPaid = ((priceInDouble*(1-percentInDouble)) * (1+(taxInDouble/100)));
            double youSave = ((priceInDouble * percentInDouble) * (1+(taxInDouble/100)));
            double taxes = (priceInDouble*(1-percentInDouble)) * (taxInDouble/100);

            // The struck-through original price includes tax: 100 at 8% shows 108.00.
            originalPrice.setText(Util.toCurrency((priceInDouble*(1)) * (1+(taxInDouble/100))));
            youPaidResult.setText(Util.toCurrency(youPaid));
            youSaveResult.setText(getResources().getString(R.string.savings) + ": " + Util.toCurrency(youSave));
            taxResult.setText(getResources().getString(R.string.tax_vax) + ": " + taxInStr +"%,"+Util.toCurrency(taxes));
            percentOffResult.setText("-"+percentOffInput.getText().toString()+"%");

            // Markup mode overwrites the discount results. With 100, 20% and 8%: paid 120 × 1.08 =
            // 129.60, saving shown as -21.60 from the discount formula, and tax 120 × 0.08 = 9.60.
            if (!isDiscount) {
                youPaidResult.setText(Util.toCurrency((priceInDouble*(1+percentInDouble)) * (1+(taxInDouble/100))));
                youSaveResult.setText(getResources().getString(R.string.savings) + ": -" + Util.toCurrency(youSave));
                taxResult.setText(getResources().getString(R.string.tax_vax) + ": " + taxInStr + "%, " + Util.toCurrency(((priceInDouble*(1+percentInDouble))) * (taxInDouble/100)));
                percentOffResult.setText("+"+percentOffInput.getText().toString()+"%");
            }

            // The tax string is stored after each successful calculation, so an empty tax field is
            // saved as "0". commit writes synchronously.
            SharedPreferences sharePreferences = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
            SharedPreferences.Editor sharePreferencesEditor = sharePreferences.edit();
            sharePreferencesEditor.putString("SALES_TAX", taxInStr);
            sharePreferencesEditor.commit();

        } catch (Exception e) {

        }
    }

    private ImageView clear;
    private Button digit0;
    private Button digit1;
    private Button digit2;
    private Button digit3;
    private Button digit4;
    private Button digit5;
    private Button digit6;
    private Button digit7;
    private Button digit8;
    private Button digit9;
    private Button dot;
    private Button percent;
    private Button div;
    private Button mul;
    private Button min;
    private Button plus;
    private Button equal;

    @Override
    public void onClick(View view) {
                // Target defaults to the price field, and later focus checks take priority, so
                // keys edit whichever field has focus.
                EditText transactionSource=priceInput;
                int cursorPos;
                if(priceInput.hasFocus()) {
                    transactionSource = priceInput;
                }
                if(taxInput.hasFocus()) {
                    transactionSource = taxInput;
                }
            if(percentOffInput.hasFocus()) {
                transactionSource = percentOffInput;
            }
                switch(view.getId())
                {
                    case R.id.del:
                        // Backspace removes the character before the selection end and does
                        // nothing at position 0.
                        if(transactionSource.getSelectionEnd() > 0) {
                            transactionSource.getText().delete(transactionSource.getSelectionEnd()-1, transactionSource.getSelectionEnd());		//back space
                        }

                        // Right after equals, delete empties the whole field once the single
                        // character is gone.
                        if (isCalculated==true)
                        {
                            transactionSource.setText(null);
                        }

                        isCalculated=false;
                        break;
                    case R.id.equal:
                        calculator();
                        // The flag is set even when evaluation failed and the field kept its text.
                        isCalculated=true;
                        break;

                    default:
                        // Every other key wired to this listener is a Button, and its label
                        // (digit, dot, percent or operator sign) is inserted at the selection end.
                        // Selected text is not replaced.
                        String in = ((Button)view).getText().toString();
                        cursorPos = transactionSource.getSelectionEnd();
                        transactionSource.getText().insert(cursorPos, in);
                        isCalculated=false;
                        break;
                }
            }

    /**
     * Only the price field is evaluated, whichever field has focus. Example: "12×3" becomes
     * "12*3", evaluates to 36.0 and is written back through Util.toCurrency with the cursor at the
     * end. That setText runs calculate on the new value.
     */
    private void calculator() {
        try {

            String amountStr = priceInput.getText().toString();

            char original[] = {'*', '/'};
            char change[] = {'\u00d7', '\u00f7'};

            for (int i=1; i>=0; i--) {
                // arity's parser expects ASCII * and /, so the keypad's display signs are swapped
                // before evaluation.
                amountStr = amountStr.replace(change[i], original[i]);
            }

            // Commas are removed because formatted results put grouping separators into the field
            // that the parser cannot read.
            amountStr = amountStr.replaceAll(",","");

            Symbols symbols = new Symbols();
            Double result = symbols.eval(amountStr);

            String resultStr = Util.toCurrency(result);

            priceInput.setText(resultStr);
            priceInput.setSelection(resultStr.length());

        } catch (Exception e) {
            // A malformed expression only prints a stack trace, and the field keeps its text.
            e.printStackTrace();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
