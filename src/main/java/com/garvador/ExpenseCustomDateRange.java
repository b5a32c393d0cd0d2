/*
 * Lets the user build a transaction filter (account, date range, expense/income/both, payee or
 * payer, category, subcategory, payment method, status, tags, tax-only flag, amount, reference and
 * description) and stores it per account for the caller. Each pick list is filled on demand by a
 * query through ExpenseUtil2.getColumnItems, limited to the displayed account and the checked
 * transaction type. Chosen values go back into the TextViews as comma-joined text through the
 * shared multi-choice dialog in select. OK runs populateInputs(true), which builds an SQL where
 * clause with formulateWhereClause and saves it with the raw field values under a key made from
 * the account name. Delete removes that key, and opening from the homepage reads it back. The
 * spinner's last entry is a custom range picked with two date dialogs; earlier entries are turned
 * into fixed from/to text by the static getStartEndDateStr, and the one date listener uses
 * SELECT_DATE_DIALOG_ID to know which date it is filling.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseCustomDateRange extends AppCompatActivity {
	private RadioButton rdExpense, rdIncome, rdBoth;
	private AutoCompleteTextView mDescription,  mReferenceNumber,mAmount, mAmountTo, mPayeePayer;
	private TextView mCategory,mSubCategory,mPaymentMethod,mAccountDisplay,mStatus,mTag;
	private CheckBox taxTransactionOnly;
	private Button mFromDateDisplay,mToDateDisplay;
	/**
	 * Dates held for the two date dialogs. Months are zero-based as in Calendar, and setupPage
	 * starts all six at today's date.
	 */
	private int mFromMonth, mFromDay, mFromYear,mToMonth, mToDay, mToYear;
	private Context myApp = this;
	/**
	 * Placeholder only: setupPage replaces it with the intent's account extra or with the first
	 * configured account name.
	 */
	private String account = "Personal Expense";
	private Spinner dateRangeSpinner;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog, onPrepareDialog and the date
	 * listener.
	 */
	static final int FROM_DATE_DIALOG_ID = 0;
	static final int TO_DATE_DIALOG_ID = 1;
	/**
	 * Which date dialog was created or prepared last. The shared mDateSetListener reads it to
	 * decide whether the picked date becomes the from date or the to date.
	 */
	int SELECT_DATE_DIALOG_ID=0;
    /**
     * Spinner position of the chosen date range, where the last position means a custom range.
     * populateInputs reads it again from the spinner before building the where clause.
     */
    int SELECT_DATE_RANGE_ID=10;
	ExpenseDbAdapter mDbAdapter;
	/**
	 * Latest payee or payer names returned by getPayeePayer for the current account and
	 * transaction type.
	 */
	String[] strArr;
	ArrayList<String> receipList = new ArrayList<String>();
	/**
	 * Output of getStartEndDateStr in the app's date format. They are static, so every instance
	 * shares them, and callers read them right after the call that sets them. Cases 8 and 9 leave
	 * the start empty.
	 */
	public static String startDateStr="",endDateStr="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this,true);
        setTitle(R.string.select_date_range);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The adapter must exist before setupPage, which already queries it for account names and
        // suggestion lists.
        mDbAdapter = new ExpenseDbAdapter(this);
	    // setupPage must run first: it finds every view and sets the account text that
	    // populateInputs uses to build the key of the saved filter.
	    setupPage();
        String fromWhere = getIntent().getStringExtra("fromWhere");
        // Saved inputs are restored only when the caller passes fromWhere=homepage. Otherwise the
        // screen opens with its defaults.
        if("homepage".equalsIgnoreCase(fromWhere)){
            populateInputs(false);
        }
	}


    private void setupPage(){
        setContentView(R.layout.expense_custom_date_range);
        ExpenseUtil2.setupInsets(this);
        // Account names are stored as one comma-separated value, with the personal account as
        // default. With more than one account an All entry is appended, e.g. 'A,B' becomes
        // 'A,B,All'. With a single account no All is offered.
        String accountNamesArr = ExpenseUtil2.getValue(myApp,mDbAdapter,"MY_ACCOUNT_NAMES","Personal Expense");
        String[] accountNames = accountNamesArr.split(",");
        if(accountNames !=null && accountNames.length>1){
            accountNamesArr = accountNamesArr+",All";
        }
        final String[] accountNamesFinal = accountNamesArr.split(",");

        // An account passed in the intent wins. A missing or empty extra falls back to the first
        // listed account.
        account = getIntent().getStringExtra("account");
        if(account ==null || "".equals(account)){
            if(accountNamesFinal !=null){
                account = accountNamesFinal[0];
            }
        }

        mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(account);
        RelativeLayout editAccount = findViewById(R.id.editAccount);

        // Picking an account only changes the displayed text. The dialog pick lists and
        // formulateWhereClause read that text each time they run, so later queries follow the new
        // choice.
        editAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                strArr = getPayeePayer();
                new AlertDialog.Builder(myApp)
                    .setTitle(R.string.please_select)
                    .setSingleChoiceItems(accountNamesFinal, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mAccountDisplay.setText(accountNamesFinal[which]);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        });
        dateRangeSpinner = (Spinner) findViewById(R.id.dateRangeSpinner);

        // Spinner entries are the comma-separated homepage_date_range resource with the
        // custom-range label added last. formulateWhereClause and populateInputs rebuild this same
        // array, and positions 0 to 11 are the dayInput cases of getStartEndDateStr.
        String dateRangeNameStr = getResources().getString(R.string.homepage_date_range);
        dateRangeNameStr = dateRangeNameStr +","+getString(R.string.select_date_range);
        final String[] dateRangeArr = dateRangeNameStr.split(",");
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, dateRangeArr);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateRangeSpinner.setAdapter(adapter1);
        // Defaults to the custom range. populateInputs may later move the selection to a saved
        // position.
        dateRangeSpinner.setSelection(dateRangeArr.length-1);

        dateRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                // The custom entry enables the date buttons and keeps whatever dates they show.
                // Any other entry fills both buttons from getStartEndDateStr and disables them, so
                // a preset cannot be edited by hand.
                if(position==dateRangeArr.length-1){
                    mFromDateDisplay.setEnabled(true);
                    mToDateDisplay.setEnabled(true);
                }else{
                    getStartEndDateStr(position);
                    mFromDateDisplay.setEnabled(false);
                    mToDateDisplay.setEnabled(false);
                    mFromDateDisplay.setText(startDateStr);
                    mToDateDisplay.setText(endDateStr);
                }
                // Lets formulateWhereClause know whether the button dates should become
                // conditions.
                SELECT_DATE_RANGE_ID = position;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        mFromDateDisplay = (Button) findViewById(R.id.fromDate);
        mToDateDisplay = (Button) findViewById(R.id.toDate);
        // A click only opens a dialog while the button is enabled, and presets disable it.
        mFromDateDisplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // showDialog builds the dialog through onCreateDialog the first time and calls
                // onPrepareDialog before every showing.
                showDialog(FROM_DATE_DIALOG_ID);
            }
        });
        mToDateDisplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TO_DATE_DIALOG_ID);
            }
        });

        // Both date pickers start at today. The button texts are not set here.
        final Calendar c = Calendar.getInstance();
        mFromYear = c.get(Calendar.YEAR);
        mFromMonth = c.get(Calendar.MONTH);
        mFromDay = c.get(Calendar.DAY_OF_MONTH);

        mToYear = c.get(Calendar.YEAR);
        mToMonth = c.get(Calendar.MONTH);
        mToDay = c.get(Calendar.DAY_OF_MONTH);

        final TextView payeeLabel = (TextView) findViewById(R.id.payeeLabel);
        rdExpense = (RadioButton) findViewById(R.id.rdExpense);
        rdIncome =(RadioButton) findViewById(R.id.rdIncome);
        rdBoth =(RadioButton) findViewById(R.id.rdBoth);
        // Switching type clears payee, category and subcategory, because their pick lists are
        // queried per type. It then refreshes the payee suggestions through getPayeePayer.
        rdExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payeeLabel.setText(R.string.payee);
                mPayeePayer.setText(null);
                mCategory.setText(null);
                mSubCategory.setText(null);
                mCategory.setTextColor(Constants.RED);
                strArr = getPayeePayer();
            }
        });
        rdIncome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payeeLabel.setText(R.string.payer);
                mPayeePayer.setText(null);
                mCategory.setText(null);
                mSubCategory.setText(null);

                // Income transactions are the rows whose category is 'Income', so the category is
                // filled in directly and shown in green.
                mCategory.setText("Income");
                mCategory.setTextColor(Constants.GREEN);
                strArr = getPayeePayer();
            }
        });
        rdBoth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payeeLabel.setText(R.string.payee_payer);
                mPayeePayer.setText(null);
                mCategory.setText(null);
                mSubCategory.setText(null);
                mCategory.setTextColor(Constants.RED);
                strArr = getPayeePayer();
            }
        });

        mPayeePayer = (AutoCompleteTextView)findViewById(R.id.payeePayer);
        ImageButton editPayee = (ImageButton) findViewById(R.id.editPayee);
        ExpenseUtil2.iconStyle(myApp,editPayee,Constants.colors[3]);
        // Fills the payee suggestions now that mPayeePayer is assigned. The radio listeners above
        // only run later, after this field exists.
        strArr=getPayeePayer();
        editPayee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                strArr=getPayeePayer();
                select(strArr,mPayeePayer);
            }
        });

        mCategory = (TextView) findViewById(R.id.category);
        mCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Expense lists every category except Income, Income sets the category without a
                // dialog, and Both lists every category of the account. If no radio is checked,
                // nothing happens.
                if(rdExpense.isChecked()) {
                    String whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and category!='Income'";
                    List categoryList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"category");
                    String[] categories = (String[]) categoryList.toArray(new String[categoryList.size()]);
                    select(categories,mCategory);
                }
                if(rdIncome.isChecked()){
                    mCategory.setText("Income");
                    mCategory.setTextColor(Constants.GREEN);
                }

                if(rdBoth.isChecked()) {
                    String whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";
                    List categoryList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"category");
                    String[] categories = (String[]) categoryList.toArray(new String[categoryList.size()]);
                    select(categories,mCategory);
                }
             }
        });

        mSubCategory = (TextView) findViewById(R.id.subcategory);
        mSubCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For expenses, subcategories are limited to the chosen categories when any are
                // set. Quotes in the names are doubled and each name is wrapped in quotes, e.g.
                // category text Food,Rent gives category IN ('Food','Rent').
                String whereClause="";
                if(rdExpense.isChecked()) {
                    whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!='' and category!='Income'";
                    String categoryVal = mCategory.getText().toString();
                    if(!"".equals(categoryVal)){
                        whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!='' and category IN ('";
                        String[] categoryArr = categoryVal.replaceAll("'", "''").split(",");
                        for(int i=0;i<categoryArr.length;i++){
                            // j tells whether another name follows. Every name but the last is
                            // followed by a closing quote, a comma and the opening quote of the
                            // next name.
                            int j = i+1;
                            if(j<categoryArr.length){
                                whereClause=whereClause+categoryArr[i]+"','";
                            }else{
                                whereClause=whereClause+categoryArr[i]+"'";
                            }
                        }
                        whereClause=whereClause+")";
                    }

                }
                // Income and Both ignore the chosen category. If no radio is checked, the clause
                // stays empty.
                if(rdIncome.isChecked()) {
                    whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!='' and category='Income'";
                }
                if(rdBoth.isChecked()) {
                    whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!=''";
                }
                List subcategoryList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"subcategory");
                String[] subcategories = (String[]) subcategoryList.toArray(new String[subcategoryList.size()]);
                select(subcategories,mSubCategory);
            }
        });

        mPaymentMethod = (TextView) findViewById(R.id.paymentMethodInput);
        mPaymentMethod.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only rows with a non-empty payment method are listed, limited by transaction
                // type like the other lists.
                String whereClause="";
                if(rdExpense.isChecked()) {
                    whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) +") and payment_method!='' and category!='Income'";
                }
                if(rdIncome.isChecked()) {
                    whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) +") and payment_method!='' and category='Income'";
                }
                if(rdBoth.isChecked()) {
                    whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) +") and payment_method!=''";
                }

                List paymentMethodList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"payment_method");
                String [] paymentMethodArr = (String[])paymentMethodList.toArray(new String[paymentMethodList.size()]);
                select(paymentMethodArr,mPaymentMethod);
            }
        });

        mStatus = (TextView) findViewById(R.id.statusInput);
        mStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern as payment method, applied to the status column.
                String whereClause="";
                if(rdExpense.isChecked()) {
                    whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) +") and status!='' and category!='Income'";
                }
                if(rdIncome.isChecked()) {
                    whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) +") and status!='' and category='Income'";
                }
                if(rdBoth.isChecked()) {
                    whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) +") and status!=''";
                }
                List paymentMethodList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"status");
                String [] paymentMethodArr = (String[])paymentMethodList.toArray(new String[paymentMethodList.size()]);
                select(paymentMethodArr,mStatus);
            }
        });

        mTag = (TextView) findViewById(R.id.tagInput);
        mTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String whereClause="";
                // Tags are limited by account only, not by transaction type.
                whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";
                List tagList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"expense_tag");

                List expenseTagList = new ArrayList();
                // Each row's expense_tag holds comma-separated tags. They are split, trimmed and
                // added once each, e.g. rows 'a, b' and 'b,c' give a, b, c.
                for(int i=0; i<tagList.size();i++){
                    String expenseTag = (String)tagList.get(i);
                    if(expenseTag !=null && !"".equals(expenseTag)){
                        String[] expenseTagArr = expenseTag.split(",");
                        for(int j=0;j< expenseTagArr.length;j++){
                            if(!expenseTagList.contains(expenseTagArr[j].trim())){
                                expenseTagList.add(expenseTagArr[j].trim());
                            }
                        }
                    }


                }
                // Sorted in natural String order, so uppercase names come before lowercase ones.
                Collections.sort(expenseTagList);
                String [] expenseTagArr = (String[])expenseTagList.toArray(new String[expenseTagList.size()]);
                select(expenseTagArr,mTag);
            }
        });
        
        taxTransactionOnly = (CheckBox) findViewById(R.id.taxTransactionOnly);

        mDescription = (AutoCompleteTextView)findViewById(R.id.expenseDescriptionInput);
        // Description and reference suggestions come from the displayed account within the dates
        // shown on the buttons. If getStartDate or getEndDate throws, the assignment is skipped
        // and the suggestions cover all dates.
        String whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) +")";
        try {
            whereClause = whereClause + " and expensed>=" + ExpenseUtil2.getStartDate(mFromDateDisplay.getText().toString())+ " and expensed<="+ExpenseUtil2.getEndDate(mToDateDisplay.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        List descriptionList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"description");
        final String[] descriptionArr = (String[])descriptionList.toArray(new String[descriptionList.size()]);
        // No adapter is set when nothing matches, so the field then offers no suggestions.
        if(descriptionArr !=null && descriptionArr.length>0){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, descriptionArr);
            mDescription.setAdapter(adapter);
        }

        mReferenceNumber = (AutoCompleteTextView)findViewById(R.id.refNumberInput);
        // Uses the same account-and-date clause as the description suggestions.
        List referenceList = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"reference_number");
        String[] referenceArr = (String[])referenceList.toArray(new String[referenceList.size()]);
        if(referenceArr !=null && referenceArr.length>0){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, referenceArr);
            mReferenceNumber.setAdapter(adapter);
        }
        mAmount = (AutoCompleteTextView)findViewById(R.id.expenseAmountInput);
        mAmountTo = (AutoCompleteTextView)findViewById(R.id.expenseAmountInputTo);
        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        Util.setButtonStyle(this,deleteButton,-1);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the filter saved for the displayed account, then returns RESULT_OK to
                // the caller.
                ExpenseUtil2.deleteValue(myApp,mDbAdapter,"homepage_date_range_input_"+(mAccountDisplay.getText().toString()));
                Intent intent = new Intent();
                ExpenseCustomDateRange.this.setResult(RESULT_OK, intent);
                ExpenseCustomDateRange.this.finish();
            }
        });

        Button resetButton = (Button) findViewById(R.id.resetButton);
        Util.setButtonStyle(this,resetButton,-1);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Util.reset(myApp);
            }
        });

        final Button okButton = (Button) findViewById(R.id.okButton);
        Util.setButtonStyle(this,okButton,-1);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Saving happens before setResult and finish. If anything throws, the trace is
                    // printed and the screen stays open.
                    populateInputs(true);
                    Intent intent = new Intent();
                    ExpenseCustomDateRange.this.setResult(RESULT_OK, intent);
                    ExpenseCustomDateRange.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the property column, where payees and payers are stored, for the displayed account,
     * keeping non-empty values that fit the checked type. When mPayeePayer exists and the array is
     * not empty, the array also becomes that field's suggestion list. It is returned for the
     * select dialog.
     */
    private String[] getPayeePayer(){
	    String whereClause="";
        if(rdExpense.isChecked()) {
            whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and property!='' and category!='Income'";
        }
        if(rdIncome.isChecked()) {
            whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and property!='' and category='Income'";
        }
        if(rdBoth.isChecked()) {
            whereClause = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and property!=''";
        }
        List property = ExpenseUtil2.getColumnItems(mDbAdapter,whereClause,"property");
        String[] propertyArr = (String[])property.toArray(new String[property.size()]);
        if(mPayeePayer!=null && propertyArr !=null && propertyArr.length>0){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, propertyArr);
            mPayeePayer.setAdapter(adapter);
        }
        return propertyArr;
    }

    /**
     * Turns the current inputs into the SQL where clause that populateInputs stores. Conditions
     * are joined with and, and an empty input adds nothing.
     */
    private String formulateWhereClause(){
		String account = mAccountDisplay.getText().toString();
        // All expands to the full stored account list, so every account is included.
        if("All".equalsIgnoreCase(account)){
            account = ExpenseUtil2.getValue(myApp,mDbAdapter,"MY_ACCOUNT_NAMES","Personal Expense");
        }
		account = ExpenseUtil2.processStr(account);
		String whereClause = "account in ("+account+")";
        try {

            String dateRangeNameStr = getResources().getString(R.string.homepage_date_range);
            dateRangeNameStr = dateRangeNameStr +","+getString(R.string.select_date_range);
            final String[] dateRangeArr = dateRangeNameStr.split(",");
            // Button dates become conditions only in custom-range mode. For a preset, no date
            // condition is added here; the preset position is stored next to the clause instead.
            // Either date may be empty, which leaves that side open.
            if(SELECT_DATE_RANGE_ID==dateRangeArr.length-1){
                if(!"".equals(mFromDateDisplay.getText().toString())){
                    whereClause = whereClause + " and expensed>="+ExpenseUtil2.getStartDate(mFromDateDisplay.getText().toString());
                }
                if(!"".equals(mToDateDisplay.getText().toString())){
                    whereClause = whereClause + " and expensed<="+ExpenseUtil2.getEndDate(mToDateDisplay.getText().toString());
                }
            }

            // Both adds no category condition.
            if(rdExpense.isChecked()) {
                whereClause = whereClause + " and category!='Income'";
            }
            if(rdIncome.isChecked()) {
                whereClause = whereClause + " and category='Income'";
            }
            String payment_method = mPaymentMethod.getText().toString();
            // "".endsWith(x) is true only when x is empty, so this tests for a non-empty value.
            // The status check below uses the same test.
            if((payment_method !=null && !"".endsWith(payment_method))){
                whereClause = whereClause + " and payment_method in ("+ExpenseUtil2.processStr(payment_method.trim())+")";
            }

            String status = mStatus.getText().toString();
            if((status !=null && !"".endsWith(status))){
                whereClause = whereClause + " and status in ("+ExpenseUtil2.processStr(status.trim())+")";
            }

            String expenseTag = mTag.getText().toString();
            if((expenseTag !=null && !"".equals(expenseTag))){
                // processLikeQuery builds the tag matching, which is wrapped in parentheses so it
                // stays one term among the and conditions.
                String whereClause1 = ExpenseCustomActivities.processLikeQuery("expense_tag",expenseTag);
                whereClause = whereClause + " and  ("+whereClause1+")";
            }

            // Keeps only rows whose tax column is not empty.
            if(taxTransactionOnly.isChecked()){
                whereClause = whereClause + " and tax!=''";
            }

            String amountStr = mAmount.getText().toString();

            // Matches an amount with or without decimals. For input 12.50, amtNum is 12 and the
            // condition is amount='12.50' or amount='12' or amount LIKE '12.%', so 12, 12.5 and
            // 12.99 all match.
            if(amountStr !=null && !amountStr.equals("")){
                String amtNum = amountStr.trim();
                if(amtNum.indexOf(".")!=-1){
                    amtNum = amtNum.substring(0,amtNum.indexOf("."));
                }
                whereClause = whereClause + " and (amount='"+amountStr.trim()+"' or amount='"+amtNum+"' or amount LIKE '"+amtNum+".%')";
            }

            String referenceNumber = mReferenceNumber.getText().toString();
            if(referenceNumber !=null && !referenceNumber.equals("")){
                // Single quotes are doubled so the text stays inside the SQL string literal. The
                // value is matched as a substring.
                referenceNumber = referenceNumber.replaceAll("'", "''");
                whereClause = whereClause + " and LOWER(reference_number) LIKE '%"+referenceNumber+"%'";
            }
            String expenseDesrciption = mDescription.getText().toString();
            if(expenseDesrciption !=null && !expenseDesrciption.equals("")){
                // The text is trimmed and lowercased to compare against LOWER(description), which
                // makes the match case-insensitive. Quotes are doubled.
                expenseDesrciption = expenseDesrciption.trim().toLowerCase().replaceAll("'", "''");
                whereClause = whereClause + " and LOWER(description) LIKE '%"+expenseDesrciption+"%'";
            }

            // Category, subcategory and payee texts hold comma-joined picks from select, and
            // processStr turns each into an IN list.
            String category = mCategory.getText().toString();
            if(category !=null && !"".equals(category)){
                whereClause = whereClause + " and category in ("+ExpenseUtil2.processStr(category.trim())+")";
            }

            String subCategory = mSubCategory.getText().toString();
            if(subCategory !=null && !"".equals(subCategory)){
                whereClause = whereClause + " and subcategory in ("+ExpenseUtil2.processStr(subCategory.trim())+")";
            }

            // The payee or payer text maps to the property column.
            String description = mPayeePayer.getText().toString();
            if(description !=null && !"".equals(description)){
                whereClause = whereClause + " and property in ("+ ExpenseUtil2.processStr(description.trim())+")";
            }

            return whereClause;
        } catch (Exception e) {
            e.printStackTrace();
         }
		// Reached only after an exception. It returns whatever conditions were added before the
		// failure.
		return whereClause;
	}
	/**
	 * showDialog calls this once per dialog id. It records the id for the shared listener and
	 * opens the picker on the stored date, with the app's first day of week. If that throws, a
	 * plain picker on today is returned instead. Any other id gives null.
	 */
	protected Dialog onCreateDialog(int id) {
        SELECT_DATE_DIALOG_ID = id;
		switch (id) {
		case FROM_DATE_DIALOG_ID:
            try {
                DatePickerDialog fromDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mFromYear, mFromMonth, mFromDay);
                final DatePicker datePicker = fromDatePickerDialog.getDatePicker();
                datePicker.setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
                return fromDatePickerDialog;
            }catch(Exception exp){
                final Calendar c1 = Calendar.getInstance();
                return new DatePickerDialog(this, mDateSetListener,c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
            }
		case TO_DATE_DIALOG_ID:
            try {
                DatePickerDialog toDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mToYear, mToMonth, mToDay);
                final DatePicker datePicker = toDatePickerDialog.getDatePicker();
                datePicker.setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
                return toDatePickerDialog;
            }catch(Exception exp){
                final Calendar c1 = Calendar.getInstance();
                return new DatePickerDialog(this, mDateSetListener,c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
            }
		}
        return null;
	}
	/**
	 * Runs before every showing of the cached dialog. It records the id again and resets the
	 * picker to the stored date, because onCreateDialog only covers the first showing.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
        SELECT_DATE_DIALOG_ID = id;
		switch (id) {
		case FROM_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mFromYear, mFromMonth, mFromDay);
			break;
			
		case TO_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mToYear, mToMonth, mToDay);
			break;
		}
	}
	/**
	 * One listener serves both dialogs and picks its target from SELECT_DATE_DIALOG_ID, so both
	 * dialog callbacks must set that id.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			switch (SELECT_DATE_DIALOG_ID) {
			case FROM_DATE_DIALOG_ID:
				mFromYear = year;
				mFromMonth = monthOfYear;
				mFromDay = dayOfMonth;
				updateFromDateDisplay();
				break;
				
			case TO_DATE_DIALOG_ID:
				mToYear = year;
				mToMonth = monthOfYear;
				mToDay = dayOfMonth;
				updateToDateDisplay();
				break;
			}
			
		}
	};

	/**
	 * Builds yyyy-M-d text with a one-based month, e.g. month 11 and day 3 give -12-3 after the
	 * year. The text is then converted to the app's date format. A year of 0 leaves the button
	 * empty.
	 */
	private void updateFromDateDisplay() {
		String date = mFromYear+"-"+(mFromMonth+1)+"-"+mFromDay;
		date = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, date);
		if(mFromYear==0){
			date="";
		}
		mFromDateDisplay.setText(date);
	}

	/**
	 * Same as the from date, but without the empty case for year 0.
	 */
	private void updateToDateDisplay() {
		String date = mToYear+"-"+(mToMonth+1)+"-"+mToDay;
		date = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, date);
		mToDateDisplay.setText(date);
	}
	
	/**
	 * Shows a multi-choice dialog over mId and writes the result into display as comma-joined
	 * text. Items already named in display start checked, and names not found in mId are ignored.
	 */
	private void select(String[] mId,final TextView display){
	    int l = mId.length;
	    final boolean[] selectedItems = new boolean[l];
        String str = display.getText().toString();
	    if(str!=null && !"".equals(str)){
    	    List<String> stringList = new ArrayList<String>(Arrays.asList(mId));
    	    // E.g. mId [A,B,C] with display 'C,A' checks A and C. OK then writes 'A,C', because
    	    // the output follows array order.
    	    String[] catSplit = str.split(",");
    	    for(int i=0;i<catSplit.length;i++){
    	        int index = stringList.indexOf(catSplit[i]);
    	        if(index<l && index!=-1)
    	            selectedItems[index]=true;
    	    }
        }
        new AlertDialog.Builder(this)
        .setTitle(R.string.please_select)
        .setMultiChoiceItems(mId, selectedItems,
                new DialogInterface.OnMultiChoiceClickListener() {   
             public void onClick(DialogInterface dialog, int which,boolean isChecked) {
                // The checked state is kept in selectedItems, which OK reads. Dismissing the
                // dialog with back keeps the old text.
                selectedItems[which] = isChecked;
            }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String selectedStr="";
                for(int i=0;i<selectedItems.length;i++){
                    if(selectedItems[i]){
                        if("".equals(selectedStr))
                        selectedStr=mId[i];
                        else
                            selectedStr=selectedStr+","+mId[i];
                    }
                }
                display.setText(selectedStr);
            }
        })
        .setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
             // Reset writes the first item, not an empty value. With no items it does nothing.
             public void onClick(DialogInterface dialog, int which) {//reset
                 if(mId.length>0){
                     display.setText(mId[0]);
                 }
            }
        })
        .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mId.length>0){
                    // Select all writes every item joined by commas.
                    String mIdStr = Util.arrayToString(mId,",");
                    display.setText(mIdStr);
                }
            }
       })
        .show();
	}

	
	/**
	 * Maps a date-range spinner position to from/to text in the app's date format and stores it in
	 * startDateStr and endDateStr. Month periods begin on ExpenseManager.firstDayOfMonth, not on
	 * the 1st. A position with no case leaves both strings unchanged.
	 */
	public static void getStartEndDateStr(int dayInput){

		// Current month period: if today is before the period's start day, the period began last
		// month. E.g. with a start day of 15 and today the 10th, the range runs from the 15th of
		// last month to the 14th of this month.
		if(dayInput==0){ //this month
			Calendar calendarStartDate = Calendar.getInstance();
			int dayofMonth = calendarStartDate.get(Calendar.DAY_OF_MONTH);
			if(dayofMonth<ExpenseManager.firstDayOfMonth){
				calendarStartDate.add(Calendar.MONTH, -1);
			}
			calendarStartDate.set(Calendar.DATE,ExpenseManager.firstDayOfMonth);
			long startDate = Util.getStartOfDayLong(calendarStartDate);

			calendarStartDate.add(Calendar.MONTH, 1);
			calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
			calendarStartDate.set(Calendar.MINUTE, 0);
			calendarStartDate.set(Calendar.SECOND, 0);
			// The end is midnight on the next period start. Subtracting 1001 ms moves it into the
			// previous day, so the shown end date is the last day of the period.
			long endDate = calendarStartDate.getTimeInMillis();
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1001, ExpenseManager.dateFormat);
		}

		// Same as case 0, one period earlier. With a start day of 15 and today the 10th, it steps
		// back two months.
		if(dayInput==1){ // last month
			Calendar calendarStartDate = Calendar.getInstance();
			int dayofMonth = calendarStartDate.get(Calendar.DAY_OF_MONTH);
			if(dayofMonth<ExpenseManager.firstDayOfMonth){
				calendarStartDate.add(Calendar.MONTH, -2);
			}else{
				calendarStartDate.add(Calendar.MONTH, -1);
			}
			calendarStartDate.set(Calendar.DATE,ExpenseManager.firstDayOfMonth);
			long startDate = Util.getStartOfDayLong(calendarStartDate);

			calendarStartDate.add(Calendar.MONTH, 1);
			calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
			calendarStartDate.set(Calendar.MINUTE, 0);
			calendarStartDate.set(Calendar.SECOND, 0);
			long endDate = calendarStartDate.getTimeInMillis();
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1001, ExpenseManager.dateFormat);
		}

		if(dayInput==2){ // YEAR TO DATE
			// The year-to-date range comes from Util.getDayRange, and its end is moved back into
			// the previous day in the same way.
			Map<String,Long> map = Util.getDayRange("ytd");
			startDateStr = ExpenseUtil.covertDateLongToStr(map.get("startDate"), ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(map.get("endDate")-1001, ExpenseManager.dateFormat);
		}

		// Runs from the date 7 days back, passed through getStartOfDayLong, up to getEndOfDayLong.
		// Cases 4 to 6 do the same with 30, 60 and 90 days.
		if(dayInput==3){ // past 7 days
			Calendar calendarStartDate = Calendar.getInstance();
			calendarStartDate.add(Calendar.DAY_OF_YEAR, -7);
			long startDate = Util.getStartOfDayLong(calendarStartDate);
			long endDate = Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate, ExpenseManager.dateFormat);
		}

		if(dayInput==4){ // past 30 days
			Calendar calendarStartDate = Calendar.getInstance();
			calendarStartDate.add(Calendar.DAY_OF_YEAR, -30);
			long startDate = Util.getStartOfDayLong(calendarStartDate);
			long endDate = Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate, ExpenseManager.dateFormat);
		}

		if(dayInput==5){ // past 60 days
			Calendar calendarStartDate = Calendar.getInstance();
			calendarStartDate.add(Calendar.DAY_OF_YEAR, -60);
			long startDate = Util.getStartOfDayLong(calendarStartDate);
			long endDate = Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate, ExpenseManager.dateFormat);
		}

		if(dayInput==6){ // past 90 days
			Calendar calendarStartDate = Calendar.getInstance();
			calendarStartDate.add(Calendar.DAY_OF_YEAR, -90);
			long startDate = Util.getStartOfDayLong(calendarStartDate);
			long endDate = Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate, ExpenseManager.dateFormat);
		}

		// Previous year: from the start day of January last year to the same day this year, less
		// one second.
		if(dayInput==7){ // last year
			Calendar calendarStartDate = Calendar.getInstance();
			calendarStartDate.add(Calendar.YEAR, -1);
			calendarStartDate.set(Calendar.MONTH, 0);
			calendarStartDate.set(Calendar.DATE,ExpenseManager.firstDayOfMonth);
			long startDate = Util.getStartOfDayLong(calendarStartDate);

			calendarStartDate.add(Calendar.YEAR, 1);
			calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
			calendarStartDate.set(Calendar.MINUTE, 0);
			calendarStartDate.set(Calendar.SECOND, 0);
			long endDate = calendarStartDate.getTimeInMillis();
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1000, ExpenseManager.dateFormat);
		}

		if(dayInput==8){ // no start date, up to the end of today
			startDateStr = "";
			endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat);
		}

		// No start. The end is the text after ' - ' in ExpenseUtil.getYear(0). If that text has no
		// such separator, endDateStr keeps its previous value.
		if(dayInput==9){
			startDateStr = "";
			String yearRange = ExpenseUtil.getYear(0);
			String[] yearRangeArr = yearRange.split(" - ");
			if(yearRangeArr !=null && yearRangeArr.length>1){
				endDateStr = yearRangeArr[1].trim();
			}
		}

        // Current year: from the start day of January this year to the same day next year, less
        // one second. Adding 0 years changes nothing.
        if(dayInput==10){
           Calendar calendarStartDate = Calendar.getInstance();
            calendarStartDate.add(Calendar.YEAR, 0);
            calendarStartDate.set(Calendar.MONTH, 0);
            calendarStartDate.set(Calendar.DATE,ExpenseManager.firstDayOfMonth);
            long startDate = Util.getStartOfDayLong(calendarStartDate);

            calendarStartDate.add(Calendar.YEAR, 1);
            calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
            calendarStartDate.set(Calendar.MINUTE, 0);
            calendarStartDate.set(Calendar.SECOND, 0);
            long endDate = calendarStartDate.getTimeInMillis();
            startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
            endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1000, ExpenseManager.dateFormat);
        }

		if(dayInput==11){ // start of this year to the end of the current month period
			Calendar calendarStartDate = Calendar.getInstance();
			int dayofMonth = calendarStartDate.get(Calendar.DAY_OF_MONTH);
			if(dayofMonth<ExpenseManager.firstDayOfMonth){
				calendarStartDate.add(Calendar.MONTH, -1);
			}
			calendarStartDate.set(Calendar.DATE,ExpenseManager.firstDayOfMonth);

			// The end is worked out first. The same calendar is then moved back to the period's
			// start month and rewound to January of that year to get the start.
			calendarStartDate.add(Calendar.MONTH, 1);
			calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
			calendarStartDate.set(Calendar.MINUTE, 0);
			calendarStartDate.set(Calendar.SECOND, 0);
			long endDate = calendarStartDate.getTimeInMillis();

			// E.g. with a start day of 15 and today January 5: the period starts December 15 of
			// last year and the end is January 14 this year. Rewinding December to January then
			// gives a start of January 15 of last year.
			calendarStartDate.add(Calendar.MONTH, -1);
			calendarStartDate.set(Calendar.MONTH, 0);
			calendarStartDate.set(Calendar.DATE,ExpenseManager.firstDayOfMonth);
			long startDate = Util.getStartOfDayLong(calendarStartDate);
			startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1001, ExpenseManager.dateFormat);
		}
	}

    /**
     * With save true, it stores every input, the transaction type, the spinner position and the
     * where clause as one string under homepage_date_range_input_ plus the account name. With save
     * false, it reads that entry back into the views; a missing entry leaves the defaults.
     */
    private void populateInputs(boolean save){
        if(save){
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("fromDate",mFromDateDisplay.getText().toString());
            map.put("toDate",mToDateDisplay.getText().toString());
            map.put("category",mCategory.getText().toString());
            map.put("subCategory",mSubCategory.getText().toString());
            map.put("account",mAccountDisplay.getText().toString());
            map.put("amount",mAmount.getText().toString());
            map.put("description",mDescription.getText().toString());
            map.put("paymentMethod",mPaymentMethod.getText().toString());
            map.put("referenceNumber",mReferenceNumber.getText().toString());
            map.put("property",mPayeePayer.getText().toString());
            map.put("status",mStatus.getText().toString());
            map.put("tag",mTag.getText().toString());
            map.put("taxTransactionOnly",taxTransactionOnly.isChecked()+"");

            String transType = "expense";
            if(rdIncome.isChecked())
                transType = "income";
            if(rdBoth.isChecked())
                transType = "balance";
            map.put("transType",transType);

            // Read from the spinner so the where clause and the stored position match what is on
            // screen.
            SELECT_DATE_RANGE_ID=dateRangeSpinner.getSelectedItemPosition();
            String whereClause = formulateWhereClause();
            map.put("whereClause",whereClause);
            map.put("SELECT_DATE_RANGE_ID",SELECT_DATE_RANGE_ID+"");
            String valueStr = ExpenseCustomActivities.mapToMapStr(map);
            ExpenseUtil2.saveRecord(myApp,mDbAdapter,"expense_preference","homepage_date_range_input_"+mAccountDisplay.getText().toString(),valueStr);

        }else{
            try {
                // The key uses the account text set by setupPage, so each account keeps its own
                // saved filter.
                String valueStr = ExpenseUtil2.getValue(myApp,mDbAdapter,"homepage_date_range_input_"+mAccountDisplay.getText().toString(),"");
                if(valueStr.equals(""))
                    return;

                Map<String,String> map = ExpenseCustomActivities.mapStrToMap(valueStr);
                String dateRangeNameStr = getResources().getString(R.string.homepage_date_range);
                dateRangeNameStr = dateRangeNameStr +","+getString(R.string.select_date_range);
                final String[] dateRangeArr = dateRangeNameStr.split(",");
                // A missing or unreadable position falls back to the custom range.
                SELECT_DATE_RANGE_ID = ExpenseUtil2.strToInt(map.get("SELECT_DATE_RANGE_ID"), dateRangeArr.length-1);
                dateRangeSpinner.setSelection(SELECT_DATE_RANGE_ID);
                if(SELECT_DATE_RANGE_ID==dateRangeArr.length-1){
                    mFromDateDisplay.setEnabled(true);
                    mToDateDisplay.setEnabled(true);
                    // Custom ranges restore the saved texts. Presets are recomputed for today, so
                    // a saved this-month range follows the calendar.
                    mFromDateDisplay.setText(map.get("fromDate"));
                    mToDateDisplay.setText(map.get("toDate"));
                }else{
                    getStartEndDateStr(SELECT_DATE_RANGE_ID);
                    mFromDateDisplay.setText(startDateStr);
                    mToDateDisplay.setText(endDateStr);
                    mFromDateDisplay.setEnabled(false);
                    mToDateDisplay.setEnabled(false);
                }

                mCategory.setText(map.get("category"));
                mSubCategory.setText(map.get("subCategory"));
                mAccountDisplay.setText(map.get("account"));
                mAmount.setText(map.get("amount"));
                mDescription.setText(map.get("description"));
                mPaymentMethod.setText(map.get("paymentMethod"));
                mReferenceNumber.setText(map.get("referenceNumber"));
                mPayeePayer.setText(map.get("property"));
                mStatus.setText(map.get("status"));
                mTag.setText(map.get("tag"));

                String transactionType =  map.get("transType");
                // setChecked does not fire the click listeners, so restoring the type does not
                // clear the category and payee just restored. An unknown type leaves the radios as
                // they were.
                if("expense".equalsIgnoreCase(transactionType)){
                    rdExpense.setChecked(true);
                }

                if("income".equalsIgnoreCase(transactionType)){
                    rdIncome.setChecked(true);
                }

                if("balance".equalsIgnoreCase(transactionType)){
                    rdBoth.setChecked(true);
                }

                String taxTransactionType =  map.get("taxTransactionOnly");
                // Any value other than true, including a missing one, unchecks the box.
                if("true".equalsIgnoreCase(taxTransactionType)){
                    taxTransactionOnly.setChecked(true);
                }else{
                    taxTransactionOnly.setChecked(false);
                }

            } catch (Exception e) {
                // A failure while parsing is printed, and the fields keep whatever was already
                // set.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added here; returning true still lets the menu be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button acts like back. Other items are not handled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
