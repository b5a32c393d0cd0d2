/*
 * Creates, edits, copies, stops or deletes a fixed deposit. The deposit is kept as one row of the
 * expense_repeating table, plus the dated rows in expense_report that make up its payment and
 * interest schedule. onCreate builds the form and, when the intent's fromWhere is Edit or Copy,
 * preloads it from the stored row; pick lists and the calculator send their choices back through
 * onActivityResult. The save button checks the input, then goes to transferRate for account
 * transfers, which may first ask for an exchange rate filled in by InitTask, or straight to save
 * otherwise. save writes the repeating row, builds a schedule with InterestTable, and
 * saveRepeatingTransaction inserts the report rows while advancing paid_cycle and
 * next_payment_date. Report rows are linked to the deposit only by the description with a
 * "Repeating:", "Transfer:" or "Interest:" prefix, which the edit, stop and delete paths all match
 * on.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//
// Add/Edit/Copy a fixed deposit
//
public class FixedDepositAddEdit extends AppCompatActivity {

	static final int DATE_DIALOG_ID = 1;

    /**
     * Menu item ids: SAVE_ID is the only item added in onCreateOptionsMenu, while
     * onOptionsItemSelected also handles EXPENSE_HOME_MENU_ID.
     */
    private static final int SAVE_ID = 0;
    private static final int EXPENSE_HOME_MENU_ID = 1;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * which field receives the returned value, so each one must stay distinct.
	 */
	private static final int ACTIVITY_CATEGORY=1;
	private static final int ACTIVITY_PAYMENT_METHOD=2;
	private static final int ACTIVITY_PAYEE=3;
	private static final int ACTIVITY_AMOUNT=4;
	private static final int ACTIVITY_STATUS=5;
    private static final int ACTIVITY_TRANSFER_PAYER = 6;
    private static final int ACTIVITY_TRANSFER_PAYEE = 7;
    private static final int ACTIVITY_TAX = 8;
    private static final int ACTIVITY_INITIAL_AMOUNT = 9;

	/**
	 * The activity itself, kept as a field so the anonymous listeners below can pass a Context
	 * without writing the qualified this.
	 */
	private Context myApp = this;
    private ExpenseDbAdapter mDbAdapter;

    private EditText mAmount;
    private EditText mDescription;
    private EditText mInterestRate;
    private EditText mNumberOfPayment;
    private EditText mTax;
    private EditText mInitialAmount;
    private TextView mDateDisplay;
    private TextView mCategoryDisplay;
    private TextView mPayee;
    private TextView mPaymentMethod;
    private Spinner mFrequencySpinner;
    private Spinner mCompoundingSpinner;
    private CheckBox mProcessFutureTransactions;
    private TextView mStatus;
    private TextView mTransferPayerButton;

    /**
     * Stored compounding names. save indexes this array with the compounding spinner's position,
     * and the edit preload searches it with indexOf. The spinner shows labels from
     * R.string.compounding_list instead, so that list must keep the same order and length or the
     * saved name won't match the shown one.
     */
    public static String[] mCompoundingMethods= {"Daily", "Weekly", "Monthly", "Quarterly", "Semiannually", "Annually", "No Compound"};


	private Button btSave;

	private String account = "Personal Expense";
	
	private Spinner mReminderDateSpinner;
	private Spinner mReminderTimeSpinner;
	/**
	 * Reminder-day labels; onCreate replaces them with R.string.reminder_list. Only the selected
	 * position is saved, as the first number of remindTime.
	 */
	private String[] mReminderDate = {"Never", "On due date", "1 Day before due", "2 Days before due", "3 Days before due", "4 Days before due", "5 Days before due",
			"6 Days before due", "7 Days before due"};
	/**
	 * Twenty-four hour labels whose position is saved as the second number of remindTime; position
	 * 8 therefore means "8:00".
	 */
	private String[] mReminderTime = {"0:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00",
			"9:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00",
			"20:00", "21:00", "22:00", "23:00"};
	
	/**
	 * Count of payments already recorded, loaded from the row when editing; save resets it to "0"
	 * because the whole schedule is rebuilt.
	 */
	String paidCycle = "0";
	/**
	 * Next payment time in milliseconds. It is loaded on edit, handed to setRepeatingContentValues
	 * in save, and then overwritten in saveRepeatingTransaction as each cycle is recorded.
	 */
	long nextPaymentDateLong = 0;
	
	/**
	 * Payee or destination-account text, stored in the property column of the repeating row.
	 */
	String property="";
	/**
	 * _id of the expense_repeating row. It comes from the "rowId" extra (0 when absent), is
	 * replaced by the new id after an insert in save, and is used by both delete paths and the
	 * schedule updates.
	 */
	long rowId = 0;
	
	/**
	 * Holds "YES" or "NO" from the future-transactions checkbox, or "Reminder:" plus the current
	 * time in ms when the intent flags a reminder for a new record.
	 */
	String property2 = "NO";

	/**
	 * Builds the whole form and attaches every listener before the Edit/Copy preload at the end,
	 * so the preload's setText calls reach views that already exist and fire the category icon
	 * watcher. Listeners that read fields assigned further down, such as mTax, only run after
	 * onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.fixed_deposit_add);
		ExpenseUtil2.setupInsets(this);
		setTitle(R.string.fixed_deposit);
		
        // Keeps the soft keyboard closed when the screen opens; most fields are filled from
        // pickers.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mDbAdapter = new ExpenseDbAdapter(FixedDepositAddEdit.this);
		
		/* for i18n */
		mReminderDate = getResources().getString(R.string.reminder_list).split(",");
		
		final Intent intent = getIntent();
		// The row id travels as a string extra and is parsed as an Integer; without the extra
		// rowId stays 0, which the Edit/Copy query then uses.
		String rowIdStr = intent.getStringExtra("rowId");
        if (rowIdStr != null) {
        	rowId = new Integer(rowIdStr).intValue();
        }
        
		// The account extra is the deposit's own account and the preset "from" account of a
		// transfer; it defaults to "Personal Expense" when missing or empty.
		account = getIntent().getStringExtra("account");
		if (account == null || "".equals(account)) {
			account = "Personal Expense";
		}
		
		ImageButton editAmount = (ImageButton) findViewById(R.id.editAmount);
		editAmount.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Opens the calculator seeded with the current text under "amount"; the result
				// comes back with key "amount" under ACTIVITY_AMOUNT.
				Intent i = new Intent(myApp, CalculatorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", mAmount.getText().toString());
				i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_AMOUNT);		        
				}
		});	

        ExpenseUtil2.iconStyle(myApp, editAmount, Constants.colors[1]);
		
		// Initial Amount
		ImageButton editInitialAmount = (ImageButton) findViewById(R.id.editInitialAmount);
		editInitialAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same calculator round trip for the initial amount, returned under
				// ACTIVITY_INITIAL_AMOUNT into mInitialAmount.
				Intent i = new Intent(myApp, CalculatorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", mInitialAmount.getText().toString());
				i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_INITIAL_AMOUNT);
			}
		});

		
        ExpenseUtil2.iconStyle(myApp, editInitialAmount, Constants.colors[1]);
        
        mInterestRate = (EditText) findViewById(R.id.interestRate);

        // Compounding Spinner
        String[] compoundingMethodList = getResources().getString(R.string.compounding_list).split(",");
        ArrayAdapter<String> compoundingAdapter =
                new ArrayAdapter<String>(this, R.layout.simple_spinner_item, compoundingMethodList);
        compoundingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCompoundingSpinner = (Spinner) findViewById(R.id.compoundingSpinner);
        mCompoundingSpinner.setAdapter(compoundingAdapter);
        // Default compounding position 2, which in mCompoundingMethods is "Monthly".
        mCompoundingSpinner.setSelection(2);
        
		ImageButton editTax = (ImageButton) findViewById(R.id.editTax);
		editTax.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calculator round trip for the tax field, answered under ACTIVITY_TAX.
				Intent i = new Intent(myApp, CalculatorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", mTax.getText().toString());
				i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_TAX);
			}
		});
        mTax = (EditText) findViewById(R.id.expenseTaxRepeat);

        RelativeLayout taxRelativeLayout = (RelativeLayout) findViewById(R.id.expenseTaxLayout);
		String category = getIntent().getStringExtra("category");

        // The tax row is hidden when the caller opens the screen for an account transfer; the
        // check ignores case.
        if ("Account Transfer".equalsIgnoreCase(category)) {
        	taxRelativeLayout.setVisibility(View.GONE);
        } else {
        	taxRelativeLayout.setVisibility(View.VISIBLE);
        }
        
        ExpenseUtil2.iconStyle(myApp, editTax, Constants.colors[6]);

        mDateDisplay = (TextView) findViewById(R.id.datePickerRepeat);
        ImageButton datePickerButton = (ImageButton) findViewById(R.id.datePickerButton);

        ExpenseUtil2.iconStyle(myApp, datePickerButton, Constants.colors[8]);
        
        // The display date uses ExpenseManager.dateFormat with Locale.US, and every parse in this
        // class uses the same pair, so the shown text must stay in that format for the conversions
        // to long to work.
        String dateFormat = ExpenseManager.dateFormat;
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
        Date today = new Date();
        
        mDateDisplay.setText(df.format(today));
        datePickerButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// The picker opens on the shown date; if the text is empty or won't parse, the
            	// Calendar stays at the current time.
            	Calendar c = Calendar.getInstance();
            	try {
    				SimpleDateFormat format = new  SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
        			if (!"".equals(mDateDisplay.getText().toString())) {
        				Date date = format.parse(mDateDisplay.getText().toString());
        				c.setTime(date);
        			}
        		} catch (Exception e) {
					e.printStackTrace();
				}                            
            	
              DatePickerDialog dialog =
                new DatePickerDialog( myApp, new DatePickerDialog.OnDateSetListener(){  
                        public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                        	// DatePicker months are zero-based, so month+1 is used and both parts
                        	// are zero-padded: month index 2 and day 5 become "03" and "05". The
                        	// resulting yyyy-MM-dd text is then converted to the display format.
                        	String tmonth = "" +(month+1);
                        	if ((month+1) < 10) {
                        		tmonth = "0" + (month+1);
                        	}
                            String tday = dayOfMonth+"";
                            if (dayOfMonth < 10) {
                        		tday = "0" + dayOfMonth;
                        	}
                            mDateDisplay.setText(Util.convertDateFormat(year + "-"+  tmonth +"-"+ tday, "yyyy-MM-dd", ExpenseManager.dateFormat));
                        }    
                    },c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
              dialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
              dialog.show();
            }
        });

        mCategoryDisplay = (TextView) findViewById(R.id.categoryRepeat);
		String category1 = getIntent().getStringExtra("category");

        // A category extra starting with "Income" is shown in green; otherwise the text is left
        // empty and coloured red until the user picks one.
        if (category1 != null && category1.startsWith("Income")) {
        	mCategoryDisplay.setText(category1);
        	mCategoryDisplay.setTextColor(Constants.GREEN);
        } else {
        	mCategoryDisplay.setTextColor(Constants.RED);
        }

        final ImageButton editCategory = (ImageButton) findViewById(R.id.editCategory);
        editCategory.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Chooses the income or the expense category list from the current category text's
            	// "Income" prefix; both answer under ACTIVITY_CATEGORY.
            	String incomeTitle = mCategoryDisplay.getText().toString();
            	if (incomeTitle != null && incomeTitle.startsWith("Income")) {
            		Intent i = new Intent(myApp, ExpenseIncomeCategoryList.class);
            		startActivityForResult(i, ACTIVITY_CATEGORY);
            	} else {
            		Intent i = new Intent(myApp, ExpenseCategoryExpandableList.class);
            		startActivityForResult(i, ACTIVITY_CATEGORY);
            	}
            }
        });

        ExpenseUtil2.iconStyle(myApp, editCategory, Constants.colors[4]);

        // for auto image when category change	
        mCategoryDisplay.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {		    	
		    	// Refreshes the category button's icon on every change, including programmatic
		    	// setText from the preload and the transfer checkbox.
		    	ExpenseGroupAddEdit.setButtonIcon(myApp, mDbAdapter, s.toString(), editCategory, R.drawable.ic_category_24);
		     }
		    	public void  beforeTextChanged(CharSequence s, int start,  int count,  int after) { }
				public void  onTextChanged (CharSequence s, int start,  int before,  int count) { }
		    });
        
        mPayee = (TextView) findViewById(R.id.payeeRepeat);
        ImageButton editPayee = (ImageButton) findViewById(R.id.editPayee);
        editPayee.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	String category = mCategoryDisplay.getText().toString();
            	// For a transfer the destination is an account from ExpenseAccountList, returned
            	// as "account" under ACTIVITY_TRANSFER_PAYEE. Otherwise a payee list filtered by
            	// the shown category is returned as "payee" under ACTIVITY_PAYEE.
            	if (!"Account Transfer".equalsIgnoreCase(category)) {
                    Intent intent = new Intent(myApp, ExpensePayList.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryDisplay", category);
                    intent.putExtras(bundle);
            		startActivityForResult(intent, ACTIVITY_PAYEE);
            	} else {
            		Intent i = new Intent(myApp, ExpenseAccountList.class);
            		startActivityForResult(i, ACTIVITY_TRANSFER_PAYEE);
            	}
            }
        });
        
        ExpenseUtil2.iconStyle(myApp, editPayee, Constants.colors[3]);
        
		TextView payeeLabel = (TextView) findViewById(R.id.payeeLabel);
		String category2 = getIntent().getStringExtra("category");

		// The label reads payer for income categories and payee otherwise; the Edit/Copy preload
		// and the transfer state at the end may relabel it.
		if (category2 != null && category2.startsWith("Income")) {
            payeeLabel.setText(getResources().getString(R.string.payer));
		} else {
            payeeLabel.setText(getResources().getString(R.string.payee));
		}
		
        mPaymentMethod = (TextView) findViewById(R.id.paymentMethodRepeat);
        ImageButton editPaymentMethod = (ImageButton) findViewById(R.id.editPaymentMethod);
        editPaymentMethod.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(myApp, ExpensePaymentMethodList.class);
                startActivityForResult(intent, ACTIVITY_PAYMENT_METHOD);
            }
        });
        
        ExpenseUtil2.iconStyle(myApp, editPaymentMethod, Constants.colors[2]);
        

        String[] frequencyList = getResources().getString(R.string.frequency_list).split(",");
        // The localized frequency labels are used only if they line up one-to-one with
        // ExpenseConstants.mFrequency; otherwise the built-in labels are used, so positions always
        // match ExpenseConstants.mFrequencyValue.
        if (frequencyList == null || frequencyList.length !=
				ExpenseConstants.mFrequency.length)
        {
        	frequencyList = ExpenseConstants.mFrequency;
        }
        // Leave out the last two frequencies
		String[] selectedFrequencyList = Arrays.copyOf(frequencyList, frequencyList.length - 2);

        ArrayAdapter<String> frequencyAdapter =
          new ArrayAdapter<String>(this, R.layout.simple_spinner_item, selectedFrequencyList);
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFrequencySpinner = (Spinner) findViewById(R.id.frequencySpinnerRepeat); // frequency
        mFrequencySpinner.setAdapter(frequencyAdapter);
        // Default frequency position 5 of that shortened list.
        mFrequencySpinner.setSelection(5);

        mAmount = (EditText) findViewById(R.id.expenseAmountRepeat);
      
        // Both amount fields share the Util.tw watcher; save and saveRepeatingTransaction strip
        // commas before using the text.
        mAmount.addTextChangedListener(Util.tw);
        
        mInitialAmount = (EditText) findViewById(R.id.initialAmount);
        mInitialAmount.addTextChangedListener(Util.tw);        
        
        mDescription = (EditText) findViewById(R.id.expenseDescriptionRepeat);

        mNumberOfPayment = (EditText) findViewById(R.id.numberOfPayment);
        ImageButton numberOfPaymentNote = (ImageButton) findViewById(R.id.NumberOfPaymentNote);
        numberOfPaymentNote.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Info button that only shows the number-of-payments rule message; nothing is
                // changed.
                Util.createFileOpenDialog(myApp, null,
                        getResources().getString(R.string.number_of_payment), android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.alert_max_number_payment_msg),
                        getResources().getString(R.string.ok), null, null, null).show();
            }
        });

        ExpenseUtil2.iconStyle(myApp, numberOfPaymentNote, Constants.colors[12]);
                        
        mProcessFutureTransactions = (CheckBox) findViewById(R.id.processFutureTransaction);
        ImageButton futureTransactionNote1 = (ImageButton) findViewById(R.id.futureTransactionNote);
        futureTransactionNote1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Util.createFileOpenDialog(myApp, null,
                        getResources().getString(R.string.report_future_transactions),
                        android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.report_future_transactions_msg),
                        getResources().getString(R.string.ok), null, null, null).show();
            }
        });

        ExpenseUtil2.iconStyle(myApp, futureTransactionNote1, Constants.colors[12]);


        mStatus = (TextView) findViewById(R.id.statusRepeat);
        ImageButton editStatus = (ImageButton) findViewById(R.id.editStatus);
        editStatus.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The status list comes from SortableItemList, seeded from R.string.status_list,
                // with the saved list under "TRANSACTION_STATUS_KEY"; the choice returns as
                // "status".
                Intent intent = new Intent(myApp, SortableItemList.class);
                Bundle bundle = new Bundle();
                bundle.putInt("default_string_resource", R.string.status_list);
                bundle.putString("saved_string_key", "TRANSACTION_STATUS_KEY");
                bundle.putString("selected_item_key", "status");
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_STATUS);
            }
        });

        ExpenseUtil2.iconStyle(myApp, editStatus, Constants.colors[0]);
		
		RelativeLayout transferPayerLayout = (RelativeLayout) findViewById(R.id.transferPayerLayout);
        mTransferPayerButton = (TextView) findViewById(R.id.transferPayerRepeat);

		String from = getIntent().getStringExtra("category");

		// The transfer "from" row is shown only for an exact "Account Transfer" extra, which also
		// locks the category. In both branches the "from" text starts as the deposit's account.
		if (from != null && "Account Transfer".equals(from)) {
			transferPayerLayout.setVisibility(View.VISIBLE);
			mCategoryDisplay.setText("Account Transfer");
			mCategoryDisplay.setEnabled(false);
			editCategory.setEnabled(false);
			mTransferPayerButton.setText(account);
		} else {
			transferPayerLayout.setVisibility(View.GONE);
			mCategoryDisplay.setEnabled(true);
			editCategory.setEnabled(true);
			mTransferPayerButton.setText(account);
		}

        ImageButton editTransferPayer = (ImageButton) findViewById(R.id.editTransferPayer);
        editTransferPayer.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Changing the "from" account returns its name as "account" under
                // ACTIVITY_TRANSFER_PAYER.
                Intent i = new Intent(myApp, ExpenseAccountList.class);
                startActivityForResult(i, ACTIVITY_TRANSFER_PAYER);
            }
        });

        ExpenseUtil2.iconStyle(myApp, editTransferPayer, Constants.colors[5]);

        final TextView fromAccount = (TextView) findViewById(R.id.fromAccount);
        final CheckBox cbTransfer = (CheckBox) findViewById(R.id.cbTransfer);
        final TextView payeeLabel1 = payeeLabel;
        // The checkbox toggles the form between a transfer, which locks the category and relabels
        // the fields to from/to accounts, and plain income. Unchecking sets the category to
        // "Income" rather than restoring the earlier choice.
        cbTransfer.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (cbTransfer.isChecked()) {
                    mCategoryDisplay.setText("Account Transfer");
                    editCategory.setEnabled(false);
                    payeeLabel1.setText(R.string.to_acct);
                    mCategoryDisplay.setTextColor(Constants.RED);
                    fromAccount.setText(R.string.from_acct);
                    mTransferPayerButton.setText(account);
                } else {
                    mCategoryDisplay.setText("Income");
                    editCategory.setEnabled(true);
                    mCategoryDisplay.setTextColor(Constants.GREEN);
                    payeeLabel1.setText(R.string.payer);
                    fromAccount.setText(R.string.account);
                    mTransferPayerButton.setText(account);
                }

            }
        });

        mReminderDateSpinner = (Spinner) findViewById(R.id.reminderDateSpinner);
        ArrayAdapter<String> dateAdapter =
                new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mReminderDate);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mReminderDateSpinner.setAdapter(dateAdapter);
        // Both reminder spinners start at position 0; the preload may later set them from the
        // stored remindTime.
        mReminderDateSpinner.setSelection(0);

        mReminderTimeSpinner = (Spinner) findViewById(R.id.reminderTimeSpinner);
        ArrayAdapter<String> timeAdapter =
                new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mReminderTime);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mReminderTimeSpinner.setAdapter(timeAdapter);
        mReminderTimeSpinner.setSelection(0);
		
		// "Edit" updates the existing row, "Copy" preloads a row but saves a new one, and any
		// other value, null included, creates a new deposit.
		final String fromWhere = intent.getStringExtra("fromWhere");

        btSave = (Button) findViewById(R.id.expenseSave);
		Util.setButtonStyle(FixedDepositAddEdit.this, btSave, -1);

        // Runs the checks in order and stops at the first failing one with an alert: amounts,
        // number of payments, the twice-monthly start day, an apostrophe in the description, a
        // duplicate description, a missing transfer destination, then a blank description.
        btSave.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

				// The deposit is refused only when both the initial amount and the periodic amount
				// are empty; one of them is enough.
				if ("".equals(mInitialAmount.getText().toString()) &&
						"".equals(mAmount.getText().toString())) {
                    Util.createFileOpenDialog(myApp, null,
                            getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
                            getResources().getString(R.string.alert_valid_number_msg),
                            getResources().getString(R.string.ok), null, null, null).show();

                    return;
				}

            	// number of payments must be between 1 and 1000
            	try {
           			// Empty or non-integer text throws and reaches the catch, which shows the same
           			// alert as a count above 1000 or exactly 0.
           			int nop = new Integer(mNumberOfPayment.getText().toString());
           			if (nop > 1000 || nop == 0) {
                        Util.createFileOpenDialog(myApp, null,
                                getResources().getString(R.string.alert),
                                android.R.drawable.ic_dialog_alert,
                                getResources().getString(R.string.alert_max_number_payment_msg),
                                getResources().getString(R.string.ok), null, null, null).show();

           				return;
           			}
				} catch (Exception e) {
                    Util.createFileOpenDialog(myApp, null,
                            getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
                            getResources().getString(R.string.alert_max_number_payment_msg),
                            getResources().getString(R.string.ok), null, null, null).show();

           			return;
				}
            	
            	// extra verify for INTERVAL TWICE_ONE_MONTH_SELECTED_DAY
            	long dateLong = ExpenseUtil.covertDateStrTolong(mDateDisplay.getText().toString(), ExpenseManager.dateFormat, Locale.US);
            	
            	Date date = new Date(dateLong);
            	
            	// Frequency item id 3 is the twice-a-month interval named in the comment above, so
            	// the first payment must fall on day 1 or day 15.
            	if (mFrequencySpinner.getSelectedItemId() == 3L) {
            		if (date.getDate() != 1 && date.getDate() != 15) {
                        Util.createFileOpenDialog(myApp, null,
                                getResources().getString(R.string.alert),
                                android.R.drawable.ic_dialog_alert,
                                getResources().getString(R.string.alert_first_pay_on_msg),
                                getResources().getString(R.string.ok), null, null, null).show();

                        return;
            		}
            	}
            	// end of extra verification for INTERVAL TWICE_ONE_MONTH_SELECTED_DAY
            	               	
                final String desc = mDescription.getText().toString().trim();
                
                // check SQL Injection Attack                
                if (desc != null && desc.indexOf("'")!=-1) {
                    // Any apostrophe in the description stops the save with an alert.
                    Util.createFileOpenDialog(myApp, null,
                            getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
                            getResources().getString(R.string.alert_add_msg),
                            getResources().getString(R.string.ok), null, null, null).show();

                    return;
                }
                
        		// Looks for existing deposits with the same description in this account; for
        		// transfers the account clause is dropped, so every account is searched.
        		String where = "description=" + DatabaseUtils.sqlEscapeString(desc) + " and account=" + DatabaseUtils.sqlEscapeString(account);
        		String category = mCategoryDisplay.getText().toString();
        		if ("Account Transfer".equalsIgnoreCase(category)) {
        			where = "description=" + DatabaseUtils.sqlEscapeString(desc);
        		}
        		
                if (!mDbAdapter.isDbOpen()) {
                	mDbAdapter.open();
                }
        		List <Map<String, String>> repeatingList = new ArrayList<Map<String, String>>();
        		ExpenseUtil.retrieveRepeatingExpense(myApp, mDbAdapter, where, null, repeatingList);
        		
        		// For a new deposit or a copy, a clash appends the current time to the
        		// description. Report rows are matched by prefix plus description, so this keeps
        		// the new schedule apart from the old one. save reads the new text from the
        		// widget, not from desc.
        		if (repeatingList.size() > 0 && !"Edit".equalsIgnoreCase(fromWhere)) {
                    String newDesc = desc + " " + Util.getCurrentTime(ExpenseManager.dateFormat + " HH:mm:ss");
        			mDescription.setText(newDesc);
        		}
        		
        		String categoryDisplay = mCategoryDisplay.getText().toString();
        		// A transfer needs a destination account in mPayee before it can be saved.
        		if ("Account Transfer".equalsIgnoreCase(categoryDisplay)) {
        			String payee = mPayee.getText().toString();
        			
        			if (payee == null || "".equals(payee)) {
                        Util.createFileOpenDialog(myApp, null,
                                myApp.getResources().getString(R.string.alert),
                                android.R.drawable.ic_dialog_alert,
                                myApp.getResources().getString(R.string.alert_to_acct_msg),
                                myApp.getResources().getString(R.string.ok), null, null, null).show();

                        return;
        			}
        		}
        		
        		
                final String amount = mAmount.getText().toString().trim();
                if (amount != null) {
                	amount.replaceAll(",", "");
                }
                
				// Util.strUtil is applied before the emptiness test; the description was already
				// trimmed above.
				if ("".equals(Util.strUtil(desc))) {
                    String str_field = getResources().getString(R.string.alert_desc_missing_msg);
                    Util.createFileOpenDialog(myApp, null,
                            getResources().getString(R.string.alert),
                            android.R.drawable.ic_dialog_alert,
                            str_field,
                            getResources().getString(R.string.ok), null, null, null).show();

					return;
				}

				String category1 = mCategoryDisplay.getText().toString();
				// Transfers go through transferRate, which may ask for an exchange rate before
				// calling save; every other category calls save directly.
				if ("Account Transfer".equalsIgnoreCase(category1)) {
					transferRate(fromWhere);
				} else {
					save(fromWhere);
				}
            }

        });

        // cancel and return
        Button cancel = (Button) findViewById(R.id.expenseBack);
		Util.setButtonStyle(FixedDepositAddEdit.this, cancel, -1);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                
                // Cancel returns RESULT_CANCELED without touching the database.
                setResult(RESULT_CANCELED);
                finish();
            }

        });

        // Delete
        Button deleteButton = (Button) findViewById(R.id.expenseDelete);
		Util.setButtonStyle(FixedDepositAddEdit.this, deleteButton, R.drawable.button_red_selector);
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Stop: removes the repeating row and the report rows dated from now on, then
				// renames the past rows so the deposit's history stays but is marked stopped.
				final DialogInterface.OnClickListener stopClickListen = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						if (!mDbAdapter.isDbOpen()) {
							mDbAdapter.open();
						}

						// Whether the deletion succeeded only decides the ending; the report
						// cleanup below runs either way.
						boolean flag = mDbAdapter
								.delete("expense_repeating", rowId);

						/* delete future record */

						String strWhere = "";
						String descStr = mDescription.getText().toString();

						// Matches every report row the schedule can create: the Interest,
						// Repeating and Transfer prefixes with this description, each escaped with
						// sqlEscapeString.
						strWhere = "(description=" + DatabaseUtils.sqlEscapeString("Interest:" + descStr) + " or "
								+ "description=" + DatabaseUtils.sqlEscapeString("Repeating:" + descStr) + " or "
								+ "description=" + DatabaseUtils.sqlEscapeString("Transfer:" + descStr) + ")";

						Date now = new Date();
						// Keeps only rows dated at or after the current time in ms, so past
						// payments and interest survive the stop.
						strWhere += " and expensed>=" + now.getTime();
						String sql = "DELETE from expense_report where "+ strWhere;
						mDbAdapter.execSQL(sql);

						// Picks the prefix the schedule used: transfers were written with
						// "Transfer:" and all other categories with "Repeating:".
						String categoryRepeating = mCategoryDisplay.getText().toString();
						if ("Account Transfer".equals(categoryRepeating)) {
							categoryRepeating = "Transfer:";
						} else {
							categoryRepeating = "Repeating:";
						}

						/* mark the remaining records as stopped */
						strWhere = "description=" + DatabaseUtils.sqlEscapeString(categoryRepeating + mDescription.getText().toString());
						// A remaining row "Repeating:Bond" becomes "Repeating:Bond - Stopped", so
						// later lookups by the plain prefixed description, such as the delete
						// path, no longer find it.
						String newRecord = categoryRepeating + mDescription.getText().toString() + " - Stopped";
						mDbAdapter.update("expense_report", strWhere, "description", newRecord);

						/* mark the remaining interest records as stopped */
						strWhere = "description=" + DatabaseUtils.sqlEscapeString("Interest:" + mDescription.getText().toString());
						// Past interest rows get the same " - Stopped" suffix; they always use the
						// "Interest:" prefix whatever the category.
						newRecord = "Interest:" + mDescription.getText().toString() + " - Stopped";
						mDbAdapter.update("expense_report", strWhere, "description", newRecord);

						mDbAdapter.close();

						if (flag) {
							// On success the sync flag is raised and RESULT_OK is returned,
							// telling the caller to refresh.
							ExpenseUtil2.updateSyncFlag(myApp, flag);
							setResult(RESULT_OK);
							finish();
						} else {
                            String str_field = getResources().getString(R.string.alert_delete_fail_msg);
                            Util.createFileOpenDialog(myApp, null,
                                    getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
                                    str_field,
                                    getResources().getString(R.string.ok), null, null, null).show();

						}
					}
				};

				// Delete: removes the repeating row and every report row of the schedule, past and
				// future, with no date condition.
				final DialogInterface.OnClickListener deleteClickListen = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						if (!mDbAdapter.isDbOpen()) {
							mDbAdapter.open();
						}

						boolean flag = mDbAdapter
								.delete("expense_repeating", rowId);

						String strWhere = "";

						/* delete record */
						String descStr = mDescription.getText().toString();

						strWhere = "(description=" + DatabaseUtils.sqlEscapeString("Interest:" + descStr) + " or "
								+ "description=" + DatabaseUtils.sqlEscapeString("Repeating:" + descStr) + " or "
								+ "description=" + DatabaseUtils.sqlEscapeString("Transfer:" + descStr) + ")";

						String sql = "DELETE from expense_report where "+ strWhere;
						mDbAdapter.execSQL(sql);
						mDbAdapter.close();

						if (flag) {
							ExpenseUtil2.updateSyncFlag(myApp, flag);
							setResult(RESULT_OK);
							finish();
						} else {
                            String str_field = getResources().getString(R.string.alert_delete_fail_msg);
                            Util.createFileOpenDialog(myApp, null,
                                    getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
                                    str_field,
                                    getResources().getString(R.string.ok), null, null, null).show();
						}
					}
				};
				
				final DialogInterface.OnClickListener cancelClickListen = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};
				
                // Three-way confirmation with delete, stop and cancel; setCancelable(false) means
                // a choice must be made.
                final AlertDialog.Builder dlgOpen = new AlertDialog.Builder(myApp);
                dlgOpen.setTitle(getResources().getString(R.string.delete_confirmation))                
					.setMessage(getResources().getString(R.string.delete_repeating_msg))
					.setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.delete), deleteClickListen)
					.setNeutralButton(getResources().getString(R.string.stop), stopClickListen)
					.setNegativeButton(getResources().getString(R.string.cancel), cancelClickListen);

				dlgOpen.show();
			}
		});
		
		
		// list or edit/copy
		if ("Edit".equalsIgnoreCase(fromWhere) || "Copy".equalsIgnoreCase(fromWhere)) {
			// Loads the stored row by _id and account. If nothing matches, the map stays empty and
			// every field below receives null.
			String where = "_id="+rowId + " and account=" + DatabaseUtils.sqlEscapeString(account);
    		List <Map<String, String>> repeatingList = new ArrayList<Map<String, String>>();
    		ExpenseUtil.retrieveRepeatingExpense(myApp, mDbAdapter, where, null, repeatingList);
    		
    		Map<String, String> map = new HashMap<String, String>();
    		if (repeatingList.size() > 0) {
    			map = repeatingList.get(0);
    		}

			mDateDisplay.setText(map.get("firstExpenseDate"));
			mCategoryDisplay.setText(map.get("category"));
			category = map.get("category");
			mAmount.setText(map.get("amount"));
			mDescription.setText(map.get("description"));
			
        	mPaymentMethod.setText(map.get("paymentMethod"));
        	    			
           // The stored frequency value is mapped back to its position in
           // ExpenseConstants.mFrequencyValue, which matches the spinner because the spinner keeps
           // that order.
           int intervalIndex = Util.getPosition(ExpenseConstants.mFrequencyValue, map.get("frequencyValue"));
            mFrequencySpinner.setSelection(intervalIndex);
            mNumberOfPayment.setText(map.get("numberOfPayment"));
            paidCycle = map.get("paidCycle");
            
            property = map.get("property");
    		mPayee.setText(property);
    		
    		nextPaymentDateLong = ExpenseUtil.strToLong(map.get("nextPaymentDateLong"));
    		
    		mProcessFutureTransactions.setChecked("YES".equalsIgnoreCase(map.get("property2")));
    		// Util.strUtil turns a missing property2 into text, so the flag is kept when the
    		// screen is re-saved from a reminder.
    		property2 = Util.strUtil(map.get("property2"));
    		
            /* For compatibility
             * See format of property3 field at {@link FixedDepositAddEdit::save }
             */
            String property3 = map.get("property3");

            // property3 is written by save as "fixedDeposit,rate,compounding,initial". For
            // "fixedDeposit,5,Quarterly,1000" the rate is 5, compounding is "Quarterly" at
            // position 3 of mCompoundingMethods, and the initial amount is 1000. Shorter strings
            // fill only the fields they contain.
            if (property3 != null) {
                String[] properties = property3.split(",");
                if (properties.length > 1) {
                    mInterestRate.setText(properties[1]); // Interest Rate

                    if (properties.length > 2) {
                        List lCompounding = Arrays.asList(FixedDepositAddEdit.mCompoundingMethods);
                        // A compounding name missing from mCompoundingMethods falls back to
                        // position 1, which is "Weekly".
                        int compoundingPosition = (lCompounding.indexOf(properties[2]) != -1) ? lCompounding.indexOf(properties[2]) : 1;
                        mCompoundingSpinner.setSelection(compoundingPosition);

                        if (properties.length > 3) {
                            mInitialAmount.setText(properties[3]); // Initial amount
                        }
                    }
                }
            }


			mStatus.setText(map.get("status"));
			
			try {
				// remindTime holds two spinner positions, such as "3,8" for the fourth
				// reminder-day entry at "8:00". A missing or malformed value throws and leaves
				// both spinners at 0.
				String reminderTime = map.get("remindTime");
				String[] timeArray = reminderTime.split(",");
				mReminderDateSpinner.setSelection(new Integer(timeArray[0]));
				mReminderTimeSpinner.setSelection(new Integer(timeArray[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The delete button shows only when editing; a copy has no row of its own yet.
			if ("Edit".equalsIgnoreCase(fromWhere)) {
				deleteButton.setVisibility(View.VISIBLE);
			}
			
			int cycle = 0;
			try {
				// A missing or non-numeric paidCycle leaves the cycle count at 0.
				cycle = new Integer(paidCycle);
			} catch (Exception e) {
			}
			
			// Once payments are recorded, the description is locked on edit, because the report
			// rows are linked to the deposit only by that description.
			if (cycle > 0 && "Edit".equalsIgnoreCase(fromWhere)) {
				mDescription.setEnabled(false);
			}
			
			if (category != null && category.startsWith("Income")) {
				payeeLabel.setText(getResources().getText(R.string.payer));
			} else {
                payeeLabel.setText(getResources().getText(R.string.payee));
			}
			
		}


		// The final transfer state depends on the category: the one from the intent, or the one
		// from the loaded row when editing or copying. It relabels the destination field and sets
		// the checkbox.
		if ("Account Transfer".equalsIgnoreCase(category) ) {
			mTransferPayerButton.setText(account);
			payeeLabel.setText(R.string.to_acct);
            cbTransfer.setChecked(true);
		} else {
            cbTransfer.setChecked(false);
		}


	}

	
	// save the fixed deposit and record its payment schedule
	private void save(final String fromWhere) {
		 // The saving dialog is shown and dismissed in this same call on the UI thread. Both the
		 // button and the exchange-rate dialog reach this method.
		 LayoutInflater layoutInflater
		   = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View popupView = layoutInflater.inflate(R.layout.loading, null); 
		 AlertDialog.Builder popupBuilder = new AlertDialog.Builder(myApp); 
		 popupBuilder.setView(popupView);
		 final AlertDialog progress = popupBuilder.create();
		 progress.show();

		boolean flag = false;

        if (!mDbAdapter.isDbOpen()) {
        	mDbAdapter.open();
        }

		try {
	        /** Fetch the values from the input widgets */
	        final String desc = mDescription.getText().toString().trim();
	        // Thousands separators are removed before storing, so "1,000.50" is saved as
	        // "1000.50".
	        final String initialAmount = mInitialAmount.getText().toString().trim().replaceAll(",", "");
	        final String amount = mAmount.getText().toString().trim().replaceAll(",", "");
	        String category1 = mCategoryDisplay.getText().toString();
	        // A category like "Food:Lunch" is split into category "Food" and subcategory "Lunch";
	        // text without a colon gives an empty subcategory.
	        String[] from = category1.split(":");
	        
	        String category = from[0];
	        String subCategory = from.length > 1 ? from[1] : "";
			
			String paymentMethod = mPaymentMethod.getText().toString();

			int selectedItemId = (int) mFrequencySpinner.getSelectedItemId();
			String frequencyValue = ExpenseConstants.mFrequencyValue[selectedItemId]; // numeric value

			// Holds the number-of-payments text; it goes to setRepeatingContentValues in the
			// frequency parameter and to InterestTable as the payment count.
			String frequency = mNumberOfPayment.getText().toString();
			
			// reminder day position, reminder hour position
			String remindTime = mReminderDateSpinner.getSelectedItemId() + "," + mReminderTimeSpinner.getSelectedItemId();
			
			String status = mStatus.getText().toString();

            // When the intent is not a reminder, the checkbox decides property2; a reminder launch
            // keeps the loaded value.
            if (!"YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))) {

                if (mProcessFutureTransactions.isChecked()) {
                    property2 = "YES";
                } else {
                    property2 = "NO";
                }
            }


			String date = mDateDisplay.getText().toString();
			
			// The deposit's account is taken from the "from" field, so choosing another account
			// there moves the deposit and goes out in the result bundle.
			account = mTransferPayerButton.getText().toString(); 
			
			long dateLong = ExpenseUtil.covertDateStrTolong(date, ExpenseManager.dateFormat, Locale.US);
			long createdDateLong =  new Date().getTime();
			
			property = mPayee.getText().toString();
			
			/* check external input */
			if (!"Edit".equalsIgnoreCase(fromWhere) && "YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))) {
				// A new record opened from a reminder gets "Reminder:" plus the current time in ms
				// as property2, replacing the checkbox value.
				property2 = "Reminder:" + new Date().getTime();
			}

            // property3: fixedDeposit,interest rate,compounding method,initial amount
            String compoundingMethod = mCompoundingMethods[mCompoundingSpinner.getSelectedItemPosition()];
            // Built in the order the preload parses it, with the first field fixed to
            // "fixedDeposit"; commas inside the rate text would shift the later fields.
            String property3 = "fixedDeposit," + mInterestRate.getText().toString() + "," + compoundingMethod + "," + initialAmount;

			paidCycle = "0";
			ContentValues values = mDbAdapter.setRepeatingContentValues(account, desc, amount, frequency, category, subCategory, paymentMethod, frequencyValue, remindTime,
					paidCycle, nextPaymentDateLong, dateLong, createdDateLong, property, status, property2, property3);


	        // A new deposit or copy is inserted, and the returned id replaces rowId so the
	        // schedule updates target it; -1 means the insert failed.
	        if (!"Edit".equalsIgnoreCase(fromWhere)) {	        	
	        		rowId = mDbAdapter.insert("expense_repeating", values);	        	
		        	if (rowId == -1) {
		        		flag = false;
		        	} else {
		        		flag = true;
		        	}

	        } else {
				/* delete the report records from the first payment date on; they are recreated below */
				String strWhere = "";

				// Editing removes report rows dated from the first payment date on, across all
				// three prefixes. The schedule below recreates them, so no payment appears twice.
				strWhere = "(description=" + DatabaseUtils.sqlEscapeString("Interest:" + desc) + " or "
						+ "description=" + DatabaseUtils.sqlEscapeString("Repeating:" + desc) + " or "
						+ "description=" + DatabaseUtils.sqlEscapeString("Transfer:" + desc) + ")";
				
				strWhere += " and expensed>=" + dateLong;
				String sql = "DELETE from expense_report where "+ strWhere;
				mDbAdapter.execSQL(sql);
								
	        	// The edited values overwrite the existing repeating row; the flag is the result
	        	// of this update.
	        	flag = mDbAdapter.update("expense_repeating", rowId, values);
	        }
	        
	        /* add to expense list */
	        if (flag) {

                // InterestTable builds the schedule from the initial amount, periodic amount,
                // rate, payment count, compounding name, frequency value and first date. The rows
                // it returns carry the "no", "amount" and "monthly interest" entries read in
                // saveRepeatingTransaction.
                List<Map<String, String>> initialInterestTable =
	        		InterestTable.getInterestTable(
                            Util.convertStrToDouble(initialAmount), // initial amount
                            Util.convertStrToDouble(amount), // monthly amount
                            Util.convertStrToDouble(mInterestRate.getText().toString()), // interest
                            Util.convertStrToInt(frequency), //number of payment
                            compoundingMethod, // compounding method
                            frequencyValue,
                            date, // first payment date
                            null);

		        // Schedule rows are written only after the repeating row exists, since their
		        // progress updates use its id.
		        saveRepeatingTransaction(initialInterestTable, rowId);

	        }	        
	  
		} catch (Exception e) {
			// Any exception during the save turns into the failure alert below.
			e.printStackTrace();
			flag = false;
		}

        if (flag) {
        	ExpenseUtil2.updateSyncFlag(myApp, flag);
			// The result intent carries the account, the possibly time-suffixed description and
			// the caller's list position.
			Intent result = new Intent(myApp, FixedDeposit.class);
			Bundle bundle = new Bundle();
			bundle.putString("account", account);
			bundle.putString("description", mDescription.getText().toString().trim());
			bundle.putInt("position", getIntent().getIntExtra("position", 0));
			result.putExtras(bundle);
			
			setResult(RESULT_OK, result);
			finish();
		} else {
            String str_field = getResources().getString(R.string.alert_save_fail_msg);
            Util.createFileOpenDialog(myApp, null,
                    getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
                    str_field,
                    getResources().getString(R.string.ok), null, null, null).show();
		}
        // The adapter is closed whether the save succeeded or not.
        mDbAdapter.close();
        progress.dismiss();
	}

	/** Records each scheduled payment and its interest of a repeating transaction. */
	private void saveRepeatingTransaction(final List<Map<String, String>> paymentSchedule, long repeatId) {
	  	// Inserts the report rows of each schedule entry and, after each entry that wrote a row,
	  	// records progress on the repeating row with id repeatId. It reads the form again instead
	  	// of taking values from save.
	  	try {

            if (!mDbAdapter.isDbOpen()) {
                mDbAdapter.open();
            }

	        /** Fetch the values from the input widgets */
	        final String initialAmount = mInitialAmount.getText().toString().trim().replaceAll(",", "");
	        final String amount = mAmount.getText().toString().trim().replaceAll(",", "");

			// Uses the same frequency value as save, so the advanced dates follow the stored
			// interval.
			int intervalItemId = (int) mFrequencySpinner.getSelectedItemId();
			String intervalValue = ExpenseConstants.mFrequencyValue[intervalItemId]; // numeric value

			String date = mDateDisplay.getText().toString();
			String payment = mPaymentMethod.getText().toString();			
			String status = mStatus.getText().toString();

			long createdDateLong =  new Date().getTime();

			String category =mCategoryDisplay.getText().toString();
	        String[] from = category.split(":");
	        
	        String categoryStr = from[0];
	        String subCategoryStr = from.length > 1 ? from[1] : "";
	        
			/* number of the next payment cycle */
			int checkedCount = 1;

			// checkedCount is the number of the payment cycle about to be recorded; it grows only
			// when an entry actually inserts a row.
			for (int i = 0; i < paymentSchedule.size(); i++) {
				try {
					Map<String, String> track = paymentSchedule.get(i);

                    // "no" holds the entry's date in the display format; entries where it is empty
                    // or missing are skipped entirely.
                    String checkedDateStr = track.get("no");
                    String monthlyInterest = track.get("monthly interest");
                    String value = track.get("amount");

                    long checkedDate = 0;
                    if (checkedDateStr != null && !"".equals(checkedDateStr)) {
	                	checkedDate = ExpenseUtil.covertDateStrTolong(checkedDateStr, ExpenseManager.dateFormat, Locale.US);
	                	// The next payment date is the first date moved forward checkedCount
	                	// intervals; the interest row is timed against it.
	                	String nextPaymentDateStr = ExpenseUtil.calculateNextExpenseDate(date, intervalValue, checkedCount + "");

	                	nextPaymentDateLong = ExpenseUtil.covertDateStrTolong(nextPaymentDateStr, ExpenseManager.dateFormat, Locale.US);
	                	String payee = mPayee.getText().toString();
	                	String description = mDescription.getText().toString().trim();
	                	long rowId = -1;
	                	if (!mDbAdapter.isDbOpen()) {
	                		mDbAdapter.open();
	                	}

						// The test uses the full category text, so only the exact transfer
						// category, ignoring case, takes the double-entry path.
						if ("Account Transfer".equalsIgnoreCase(category)) {
                            String otherCurrencyValue = null;
                            // When the payment method ends with a rate, such as "Cash|USDTWD=31",
                            // the destination amount is the value times the number after "=": 100
                            // becomes 3100 after rounding and comma removal. Otherwise the same
                            // value is used.
                            if (payment != null && !"".equals(payment) && payment.indexOf("=") != -1 && payment.indexOf("|") != -1) {
								// example, 5USDTWD=31
                                otherCurrencyValue = CurrencyConverter.curRound(new Double(value) *
                                        new Double(payment.substring(payment.indexOf("=") + 1)));

                                if (otherCurrencyValue.indexOf(",") != -1) {
                                    otherCurrencyValue = otherCurrencyValue.replaceAll(",", "");
                                }
							} else {
                                otherCurrencyValue = value;
							}

                            /** Insert Double-entry */
                            if (Util.convertStrToDouble(value) != 0) {
								// Two rows per payment: an outgoing row in the source account
								// naming the destination, and an "Income"/"Account Transfer" row
								// in the destination naming the source. Both sit 12 hours
								// (43,200,000 ms) after the entry's date, at midday.
								ContentValues inputValues = mDbAdapter.getContentValues(account, value, categoryStr, subCategoryStr,
										payment, "Transfer:"+description, (i + 1) + "/" + paymentSchedule.size(), payee, status,"","","","","","",
										checkedDate + 1000*60*60*12, createdDateLong);

								rowId = mDbAdapter.insert("expense_report", inputValues);

								ContentValues transferValues = mDbAdapter.getContentValues(payee, otherCurrencyValue, "Income",
                                        "Account Transfer", payment, "Transfer:" + description, (i + 1) + "/" +
                                paymentSchedule.size(), account, status,"","","","","","",
										checkedDate + 1000*60*60*12, createdDateLong);

								mDbAdapter.insert("expense_report", transferValues);
                            } else {
								// A zero payment writes no transfer rows, and rowId -1 means
								// progress isn't recorded unless interest is inserted below.
								rowId = -1;
							}

							// insert for Interest
                            if (Util.convertStrToDouble(monthlyInterest) != 0) {
								// Transfer interest is booked to the destination account, 12 hours
								// before the next payment date, which is midday of the previous
								// day when that date parses to midnight.
								ContentValues inputValues = mDbAdapter.getContentValues(payee, monthlyInterest, "Income",
										"Interest", payment, "Interest:"+description, (i + 1) + "/" + paymentSchedule.size(), account,
												status, "","","","","","", nextPaymentDateLong - 1000*60*60*12, createdDateLong);

								rowId = mDbAdapter.insert("expense_report", inputValues);
							}
						} else {
                            if (Util.convertStrToDouble(value) != 0) { // values != 0
                                // For other categories, one row in the deposit's account per
                                // non-zero payment, also placed at midday of the entry's date.
                                ContentValues inputValues = mDbAdapter.getContentValues(account, value, categoryStr, subCategoryStr,
										payment, "Repeating:" + description, (i + 1) + "/" + paymentSchedule.size(), payee, status,
                                        "", "", "", "", "", "", checkedDate + 1000*60*60*12, createdDateLong);

								rowId = mDbAdapter.insert("expense_report", inputValues);
							} else  {
								rowId = -1;
							}

							// insert for Interest
                            if (Util.convertStrToDouble(monthlyInterest) != 0) {
								// Interest for other categories stays in the deposit's account,
								// with the same 12-hour-early timing as transfers.
								ContentValues inputValues = mDbAdapter.getContentValues(account, monthlyInterest, "Income",
										"Interest", payment, "Interest:" + description, (i + 1) + "/" + paymentSchedule.size(), payee,
										status, "", "", "", "", "",
                                        "", nextPaymentDateLong - 1000*60*60*12, createdDateLong);

								rowId = mDbAdapter.insert("expense_report", inputValues);
							}
						}

	                	// rowId reflects the last insert of this entry. If anything was written,
	                	// paid_cycle is set to the cycle number and next_payment_date to the
	                	// upcoming date. With three entries that all insert, paid_cycle ends at 3.
	                	if (rowId != -1) {                				
	            			String sql = "UPDATE expense_repeating SET " + "paid_cycle"	+ "=" +
                                    checkedCount 	+ "," +
	        						"next_payment_date"+"="+nextPaymentDateLong + 
	        						" WHERE "+"_id"+"="+repeatId;
	            			mDbAdapter.execSQL(sql);

                            ExpenseUtil.covertDateStrTolong(ExpenseUtil.calculateNextExpenseDate(date, intervalValue, checkedCount + ""), ExpenseManager.dateFormat, Locale.US);
                            checkedCount++;
	        				// After the count advances, nextPaymentDateLong moves one interval
	        				// ahead; the next entry overwrites it again.
	        				nextPaymentDateLong = ExpenseUtil.covertDateStrTolong(ExpenseUtil.calculateNextExpenseDate(date, intervalValue, checkedCount + ""), ExpenseManager.dateFormat, Locale.US);

	        				ExpenseUtil2.updateSyncFlag(myApp, true);
						}
					}

                } catch (Exception e) {
					e.printStackTrace();
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	  	mDbAdapter.close();
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter if a path left it open when the screen goes away.
		if (mDbAdapter != null && mDbAdapter.isDbOpen()) {
			mDbAdapter.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds a single save action shown in the action bar when there is room.
		menu.add(0, SAVE_ID, 0, R.string.save)
				.setIcon(R.drawable.ic_action_accept)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case SAVE_ID:
			// The menu save clicks the button, so it passes through the same checks.
			btSave.performClick();
			return true;
		case EXPENSE_HOME_MENU_ID:
			// Opens ExpenseManager for the current account.
			Intent intent = new Intent(this, ExpenseManager.class);
    		Bundle bundle = new Bundle();
    		bundle.putString("account", account);
    		intent.putExtras(bundle);
			startActivity(intent);
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		String category = "";
		String status = "";
		String payee = "";
		String paymentMethod = "";
		String amount = "";
        String accountToBeChecked = "";
        
        // A null intent or bundle leaves every value as an empty string; a missing key gives null,
        // which setText receives as is.
        if (intent != null) {
	        Bundle bundle = intent.getExtras();
	        
	        if (bundle != null) {
	        	category = bundle.getString("category");
	        	payee = bundle.getString("payee");
	        	paymentMethod = bundle.getString("paymentMethod");
	        	amount = bundle.getString("amount");
	        	status = bundle.getString("status");
                accountToBeChecked = bundle.getString("account");
	        }
        }

		switch (requestCode) {
		case ACTIVITY_CATEGORY:
			if (RESULT_OK == resultCode) {
				mCategoryDisplay.setText(category);
			}
			break;
		case ACTIVITY_PAYMENT_METHOD:
			if (RESULT_OK == resultCode) {
				mPaymentMethod.setText(paymentMethod);
			}
			break;
		case ACTIVITY_PAYEE:
			if (RESULT_OK == resultCode) {
				mPayee.setText(payee);
			}
			break;
		case ACTIVITY_AMOUNT:
			if (RESULT_OK == resultCode) {
				// The calculator may return a negative number; every minus sign is removed, so
				// "-250" becomes "250".
				if (amount != null && amount.trim().startsWith("-")) {
					amount = amount.replace("-", "");
				}				
				mAmount.setText(amount);
			}
			break;
		case ACTIVITY_STATUS:
			if (RESULT_OK == resultCode) {
				mStatus.setText(status);
			}
			break;

        case ACTIVITY_TRANSFER_PAYER:
            if (RESULT_OK == resultCode) {
                // The chosen account becomes the transfer's source; save later adopts it as the
                // deposit's account.
                mTransferPayerButton.setText(accountToBeChecked);
            }
            break;

        case ACTIVITY_TRANSFER_PAYEE:
            if (RESULT_OK == resultCode) {
                // For transfers the chosen destination account goes into the payee field.
                mPayee.setText(accountToBeChecked);

            }
            break;

        case ACTIVITY_TAX:
			if (RESULT_OK == resultCode) {
				if (amount != null && amount.trim().startsWith("-")) {
					amount = amount.replace("-", "");
				}
				mTax.setText(amount);
			}
			break;
		case ACTIVITY_INITIAL_AMOUNT:
			if (RESULT_OK == resultCode) {
				if (amount != null && amount.trim().startsWith("-")) {
					amount = amount.replace("-", "");
				}
				mInitialAmount.setText(amount);
			}
			break;
		}


	}

	
	/**
	 * Currency pair code built in transferRate from two currency names, such as "USDTWD"; the
	 * input view's label and InitTask both read it.
	 */
	private String exchStr;
	
    /**
     * Builds the rate dialog's content: a label with the pair, the rate input, and an explanatory
     * note. It also assigns mTransferExchInput, which InitTask and the OK listener read.
     */
    private LinearLayout getCurrencyExchInputView(String fromWhere) {
        LinearLayout ll = new LinearLayout(this);
        
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(5, 5, 5, 5);
        
        TextView label = new TextView(this);
        StringBuffer symbol = new StringBuffer(exchStr);
        // A six-letter pair gets a slash after the third letter, so "USDTWD" is shown as
        // "USD/TWD"; other lengths are shown unchanged.
        if (symbol.length() == 6) {
        	symbol.insert(3, '/');
        }
        label.setText(getResources().getString(R.string.currency_rate) + ": " + symbol.toString());
        label.setTextSize(16);
        
        mTransferExchInput = new EditText(this);
        mTransferExchInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
                                        | InputType.TYPE_CLASS_PHONE);
        
        // For edit option, fetch last input exch rate
        String exchRate = mPaymentMethod.getText().toString();
        // When editing, the rate already stored after "=" in a payment method like
        // "Cash|USDTWD=31" is reused. Otherwise a background lookup fills the field.
        if ("Edit".equalsIgnoreCase(fromWhere) && exchRate != null &&
        		!"".equals(exchRate) && exchRate.indexOf("=") !=-1 && exchRate.indexOf("|") !=-1) {
        	// example, 5USDTWD=31
           exchRate = exchRate.substring(exchRate.indexOf("=")  + 1);
           mTransferExchInput.setText(exchRate);
		} else {
			new InitTask().execute(this);
		}
        TextView explanation = new TextView(this);
        explanation.setText(R.string.transfer_exch_note);
        
        ll.addView(label, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(mTransferExchInput, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(explanation, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        
        return ll;
    }
    
    /**
     * Returns the rate from CurrencyUtil, or an empty string when the lookup throws, which leaves
     * the field blank for the user.
     */
    private String getExchRate(String exchStr) {
		String exchRateStr = "";
		try {
			exchRateStr =  CurrencyUtil.getExchRate(exchStr);

        } catch (Exception e) {
			e.printStackTrace();
		}
		return exchRateStr;
    }
    
    private EditText mTransferExchInput;

    private void transferRate(final String fromWhere) {

    	String payee = mPayee.getText().toString();
    	String account = mTransferPayerButton.getText().toString();
    	
        // Each account's currency index is read under "<account>_CURRENCY", -1 when none is set. A
        // rate is asked for only when both accounts have one and they differ.
        int from = ExpenseUtil2.getValue(myApp, mDbAdapter, account + "_CURRENCY", -1);
        int to = ExpenseUtil2.getValue(myApp, mDbAdapter, payee + "_CURRENCY", -1);
        
    	if (from != -1 && to != -1 && from != to) {
    		String fromStr = Constants.currencyNames[from];
    		String toStr = Constants.currencyNames[to];

    		// Takes the part after the first colon of each currency name and joins them, source
    		// first.
    		exchStr = fromStr.split(":")[1] + toStr.split(":")[1];
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    /* validate the entered rate */
                    try {

                        // Only tests that the text parses as a Double; on failure the alert shows
                        // and nothing is saved.
                        new Double(mTransferExchInput.getText().toString());
                    } catch (Exception e) {
                        Util.createFileOpenDialog(myApp, null,
                                getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
                                getResources().getString(R.string.alert_valid_number_msg),
                                getResources().getString(R.string.ok), null, null, null).show();

                        return;
                    }

                    // Puts the pair and rate after a "|" in the payment method, replacing any
                    // earlier suffix. "Visa|EURUSD=1.1" becomes "Visa|USDTWD=31", and an empty
                    // method becomes "|USDTWD=31". saveRepeatingTransaction reads the rate back
                    // from this text.
                    String paymentMethod = mPaymentMethod.getText().toString();
                    if (paymentMethod == null || "".equals(paymentMethod)) {
                        paymentMethod = "|"+ exchStr + "=" + mTransferExchInput.getText().toString();
                    } else {
                        String suffix = "|"+ exchStr + "=" + mTransferExchInput.getText().toString();
                        if (paymentMethod.indexOf("|") != -1) {
                            paymentMethod = paymentMethod.substring(0, paymentMethod.indexOf("|")) + suffix;
                        } else {
                            paymentMethod = paymentMethod + suffix;
                        }

                    }

                    mPaymentMethod.setText(paymentMethod);
                    save(fromWhere);
                }

		    };
        	
			// The dialog's OK saves through the listener above; Cancel has no listener, so nothing
			// is saved.
			Util.createFileOpenDialog(myApp, getCurrencyExchInputView(fromWhere),
				getResources().getString(R.string.currency_converter), android.R.drawable.ic_dialog_info,
				null,
					getResources().getString(R.string.ok),onClick,
					getResources().getString(R.string.cancel), null).show();

    	} else {
    		// No currency, rate needed.
    		save(fromWhere);
    	}
    	
    }
    
    /**
     * Fetches the rate for exchStr off the main thread and writes it into the rate field, which
     * must already exist because getCurrencyExchInputView creates it before starting the task.
     */
    @SuppressWarnings("rawtypes")
	protected class InitTask extends AsyncTask<Context,Integer,String> {
    	@Override
    	protected String doInBackground(Context... arg0) {
    		return getExchRate(exchStr);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shows the loading text in the rate field until the lookup returns.
			mTransferExchInput.setText(R.string.loading);
		}
		@Override
    	protected void onPostExecute(String exchRateStr) {
    		super.onPostExecute(exchRateStr);
    		// Replaces the loading text with the rate, or with an empty string when the lookup
    		// failed.
    		mTransferExchInput.setText(exchRateStr);
		}
	}
}
