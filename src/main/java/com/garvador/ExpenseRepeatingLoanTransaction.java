/*
 * Lets the user create, copy, edit, stop or delete a repeating loan payment held as a row of the
 * expense_repeating table, and keeps the expense_report rows whose description is "Repeating:"
 * plus that description in step with it. onCreate builds the form from intent extras (rowId,
 * account, category, fromWhere, reminder), fills it from the stored row for Edit or Copy, and
 * wires picker screens whose answers come back through onActivityResult. Any change to loan
 * amount, payment count or interest rate reruns calcPMT, which writes the per-period payment into
 * the amount field. The save button validates the inputs and then calls save(), either at once or
 * after an update-scope dialog that sets repeatingUpdateFlag. save() recomputes the payment,
 * writes the row, trims report rows on Edit and finishes with a result intent.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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

public class ExpenseRepeatingLoanTransaction extends AppCompatActivity {
	static final int DATE_DIALOG_ID = 1;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * which field receives the returned extra.
	 */
	private static final int ACTIVITY_CATEGORY = 1;
	private static final int ACTIVITY_PAYMENT_METHOD = 2;
	private static final int ACTIVITY_PAYEE = 3;
	private static final int ACTIVITY_AMOUNT = 4;
	private static final int ACTIVITY_STATUS = 5;
	private static final int ACTIVITY_TRANSFER_PAYER = 6;
	private static final int ACTIVITY_TRANSFER_PAYEE = 7;
	private static final int ACTIVITY_LOAN_AMOUNT = 8;
	/**
	 * Menu item ids; onCreateOptionsMenu adds SAVE_ID, whose handler reuses the save button's
	 * click logic.
	 */
	private static final int SAVE_ID = 0;
	private static final int EXPENSE_HOME_MENU_ID = 1;
	private Context myApp = this;

	private String exchStr;

	/**
	 * Fallback account, applied again in onCreate when the account extra is null or empty; the
	 * action bar list reassigns it, and it scopes the duplicate lookup, the Edit load and the
	 * delete statements.
	 */
	private String account = "Personal Expense";
	private Spinner mFrequencySpinner;

	private TextView mDateDisplay;
	private TextView mCategoryDisplay;
	private TextView mPaymentMethod;
	private TextView mPayee;
	private TextView mTransferPayerButton;
	private EditText mLoanAmount;
	private EditText mTransferExchInput;
	private EditText mAmount;
	private EditText mNumberOfPayment;
	private EditText mLoanInterestRate;
	private EditText mDescription;
	private CheckBox mProcessFutureTransactions;
	private TextView mStatus;
	private Spinner mReminderDateSpinner;
	private Spinner mReminderTimeSpinner;
	private Button btSave;

	private ExpenseDbAdapter mDbAdapter;

	/**
	 * Reminder offsets for the reminder spinner; onCreate replaces this array with the comma-split
	 * reminder_list resource, and only the selected index is stored, as the first half of
	 * remindTime.
	 */
	private String[] mReminderDate = new String[] { "Never", "On due date",
			"1 Day before due", "2 Days before due", "3 Days before due",
			"4 Days before due", "5 Days before due", "6 Days before due",
			"7 Days before due" };
	/**
	 * Hours for the reminder time spinner; as with the date list, the selected index rather than
	 * the text goes into remindTime, so index 8 stands for 8:00.
	 */
	private String[] mReminderTime = new String[] { "0:00", "1:00", "2:00",
			"3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00",
			"11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
			"18:00", "19:00", "20:00", "21:00", "22:00", "23:00" };

	/**
	 * Count of payments already processed, loaded from the stored row; save() resets it to "0"
	 * unless an Edit picked a non-first update option, where it is recomputed from the first date.
	 */
	String paidCycle = "0";
	/**
	 * Next payment time in milliseconds as loaded for Edit or Copy; save() passes it back
	 * unchanged to setRepeatingContentValues, and it stays 0 for a new record.
	 */
	long nextPaymentDateLong = 0;
	String property = "";

	/**
	 * Primary key of the expense_repeating row from the rowId extra; it stays 0 for new records,
	 * where save() inserts instead of updating.
	 */
	long rowId = 0;

	/**
	 * Set by the update-scope dialog: false for its first option, true for any other; save() uses
	 * it to decide whether paidCycle is recomputed and which report rows are deleted.
	 */
	private boolean repeatingUpdateFlag = false;
	/**
	 * Holds "YES" or "NO" from the future-transactions box, or "Reminder:" plus the creation time
	 * in milliseconds for a new reminder; the Delete button matches report rows on property3
	 * against this value when the reminder extra is YES.
	 */
	String property2 = "NO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.expense_repeating_loan_add);
		ExpenseUtil2.setupInsets(this);

		// Keeps the soft keyboard hidden on entry so the form is shown first.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mDbAdapter = new ExpenseDbAdapter(this);

		// Replaces the built-in reminder offsets with the localized list; its order must match the
		// indices already stored in remindTime.
		mReminderDate = getResources().getString(R.string.reminder_list).split(
				",");

		String rowStr = getIntent().getStringExtra("rowId");
		if (rowStr != null) {
			// A non-numeric rowId extra makes new Integer throw NumberFormatException, which
			// onCreate does not catch.
			rowId = new Integer(rowStr);
		}
		account = getIntent().getStringExtra("account");
		if (account == null || "".equals(account)) {
			account = "Personal Expense";
		}
		// MY_ACCOUNT_NAMES is read as a comma-separated list, with Personal Expense as default;
		// the action bar list is built from it and starts on the position of the intent's account.
		String accounts = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES",
				"Personal Expense");
		String[] accountArray = accounts.split(",");
		final List<String> itemList = new ArrayList<String>(Arrays.asList(accountArray));
		int selectedPosition = itemList.indexOf(account);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_actionbar_item, itemList);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		ActionBar.OnNavigationListener accountOnNavigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Switching the list only changes the account field, which the later queries and
				// deletes read at the time they run.
				account = itemList.get(itemPosition);
				return true;
			}
		};
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setListNavigationCallbacks(adapter, accountOnNavigationListener);
		getSupportActionBar().setSelectedNavigationItem(selectedPosition);

		mLoanInterestRate = (EditText) findViewById(R.id.interestRate);

		final ImageButton iconButton = (ImageButton) this.findViewById(R.id.editLoanAmount);
		iconButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens the calculator seeded with the current loan amount; its answer returns
				// under ACTIVITY_LOAN_AMOUNT.
				Intent i = new Intent(myApp, CalculatorActivity.class);
				Bundle bundle = new Bundle();
				String amount = mLoanAmount.getText().toString();
				bundle.putString("amount", amount);
				i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_LOAN_AMOUNT);
			}
		});
		ExpenseUtil2.iconStyle(myApp, iconButton, Constants.colors[6]);

		mLoanAmount = (EditText) findViewById(R.id.loanAmount);
		// Util.tw is attached before the calcPMT watcher added at the end of onCreate, so both
		// react to typing in this field.
		mLoanAmount.addTextChangedListener(Util.tw);

		mDateDisplay = (TextView) findViewById(R.id.datePickerRepeat);
		final ImageButton datePickerButton = (ImageButton) this.findViewById(R.id.datePickerButton);
		ExpenseUtil2.iconStyle(myApp, datePickerButton, Constants.colors[8]);
		SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat,
				Locale.US);
		// A new record starts on today, formatted with the app-wide date format in the US locale;
		// Edit and Copy overwrite it later.
		mDateDisplay.setText(sdf.format(new Date()));
		datePickerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Calendar cal = Calendar.getInstance();
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							ExpenseManager.dateFormat, Locale.US);
					// The picker opens on the displayed date; if the text is empty or fails to
					// parse, the exception is printed and the calendar stays on today.
					if (!"".equals(mDateDisplay.getText().toString())) {
						cal.setTime(sdf.parse(mDateDisplay.getText()
								.toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				DatePickerDialog dateDlg = new DatePickerDialog(myApp,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePickerView,
									int year, int monthOfYear, int dayOfMonth) {
								// DatePicker months are zero-based, so one is added and single
								// digits are zero-padded; month index 2 and day 5 become "03" and
								// "05", giving a yyyy-MM-dd string that is then converted to the
								// display format.
								String month = (monthOfYear + 1) + "";
								if (monthOfYear + 1 < 10) {
									month = "0" + (monthOfYear + 1);
								}
								String day = dayOfMonth + "";
								if (dayOfMonth < 10) {
									day = "0" + dayOfMonth;
								}
								String dateStr = year + "-" + month + "-" + day;
								mDateDisplay.setText(Util.convertDateFormat(
										dateStr, "yyyy-MM-dd",
										ExpenseManager.dateFormat));
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
				dateDlg.getDatePicker().setFirstDayOfWeek(
						ExpenseManager.firstDayOfWeek);
				dateDlg.show();
			}
		});

		mCategoryDisplay = (TextView) findViewById(R.id.categoryRepeat);

		// The category extra sets the initial text in red and, below, decides whether the payee
		// row is labelled payer or payee.
		final String category = getIntent().getStringExtra("category");
		mCategoryDisplay.setTextColor(Constants.RED);
		mCategoryDisplay.setText(category);

		ImageButton categoryButton = (ImageButton) this.findViewById(R.id.editCategory);
		categoryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String categoryDisplay = mCategoryDisplay.getText().toString();
				// Categories starting with Income open the income category list; any other text,
				// empty included, opens the expense category list.
				if (categoryDisplay != null && categoryDisplay.startsWith("Income")) {
					Intent i = new Intent(myApp, ExpenseIncomeCategoryList.class);
					startActivityForResult(i, ACTIVITY_CATEGORY);
				} else {
					Intent i = new Intent(myApp, ExpenseCategoryExpandableList.class);
					startActivityForResult(i, ACTIVITY_CATEGORY);
				}
			}
		});
		ExpenseUtil2.iconStyle(myApp, categoryButton, Constants.colors[4]);

		mCategoryDisplay.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Whenever the category text changes, whether from a picker result or the Edit
				// load, the category button icon is refreshed for the new value.
				ExpenseGroupAddEdit.setButtonIcon(myApp, mDbAdapter, s.toString(), categoryButton,
						R.drawable.ic_category_24);
			}
		});

		mPayee = (TextView) findViewById(R.id.payeeRepeat);

		ImageButton mPayeeButton = (ImageButton) this.findViewById(R.id.editPayee);
		mPayeeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String categoryDisplay = mCategoryDisplay.getText().toString();
				// The payee list receives the current category text so it can tell income from
				// expense.
				Intent i = new Intent(myApp, ExpensePayList.class);
				Bundle bundle = new Bundle();
				bundle.putString("categoryDisplay", categoryDisplay);
				i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_PAYEE);
			}
		});
		ExpenseUtil2.iconStyle(myApp, mPayeeButton, Constants.colors[3]);

		final TextView payeeLabel = (TextView) this.findViewById(R.id.payeeLabel);
		// A missing category extra falls to the else branch and labels the row payee.
		if (category != null && category.startsWith("Income")) {
			payeeLabel.setText(getResources().getString(R.string.payer));
		} else {
			payeeLabel.setText(getResources().getString(R.string.payee));
		}

		mPaymentMethod = (TextView) findViewById(R.id.paymentMethodRepeat);

		ImageButton mPaymentMethodButton = (ImageButton) this.findViewById(R.id.editPaymentMethod);
		mPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(myApp, ExpensePaymentMethodList.class);
				startActivityForResult(i, ACTIVITY_PAYMENT_METHOD);
			}
		});
		ExpenseUtil2.iconStyle(myApp, mPaymentMethodButton, Constants.colors[2]);

		// If the localized frequency list differs in length from ExpenseConstants.mFrequency, the
		// constant list is used so positions keep lining up with mFrequencyValue, which save() and
		// calcPMT index by position.
		String[] frequencyItems = getResources().getString(R.string.frequency_list).split(",");
		if (frequencyItems == null || (frequencyItems != null && frequencyItems.length != ExpenseConstants.mFrequency.length)) {
			frequencyItems = ExpenseConstants.mFrequency;
		}
		List<String> frequencyList = new ArrayList<String>(Arrays.asList(frequencyItems));
		// The last two frequencies are dropped twice from the end, so this screen offers only the
		// leading entries while their indices stay unchanged.
		frequencyList.remove(frequencyList.size() - 1);
		frequencyList.remove(frequencyList.size() - 1);
		frequencyItems = frequencyList.toArray(new String[0]);

		ArrayAdapter<String> freqAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, frequencyItems);
		freqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFrequencySpinner = (Spinner) findViewById(R.id.frequencySpinnerRepeat);
		mFrequencySpinner.setAdapter(freqAdapter);
		// New records start on frequency position 5; Edit and Copy replace it with the stored
		// frequency.
		mFrequencySpinner.setSelection(5);

		mAmount = (EditText) findViewById(R.id.expenseAmountRepeat);

		mDescription = (EditText) findViewById(R.id.expenseDescriptionRepeat);

		mNumberOfPayment = (EditText) findViewById(R.id.numberOfPayment);

		ImageButton paymentNumberHelp = (ImageButton) findViewById(R.id.NumberOfPaymentNote);
		paymentNumberHelp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Explains the payment-count field; the same message is reused when the count
				// fails validation on save.
				AlertDialog fileOpenDialog = Util
						.createFileOpenDialog(
								myApp,
								null,
								getResources().getString(
										R.string.number_of_payment),
								android.R.drawable.ic_dialog_alert,
								getResources()
										.getString(
												R.string.alert_number_payment_msg),
								getResources().getString(R.string.ok), // button1 text
								null, // no listener on button1 click
								null, // button2 text
								null // no listener on button2 click
						);
				fileOpenDialog.show();
			}
		});
		ExpenseUtil2.iconStyle(myApp, paymentNumberHelp, Constants.colors[12]);

		mProcessFutureTransactions = (CheckBox) findViewById(R.id.processFutureTransaction);

		ImageButton processFutureTransactionButton = (ImageButton) this.findViewById(R.id.futureTransactionNote);
		processFutureTransactionButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog fileOpenDialog = Util
						.createFileOpenDialog(
								myApp,
								null,
								getResources().getString(
										R.string.report_future_transactions),
								android.R.drawable.ic_dialog_alert,
								getResources()
										.getString(
												R.string.report_future_transactions_msg),
								getResources().getString(R.string.ok), // button1 text
								null, // no listener on button1 click
								null, // button2 text
								null // no listener on button2 click
						);
				fileOpenDialog.show();
			}
		});
		ExpenseUtil2.iconStyle(myApp, processFutureTransactionButton, Constants.colors[12]);

		mStatus = (TextView) findViewById(R.id.statusRepeat);

		ImageButton mStatusButton = (ImageButton) this.findViewById(R.id.editStatus);
		mStatusButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens the shared sortable list with the status resource as default, the key of
				// the saved list and the extra name that carries the choice back under
				// ACTIVITY_STATUS.
				Intent i = new Intent(myApp, SortableItemList.class);
				Bundle bundle = new Bundle();
				int defaultResourceId = R.string.status_list;
				String expenseSavedStringKey = "TRANSACTION_STATUS_KEY";
				String expenseSelectedItemKey = "status";

				bundle.putInt("default_string_resource", defaultResourceId);
				bundle.putString("saved_string_key", expenseSavedStringKey);
				bundle.putString("selected_item_key", expenseSelectedItemKey);
				i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_STATUS);
			}
		});
		ExpenseUtil2.iconStyle(myApp, mStatusButton, Constants.colors[0]);

		// Reminder
		mReminderDateSpinner = (Spinner) findViewById(R.id.reminderDateSpinner);
		ArrayAdapter<String> reminderDateAdapter = new ArrayAdapter<String>(
				this, R.layout.simple_spinner_item, mReminderDate);
		reminderDateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mReminderDateSpinner.setAdapter(reminderDateAdapter);
		// Both reminder spinners start at index 0 and are overwritten from the stored remindTime
		// for Edit or Copy.
		mReminderDateSpinner.setSelection(0);

		mReminderTimeSpinner = (Spinner) findViewById(R.id.reminderTimeSpinner);
		ArrayAdapter<String> reminderTimeAdapter = new ArrayAdapter<String>(
				this, R.layout.simple_spinner_item, mReminderTime);
		reminderTimeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mReminderTimeSpinner.setAdapter(reminderTimeAdapter);
		mReminderTimeSpinner.setSelection(0);

		// fromWhere selects the mode: Edit and Copy load the stored row, Edit also reveals Delete
		// and changes how saving works, and any other value creates a new record.
		final String getResult = getIntent().getStringExtra("fromWhere");

		btSave = (Button) findViewById(R.id.expenseSave);
		Util.setButtonStyle(this, btSave, -1);
		btSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// The amount must parse as a double; the parsed value is discarded, so this
					// step only guards the format.
					new Double(mAmount.getText().toString());
				} catch (Exception e) {
					AlertDialog fileOpenDialog = Util
							.createFileOpenDialog(
									myApp,
									null,
									getResources().getString(R.string.alert),
									android.R.drawable.ic_dialog_alert,
									getResources()
											.getString(
													R.string.alert_valid_number_msg),
									getResources().getString(R.string.ok), // button1 text
									null, // no listener on button1
											// click
									null, // button2 text
									null // no listener on button2 click
							);

					fileOpenDialog.show();
					return;
				}
				int paymentNumber = 0;
				try {
					// The payment count must be an integer; zero or more than 365 shows the same
					// message as text that fails to parse.
					paymentNumber = new Integer(mNumberOfPayment.getText().toString());
					if (paymentNumber > 365 || paymentNumber == 0) {
						AlertDialog fileOpenDialog = Util
								.createFileOpenDialog(
										myApp,
										null,
										getResources().getString(
												R.string.alert),
										android.R.drawable.ic_dialog_alert,
										getResources()
												.getString(
														R.string.alert_number_payment_msg),
										getResources().getString(R.string.ok), // button1
										// text
										null, // no listener on button1 click
										null, // button2 text
										null // no listener on button2 click
								);
						fileOpenDialog.show();
						return;
					}
				} catch (Exception e) {
					AlertDialog fileOpenDialog = Util
							.createFileOpenDialog(
									myApp,
									null,
									getResources().getString(R.string.alert),
									android.R.drawable.ic_dialog_alert,
									getResources()
											.getString(
													R.string.alert_number_payment_msg),
									getResources().getString(R.string.ok), // button1 text
									null, // no listener on button1
											// click
									null, // button2 text
									null // no listener on button2 click
							);

					fileOpenDialog.show();
					return;
				}
				// The first payment date is read back from the display text; for the frequency
				// with item id 3 its day of month must be 1 or 15, otherwise saving stops with a
				// message.
				long firstPmtDateLong = ExpenseUtil.covertDateStrTolong(
						mDateDisplay.getText().toString(),
						ExpenseManager.dateFormat, Locale.US);
				Date pmtDate = new Date(firstPmtDateLong);
				if (mFrequencySpinner.getSelectedItemId() == 3
						&& pmtDate.getDate() != 1 && pmtDate.getDate() != 15) {
					AlertDialog fileOpenDialog = Util
							.createFileOpenDialog(
									myApp,
									null,
									getResources().getString(R.string.alert),
									android.R.drawable.ic_dialog_alert,
									getResources()
											.getString(
													R.string.alert_first_pay_on_msg),
									getResources().getString(R.string.ok), // button1 text
									null, // no listener on button1
											// click
									null, // button2 text
									null // no listener on button2 click
							);
					fileOpenDialog.show();
					return;
				}

				String description = mDescription.getText().toString().trim();

				// Descriptions containing an apostrophe are refused before any query is built from
				// them.
				if (description != null && description.indexOf("'") != -1) {
					AlertDialog fileOpenDialog = Util
							.createFileOpenDialog(
									myApp,
									null,
									getResources().getString(R.string.alert),
									android.R.drawable.ic_dialog_alert,
									getResources()
											.getString(
													R.string.alert_add_msg),
									getResources().getString(R.string.ok), // button1 text
									null, // no listener on button1
											// click
									null, // button2 text
									null // no listener on button2 click
							);
					fileOpenDialog.show();
					return;
				}

				// Looks for repeating records with the same description in the current account,
				// both values quoted through sqlLiteral.
				String selection = "description=" + sqlLiteral(description) + " and "
						+ "account=" + sqlLiteral(account);
				if (!mDbAdapter.isDbOpen()) {
					mDbAdapter.open();
				}
				List<Map<String, String>> expenseList = new ArrayList<Map<String, String>>();
				ExpenseUtil.retrieveRepeatingExpense(myApp, mDbAdapter, selection, null, expenseList);
				// Outside Edit, a clash appends the current time to the description field; the
				// local description is not updated, but save() rereads the field, so the stored
				// record carries the suffixed name, such as the old name plus a space and the
				// formatted timestamp.
				if (expenseList.size() > 0 && !"Edit".equalsIgnoreCase(getResult)) {
					String dateFormat = ExpenseManager.dateFormat + " HH:mm:ss";
					String dateStr = Util.getCurrentTime(dateFormat);
					mDescription.setText(description + " " + dateStr);
				}
				String amountText = mAmount.getText().toString().trim();
				if (amountText != null) {
					amountText = amountText.replaceAll(",", "");
				}
				// The empty-description check runs only after the duplicate lookup, so an empty
				// description is still searched for before being refused.
				if ("".equals(Util.strUtil(description))) {

					String message = getResources().getString(
							R.string.alert_desc_missing_msg);
					AlertDialog fileOpenDialog = Util.createFileOpenDialog(
							myApp, null, getResources().getString(
									R.string.alert),
							android.R.drawable.ic_dialog_alert, message,
							getResources().getString(R.string.ok), // button1 text
							null, // no listener on button1 click
							null, // button2 text
							null // no listener on button2 click
					);
					fileOpenDialog.show();
					return;

				}

				String categoryDisplay = mCategoryDisplay.getText().toString();

				// New and Copy records save at once, as does Edit of a reminder; other Edits first
				// ask how far the update should reach.
				if (!"Edit".equalsIgnoreCase(getResult)) {
					save(getResult);
				}else{
					String reminder = getIntent().getStringExtra("reminder");
					if("YES".equalsIgnoreCase(reminder)){
						save(getResult);
					}else{
						String[] selectionOptions = getResources()
								.getString(
										R.string.repeating_update_selection)
								.split(",");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								myApp);
						builder.setTitle(R.string.update_from);
						// The dialog opens with option 0 checked, but repeatingUpdateFlag keeps
						// its current value until an option is tapped, so OK without a tap uses
						// that value.
						builder.setSingleChoiceItems(selectionOptions, 0,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (0 == which) {
											repeatingUpdateFlag = false;
										} else {
											repeatingUpdateFlag = true;
										}
									}
								});
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										save(getResult);
									}
								});
						// Cancel closes the dialog without calling save(), leaving the record
						// unchanged.
						builder.setNegativeButton(R.string.cancel, null);
						builder.show();
					}
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.expenseBack);
		Util.setButtonStyle(this, cancelButton, -1);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Leaving by Cancel reports RESULT_CANCELED and writes nothing.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		final Button deleteButton = (Button) findViewById(R.id.expenseDelete);
		Util.setButtonStyle(this, deleteButton, R.drawable.button_red_selector);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Stop deletes the repeating row, removes its report rows dated from now on, and
				// renames the remaining ones with a " - Stopped" suffix so they no longer match
				// the plain description.
				DialogInterface.OnClickListener stopButton = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mDbAdapter.open();
						boolean result = mDbAdapter.delete(
								"expense_repeating", rowId);
						// Report rows are found by account plus "Repeating:" and the current
						// description field; expensed >= now limits this delete to future entries.
						String whereClause = "account"
								+ "="
								+ sqlLiteral(account)
								+ " and "
								+ "description"
								+ "="
								+ sqlLiteral("Repeating:"
								+ mDescription.getText().toString())
								+ " and "
								+ "expensed"
								+ ">="
								+ new Date().getTime();
						String sql = "DELETE from "
								+ "expense_report"
								+ " where " + whereClause;
						mDbAdapter.execSQL(sql);

						// The same match without the date limit then reaches only rows left after
						// the delete, that is the earlier ones.
						whereClause = "account"
								+ "="
								+ sqlLiteral(account)
								+ " and "
								+ "description"
								+ "="
								+ sqlLiteral("Repeating:"
								+ mDescription.getText().toString());
						String stopString = "Repeating:"
								+ mDescription.getText().toString()+ " - Stopped";
						mDbAdapter
								.update("expense_report",
										whereClause,
										"description",
										stopString);
						mDbAdapter.close();
						// Only the outcome of the expense_repeating delete decides success; the
						// report statements run either way.
						if (result) {
							ExpenseUtil2.updateSyncFlag(myApp, result);
							setResult(RESULT_OK);
							finish();
						} else {
							String message = getResources()
									.getString(
											R.string.alert_delete_fail_msg);
							AlertDialog fileOpenDialog = Util
									.createFileOpenDialog(
											myApp,
											null,
											getResources().getString(
													R.string.alert),
											android.R.drawable.ic_dialog_alert,
											message,
											getResources().getString(
													R.string.ok), // button1
																	// text
											null, // no listener on button1
													// click
											null, // button2 text
											null // no listener on button2
													// click
									);
							fileOpenDialog.show();
						}
					}
				};
				// Delete removes the repeating row and every matching report row regardless of
				// date, without the sync-flag update that Stop performs.
				DialogInterface.OnClickListener deleteButtonOnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						mDbAdapter.open();
						boolean result = mDbAdapter.delete(
								"expense_repeating", rowId);
						String whereClause = "account"
								+ "="
								+ sqlLiteral(account)
								+ " and "
								+ "description"
								+ "="
								+ sqlLiteral("Repeating:"
								+ mDescription.getText().toString());
						String reminder = getIntent().getStringExtra("reminder");
						// For reminders, report rows are matched by property3 equal to property2
						// instead of account and description.
						if ("YES".equalsIgnoreCase(reminder)) {
							whereClause = "property3="+sqlLiteral(property2);
						}

						String sql = "DELETE from "
								+ "expense_report"
								+ " where " + whereClause;
						mDbAdapter.execSQL(sql);
						mDbAdapter.close();
						if (result) {

							setResult(RESULT_OK);
							finish();
						} else {
							String message = getResources()
									.getString(
											R.string.alert_delete_fail_msg);
							AlertDialog fileOpenDialog = Util
									.createFileOpenDialog(
											myApp,
											null,
											getResources().getString(
													R.string.alert),
											android.R.drawable.ic_dialog_alert,
											message,
											getResources().getString(
													R.string.ok), // button1
																	// text
											null, // no listener on button1
													// click
											null, // button2 text
											null // no listener on button2
													// click
									);
							fileOpenDialog.show();
						}

					}
				};
				DialogInterface.OnClickListener cancelDeleteButtonOnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};
				// The dialog cannot be dismissed by tapping outside; Delete, Stop and Cancel map
				// to the positive, neutral and negative buttons.
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle(
						getResources().getString(R.string.delete_confirmation))
						.setMessage(
								getResources().getString(
										R.string.delete_repeating_msg))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.delete),
								deleteButtonOnClickListener)
						.setNeutralButton(
								getResources().getString(R.string.stop),
								stopButton)
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								cancelDeleteButtonOnClickListener);

				builder.show();
			}
		});
		if ("Edit".equalsIgnoreCase(getResult)
				|| "Copy".equalsIgnoreCase(getResult)) {
			try {
				// Loads by _id and account; if nothing matches, expenseData stays an empty map,
				// its getters return null, and the property3 check throws, which the catch prints,
				// leaving the form partly filled.
				String selection = "_id" + "="
						+ rowId+" and "+ "account"
						+ "="
						+ sqlLiteral(account);
				List<Map<String, String>> expenseList = new ArrayList<Map<String, String>>();
				ExpenseUtil.retrieveRepeatingExpense(myApp, mDbAdapter, selection, null, expenseList);
				setTitle(R.string.edit);
				Map<String, String> expenseData = new HashMap<String, String>();
				if (expenseList.size() > 0) {
					expenseData = expenseList.get(0);
				}
				mDateDisplay.setText(expenseData
						.get("firstExpenseDate"));

				mCategoryDisplay.setText(expenseData
						.get("category"));
				String category1 = expenseData.get("category");

				mAmount.setText(expenseData.get("amount"));
				mDescription.setText(expenseData
						.get("description"));

				mPaymentMethod.setText(expenseData
						.get("paymentMethod"));

				// The stored frequency is located in ExpenseConstants.mFrequency by
				// Util.getPosition to pick the spinner position.
				int position = Util.getPosition(
						ExpenseConstants.mFrequency,
						expenseData.get("frequency"));
				mFrequencySpinner.setSelection(position);

				mNumberOfPayment.setText(expenseData
						.get("numberOfPayment"));
				paidCycle = expenseData
						.get("paidCycle");

				property = expenseData
						.get("property");
				mPayee.setText(property);
				nextPaymentDateLong = ExpenseUtil.strToLong(expenseData
						.get("nextPaymentDateLong"));

				// A property2 of YES ticks the future-transactions box; the raw value is also kept
				// so a reminder's Reminder: tag survives an edit.
				mProcessFutureTransactions.setChecked("YES".equalsIgnoreCase(expenseData
						.get("property2")));
				property2 = Util.strUtil(expenseData
						.get("property2"));
				String property3 = expenseData
						.get("property3");
				// Loan details live in property3 as "loan,amount,rate"; "loan,12000,12" fills loan
				// amount 12000 and rate 12, and missing parts leave those fields untouched.
				if (property3.startsWith("loan")) {
					String[] properts = property3.split(",");
					if (properts.length > 1) {
						mLoanAmount.setText(properts[1]);
					}
					if (properts.length > 2) {
						mLoanInterestRate.setText(properts[2]);
					}
				}

				mStatus.setText(expenseData
						.get("status"));

				String remindTime = expenseData
						.get("remindTime");
				// remindTime holds the two spinner indices as "date,time"; "1,8" selects reminder
				// index 1 and hour 8:00.
				String[] reminderInfo = remindTime.split(",");
				mReminderDateSpinner.setSelection(new Integer(reminderInfo[0]));
				mReminderTimeSpinner.setSelection(new Integer(reminderInfo[1]));

				if ("Edit".equalsIgnoreCase(getResult)) {
					deleteButton.setVisibility(View.VISIBLE);
				}

				// Once payments have been processed the description is locked in Edit mode, since
				// report rows and the duplicate check are matched by description; an unparsable
				// paidCycle counts as 0.
				int paidCycleInt = 0;
				try {
					paidCycleInt = new Integer(paidCycle);
				} catch (Exception e) {
				}
				if(paidCycleInt >0 && "Edit".equalsIgnoreCase(getResult)){
					mDescription.setEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// This watcher is attached after the Edit load, so filling the form does not overwrite the
		// stored amount; from then on any change to loan amount, count or rate recomputes it.
		TextWatcher calcLoanTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				calcPMT();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		mLoanAmount.addTextChangedListener(calcLoanTextWatcher);
		mNumberOfPayment.addTextChangedListener(calcLoanTextWatcher);
		mLoanInterestRate.addTextChangedListener(calcLoanTextWatcher);
	}

	/**
	 * Writes the form to expense_repeating, inserting for new and Copy records and updating rowId
	 * for Edit, and on success returns description, account and list position to the caller.
	 */
	private void save(String getResult) {
		boolean result = false;
		// A loading dialog covers the work and is dismissed at the end on both success and
		// failure.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.myApp);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.loading, null);
		builder.setView(layout);
		final AlertDialog loadingDialog = builder.create();
		loadingDialog.show();
		// calcPMT runs first so the amount field reflects the current loan inputs before it is
		// read.
		calcPMT();

		if (!mDbAdapter.isDbOpen()) {
			mDbAdapter.open();
		}
		try {
			String description = mDescription.getText().toString().trim();
			String amount = mAmount.getText().toString().trim();
			amount = amount.replaceAll(",", "");

			String category = "";
			String subcategory = "";
			String categoryDisplay = mCategoryDisplay.getText().toString();
			// Category text has the form "category:subcategory"; without a colon the subcategory
			// stays empty.
			String[] categoryArray = categoryDisplay.split(":");
			category = categoryArray[0];
			if (categoryArray.length > 1) {
				subcategory = categoryArray[1];
			}

			String paymentMethod = mPaymentMethod.getText().toString();
			int position = (int) mFrequencySpinner.getSelectedItemId();
			// For this ArrayAdapter the item id equals the position, so it indexes mFrequencyValue
			// in the same order as the trimmed list.
			String frequency = ExpenseConstants.mFrequencyValue[position];
			String numberOfPayOut = mNumberOfPayment.getText().toString();
			// Stores the two spinner indices, for example "0,0" for the defaults, in the format
			// the Edit load splits back apart.
			String remindTime = mReminderDateSpinner.getSelectedItemId()
					+ "," + mReminderTimeSpinner.getSelectedItemId();
			String status = mStatus.getText().toString();

			String reminder = getIntent().getStringExtra("reminder");
			// Non-reminder records take property2 from the checkbox; reminders keep the loaded
			// value, or get a new tag just below when they are new.
			if (!"YES".equalsIgnoreCase(reminder)) {
				if (mProcessFutureTransactions.isChecked()) {
					property2 = "YES";
				} else {
					property2 = "NO";
				}
			} 

			String dateStr = mDateDisplay.getText().toString();
			long expensed = ExpenseUtil.covertDateStrTolong(dateStr,
					ExpenseManager.dateFormat, Locale.US);

			long record_date = new Date().getTime();
			property = mPayee.getText().toString();

			if (!"Edit".equalsIgnoreCase(getResult)) {
				// A new reminder is tagged with the current time, which the Delete button later
				// matches against property3 of report rows.
				if ("YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))) {
					property2 = "Reminder:"+new Date().getTime();
				}
			} 
			// Loan amount commas are stripped so the stored "loan,amount,rate" text splits into
			// exactly three parts on reload.
			String property3 = "loan," + mLoanAmount.getText().toString().replaceAll(",", "") + "," + mLoanInterestRate.getText().toString();

			paidCycle = "0";

			if("Edit".equalsIgnoreCase(getResult) && repeatingUpdateFlag ){
				// Only a non-first update option on Edit recomputes paidCycle from the first date,
				// frequency and payment count; every other save stores "0".
				paidCycle =  ""+ExpenseUtil.calcPaidCycle(dateStr, frequency,numberOfPayOut);
			}

			ContentValues expenseValuesToStore = mDbAdapter
					.setRepeatingContentValues(account, description, amount,
							numberOfPayOut, category, subcategory,
							paymentMethod, frequency, remindTime, paidCycle,
							nextPaymentDateLong, expensed, record_date,
							property, status, property2, property3);
			if ("Edit".equalsIgnoreCase(getResult)) {
				// DELETE from expense_report where
				// account='' and description='' expensed >=

				if(!repeatingUpdateFlag || "YES".equalsIgnoreCase(property2)){
					String whereClause = "account"
							+ "="
							+ sqlLiteral(getIntent().getStringExtra("account"))
							+ " and "
							+ "description"
							+ "="
							+ sqlLiteral("Repeating:"
							+ description)
							+ " and "
							+ "expensed" + ">=" + expensed;
					// With both a non-first option and YES, only rows after the end of today are
					// deleted, so today's and earlier entries stay.
					if(repeatingUpdateFlag && "YES".equalsIgnoreCase(property2)){
						whereClause += " and "+ "expensed" + ">" + Util.getEndOfDayLong();
					}
					String sql = "DELETE from "
							+ "expense_report" + " where "
							+ whereClause;
					mDbAdapter.execSQL(sql);
				}
				result = mDbAdapter.update(
						"expense_repeating", rowId,
						expenseValuesToStore);
			} else {
				// insert reports failure as -1, which is turned into result false.
				result = mDbAdapter.insert(
						"expense_repeating",
						expenseValuesToStore) != -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// result stays false if any step in the try threw, so the failure alert is shown.
		if (result) {
			ExpenseUtil2.updateSyncFlag(myApp, result);
			Intent i = new Intent(myApp, ExpenseRepeatingLoan.class);

			Bundle bundle = new Bundle();

			bundle.putString("description", mDescription.getText().toString()
					.trim());
			bundle.putString("account", account);
			// The list position the caller passed in is echoed back so it can return to the same
			// entry.
			bundle.putInt("position", getIntent().getIntExtra("position", 0));
			i.putExtras(bundle);

			setResult(RESULT_OK, i);
			finish();
		} else {
			String message = getResources().getString(
					R.string.alert_save_fail_msg);
			AlertDialog fileOpenDialog = Util.createFileOpenDialog(myApp, null,
					getResources().getString(R.string.alert),
					android.R.drawable.ic_dialog_alert, message, getResources()
							.getString(R.string.ok), // button1 text
					null, // no listener on button1 click
					null, // button2 text
					null // no listener on button2 click
			);
			fileOpenDialog.show();
		}
		// The adapter is closed after every save; the duplicate lookup and later saves reopen it
		// when needed.
		mDbAdapter.close();
		loadingDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Closes the database only when still open, since save() and the delete handlers usually
		// close it themselves.
		if (mDbAdapter != null && mDbAdapter.isDbOpen()) {
			mDbAdapter.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, SAVE_ID, 0, R.string.save)
				.setIcon(R.drawable.ic_action_accept)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE_ID:
			// Clicking the save button means the menu action runs the same validation and save
			// path.
			btSave.performClick();
			return true;
		case EXPENSE_HOME_MENU_ID:
			// Opens the main screen for the current account.
			Intent i = new Intent(this, ExpenseManager.class);
			Bundle bundle = new Bundle();

			bundle.putString("account", account);
			i.putExtras(bundle);
			startActivity(i);
			return true;
		case android.R.id.home:
			// The up arrow behaves like the back button, leaving without saving.
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		String account = "";
		Bundle extras = null;
		String category = "";
		String payee = "";
		String paymentMethod = "";
		String amount = "";
		String status = "";
		// A missing intent or extras leave every value as an empty string; an extras bundle
		// lacking a key yields null, which setText shows as empty text.
		if (intent != null) {
			extras = intent.getExtras();
			if (extras != null) {
				category = extras.getString("category");
				payee = extras.getString("payee");
				paymentMethod = extras.getString("paymentMethod");
				amount = extras.getString("amount");
				status = extras.getString("status");
				account = extras.getString("account");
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
				// Minus signs are removed from returned amounts, so -250 becomes 250; replace
				// drops every minus in the text, not just the leading one.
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
				mTransferPayerButton.setText(account);
			}
			break;
		case ACTIVITY_TRANSFER_PAYEE:
			if (RESULT_OK == resultCode) {
				// The transfer payee result writes the returned account name into the payee field.
				mPayee.setText(account);
			}
			break;
		case ACTIVITY_LOAN_AMOUNT:
			if (RESULT_OK == resultCode) {
				if (amount != null && amount.trim().startsWith("-")) {
					amount = amount.replace("-", "");
				}
				// Setting the loan amount fires the calcPMT watcher, so the payment updates as
				// soon as the calculator returns.
				mLoanAmount.setText(amount);
			}
			break;
		}
	}

	/**
	 * Wraps the value in single quotes and doubles inner quotes through DatabaseUtils, so it's
	 * becomes 'it''s'; a null value becomes the quoted text 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Computes the level payment that repays the loan over the given number of periods and writes
	 * it, formatted and without commas, into the amount field; unparsable fields are converted by
	 * Util.convertStrToDouble.
	 */
	private void calcPMT() {
		double pv = Util
				.convertStrToDouble(mLoanAmount.getText().toString());
		double number = Util.convertStrToDouble(mNumberOfPayment.getText()
				.toString());
		// The rate field holds an annual percentage, so 12 becomes 0.12.
		double interest = Util.convertStrToDouble(mLoanInterestRate.getText()
				.toString()) / 100;

		String frequency = ExpenseConstants.mFrequencyValue[mFrequencySpinner
		                                                    .getSelectedItemPosition()];
		// Each frequency turns the annual rate, compounded monthly, into the rate per payment
		// period as (1 + r/12)^(12/n) - 1 for n payments a year; the trailing *n/n factors cancel.
		// Daily uses n = 365, weekly 52.
		if ("1d".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 365d) - 1) * 365 / 365;
		}
		if ("7d".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 52d) - 1) * 52 / 52;
		}
		if ("14d".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 26d) - 1) * 26 / 26;
		}
		if ("1/2m".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 24d) - 1) * 24 / 24;
		}
		if ("28d".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 13d) - 1) * 13 / 13;
		}
		if ("1m".equalsIgnoreCase(frequency)) {
			// With a monthly frequency the exponent is 1, so the period rate is r/12; 12% gives
			// 0.01.
			interest = Math.pow(interest / 12 + 1, 12d / 12d) - 1;
			interest = interest * 12 / 12;
		}
		if ("2m".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 6d) - 1) * 6 / 6;
		}
		if ("3m".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 4d) - 1) * 4 / 4;
		}
		if ("6m".equalsIgnoreCase(frequency)) {
			interest = (Math.pow(interest / 12 + 1,
					12d / 2d) - 1) * 2 / 2;
		}
		if ("12m".equalsIgnoreCase(frequency)) {
			// The exponent evaluates to 12, so a yearly rate of 12% becomes (1.01)^12 - 1, about
			// 0.1268.
			interest = (Math.pow(interest / 12 + 1,
					12d / 1d / 12d * 12d) - 1) * 1 / 1;
		}
		double periodAmount = 0d;
		if (interest != 0.0f) {
			// Rearranged, this is pv*i*(1+i)^N / ((1+i)^N - 1); a loan of 12000 over 12 monthly
			// payments at 12% gives i = 0.01, (1.01)^12 ≈ 1.126825, and a payment of about
			// 1066.19.
			periodAmount = -pv * Math.pow(1 + interest, number) / (((1d - Math.pow(1d + interest, number)) / interest));
		} else {
			// A zero rate would divide by zero in the annuity formula, so the loan is split across
			// the payment count instead.
			periodAmount = -pv / number;
		}
		String formattedAmount = Util.toCurrency(periodAmount);
		// Commas from the currency format are removed so the save button's Double check accepts
		// the value.
		formattedAmount = formattedAmount.replaceAll(",", "");
		// A payment count of 0 with a non-zero loan gives an infinite result, which leaves the
		// amount field as it was.
		if (!Double.isInfinite(periodAmount)) {
			mAmount.setText(formattedAmount);
		}
	}

}
