/*
 * For one selected year, lists income, expense and balance month by month for a chosen set of
 * accounts, each month set beside the same month of the year before with its percent change. The
 * current account set is a comma-separated string held in the account display view. The account
 * dialog, the year spinner and a RESULT_OK from the drill-down screen each rewrite or re-read that
 * view and then call createList. createList builds query clauses for the selected year and the
 * year before, loads monthly rows for both, merges them through combineMyData, then adds running
 * totals and averages and binds the rows to the list. Tapping a row opens a detail screen limited
 * to that month, and the email menu turns the same rows and stored averages into an HTML report.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseAccountListOverviewMonthly extends AppCompatActivity
{

  /**
   * Request code for the month drill-down; onActivityResult rebuilds the list only when a result
   * with this code comes back as RESULT_OK.
   */
  private static final int ACTIVITY_ACCOUNT = 0;

  /**
   * Its text is the current account selection: every query, the dialog's preselection and the
   * report header read it back from here.
   */
  private TextView mAccountDisplay;
  private Context  myApp               = this;
  /**
   * Replaced in onCreate by the "account" extra, so it may end up null. It is the fallback when
   * the dialog is confirmed with nothing ticked, and the value handed to the chart screen.
   */
  private String   account             = "Personal Expense";
  int              SELECT_DATE_DIALOG_ID = 0;
  /**
   * Month rows from the last createList run, newest first as loaded; null until the first run,
   * which the report loop checks for.
   */
  List<Map<String, Object>> myData;
  String          title                  = "";
  static final    int FROM_DATE_DIALOG_ID = 0;
  static final    int TO_DATE_DIALOG_ID   = 1;
  private ListView   listview;
  String           transType = "expense";
  String           total     = "";
  private ColorAlternatvieAdapter1 adapter;
  /**
   * True when the display lists more than one account, and passed to the monthly query. createList
   * only ever sets it to true, while the dialog's OK button sets it either way.
   */
  boolean                  isMultipleAccounts = false;
  ExpenseDbAdapter         mDbAdapter;
  private Spinner          mTimeTypeSpinner;
  ArrayList<String>        itemList;
  /**
   * After createList, holds the account filter, the optional transfer exclusion and the selected
   * year's millisecond range; row taps append a month range to it.
   */
  String                   whereClause;
  private Spinner          mYearSpinner;
  /**
   * Set by createList and read again by sendReport, so a report sent before any list build shows
   * zeros.
   */
  double                   avgExpense = 0, avgIncome = 0;


  /**
   * Wires the account picker, the hidden period spinner and the year spinner. It never calls
   * createList itself, so the list is first built by the spinner selection callbacks and later by
   * the dialog and by drill-down results.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ExpenseUtil2.setThemeActionBar1(this, true);
    setTitle(R.string.monthly);
    Resources r = myApp.getResources();
    mDbAdapter = new ExpenseDbAdapter(this);
    setContentView(R.layout.expense_account_list_overview);
    ExpenseUtil2.setupInsets(this);

    mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
    mAccountDisplay.setText(account);
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.accountLayout);
    // Stored accounts as one comma-separated string, or "Personal Expense" when none is stored;
    // split, it gives the dialog's choices in stored order.
    String accountName = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
    final String[] accountNames = accountName.split(",");
    final ArrayList<String> acctList = new ArrayList<String>(Arrays.asList(accountNames));
    String acctName = this.getIntent().getStringExtra("account");
    // The field takes the raw extra, even null or "All"; the display is set separately below.
    account = acctName;
    // No extra means every stored account is shown, so the first query covers all of them.
    if (acctName == null || "".equals(acctName))
    {
      mAccountDisplay.setText(accountName);
    }
    else
    {
      // The display, which the list is built from, shows the extra's accounts, or every one for "All".
      mAccountDisplay.setText("All".equals(acctName) ? accountName : acctName);
    }

    rl.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Preselect ticks from what the display currently shows; shown names missing from the
        // stored list are skipped, and a name stored twice only ever marks its first index.
        String currAcct = mAccountDisplay.getText().toString();
        String[] currAcctList = currAcct.split(",");
        // Sized to the stored names and changed in place by the multi-choice listener, so the OK
        // handler reads the user's final ticks.
        final boolean[] selectedAcct = new boolean[accountNames.length];
        for (int i = 0; i < currAcctList.length; i++)
        {
          if (acctList.contains(currAcctList[i]))
          {
            selectedAcct[acctList.indexOf(currAcctList[i])] = true;
          }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
        builder.setTitle(R.string.please_select);
        builder.setMultiChoiceItems(accountNames, selectedAcct,
            new DialogInterface.OnMultiChoiceClickListener()
            {

              @Override
              public void onClick(DialogInterface dialog, int which, boolean isChecked)
              {
                selectedAcct[which] = isChecked;
              }
            });
        builder.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {
                // Join the ticked names with commas in stored order, e.g. ticks on the first and
                // third of A,B,C give "A,C".
                String acctStr = "";
                for (int i = 0; i < accountNames.length; i++)
                {
                  if (selectedAcct[i])
                  {
                    if ("".equals(acctStr))
                    {
                      acctStr = accountNames[i];
                    }
                    else
                    {
                      acctStr = acctStr + "," + accountNames[i];
                    }
                  }
                }
                // Nothing ticked: fall back to the launching account, or to every stored account
                // when that was null, empty or "All", so the display does not end up empty.
                if ("".equals(acctStr))
                {
                  acctStr = (account == null || "".equals(account) || "All".equalsIgnoreCase(account))
                      ? Util.arrayToString(accountNames, ",") : account;
                }
                mAccountDisplay.setText(acctStr);
                String[] tmp = null;
                if (acctStr != null)
                {
                  tmp = acctStr.split(",");
                }
                // The flag follows how many names are now shown, then the list is rebuilt with it.
                if (tmp != null && tmp.length > 1)
                {
                  isMultipleAccounts = true;
                }
                else
                {
                  isMultipleAccounts = false;
                }
                createList();
              }
            });
        builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.cancel();
              }
            });
        // Select all writes every stored name into the display and rebuilds; the multiple-accounts
        // flag is then left to createList, which sets it when more than one name is shown.
        builder.setNeutralButton(R.string.select_all,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {
                // Writes only when there are names; createList runs either way.
                if (accountNames.length > 0)
                {
                  mAccountDisplay.setText(Util.arrayToString(accountNames, ","));
                }
                createList();
              }
            });
        builder.show();
      }
    });

    // Position matters: the timeMode extra, default 1 (the monthly entry), selects by index.
    String[] dateFilters = new String[3];
    dateFilters[0] = r.getString(R.string.weekly);
    dateFilters[1] = r.getString(R.string.monthly);
    dateFilters[2] = r.getString(R.string.yearly);
    itemList = new ArrayList<String>(Arrays.asList(dateFilters));
    ArrayAdapter<String> timeType = new ArrayAdapter<String>(this,
        R.layout.simple_spinner_item, itemList);
    timeType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mTimeTypeSpinner = (Spinner) findViewById(R.id.timeSpinner);
    mTimeTypeSpinner.setAdapter(timeType);
    final int timeMode = this.getIntent().getIntExtra("timeMode", 1);
    mTimeTypeSpinner.setSelection(timeMode);
    mTimeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
      {
        createList();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0)
      {

      }

    });
    // The period spinner is hidden, but its listener still calls createList whenever it reports a
    // selection.
    mTimeTypeSpinner.setVisibility(View.GONE);
    ArrayList<String> yearList = new ArrayList<String>();
    // Years found in the data, sorted as strings in reverse so the latest comes first. createList
    // uses only the selected position, as a negative year offset, not the year text.
    ChartNewUtil.retrieveYearList(mDbAdapter, yearList);
    Collections.sort(yearList, Collections.reverseOrder());

    ArrayAdapter<String> yearFilter = new ArrayAdapter<String>(this,
        R.layout.simple_spinner_item, yearList);
    yearFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mYearSpinner = (Spinner) findViewById(R.id.yearSpinner);
    mYearSpinner.setAdapter(yearFilter);
    mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
      {
        createList();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0)
      {

      }
    });
  }

  /**
   * Rebuilds the list from the display's accounts and the year spinner position. Any exception,
   * such as a date string that fails to parse, is printed and stops the rebuild partway, leaving
   * fields already changed.
   */
  private void createList()
  {
    try
    {

      String accounts = mAccountDisplay.getText().toString();
      accounts = ExpenseUtil2.processStr(accounts);

      // The processed account string goes straight inside the IN list.
      whereClause = "account in (" + accounts + ")";
      // When this setting reads "YES", rows with Account Transfer as category or subcategory are
      // left out of both years.
      if ("YES".equalsIgnoreCase(ExpenseUtil2.getValue(myApp, mDbAdapter, "excludeTransfer", "NO")))
      {
        whereClause = whereClause
            + " and (category!='Account Transfer' and subcategory!='Account Transfer')";
      }
      // Snapshot taken before the date range is added, so the previous-year clause gets only its
      // own range and not two conflicting ones.
      final String currWhere = whereClause;
      myData = new ArrayList<Map<String, Object>>();

      transType = "expense";
      String account = mAccountDisplay.getText().toString();
      String[] tmp = null;
      if (account != null)
      {
        tmp = account.split(",");
      }
      if (tmp != null && tmp.length > 1)
      {
        isMultipleAccounts = true;
      }

      HashMap<String, String> resultMap = new HashMap<String, String>();
      ExpenseAccountSummary.retrieveBeginEndDate(mDbAdapter, resultMap);

      SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat);
      // Position 0 asks for offset 0, position 1 for -1, and so on; the result is a "start - end"
      // pair in ExpenseManager.dateFormat, split on " - ".
      String yearPeriod = ExpenseUtil.getYear( - mYearSpinner.getSelectedItemPosition());
      String[] yearPeriodAr = yearPeriod.split(" - ");
      Date dt = sdf.parse(yearPeriodAr[0]);
      Calendar cal1 = Calendar.getInstance();
      cal1.setTime(dt);

      Date dt1 = sdf.parse(yearPeriodAr[1]);
      Calendar cal2 = Calendar.getInstance();
      cal2.setTime(dt1);
      
      // Push the end to the last millisecond of its day so any timestamp during the final day
      // passes the inclusive <= test; without it only the day's first instant would.
      cal2.set(Calendar.HOUR_OF_DAY, 23);
      cal2.set(Calendar.MINUTE, 59);
      cal2.set(Calendar.SECOND, 59);
      cal2.set(Calendar.MILLISECOND, 999);

      whereClause = whereClause + " AND expensed>="
          + cal1.getTimeInMillis() + " AND expensed<="
          + cal2.getTimeInMillis();
      
      // same period one year earlier, for the comparison columns
      cal1.add(Calendar.YEAR, -1);
      cal2.add(Calendar.YEAR, -1);
      
      // Built from currWhere, not whereClause, so it carries only the shifted range.
      String prevWhereClause = currWhere + " AND expensed>="
          + cal1.getTimeInMillis() + " AND expensed<="
          + cal2.getTimeInMillis();
      
      ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, whereClause, myData,
          "expensed DESC", isMultipleAccounts);
      ArrayList<Map<String, Object>> previousYear = new ArrayList<Map<String, Object>>();
      ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, prevWhereClause, previousYear,
          "expensed DESC", isMultipleAccounts);
      // Adds the previous-year columns and change percentages to each current row before the
      // totals below.
      combineMyData(myData, previousYear);
      double incomeAmt = 0;
      double expenseAmt = 0;
      // Rows arrive newest first, so walking backwards accumulates from the earliest month and
      // each row's totals cover the year up to its month. E.g. incomes 100, 200, 50 from oldest to
      // newest give incomeTotal 100, 300, 350; after the loop the sums cover every row.
      for (int x = (myData.size() - 1); x >= 0; x--)
      {
        Map<String, Object> tabData = myData.get(x);
        incomeAmt = incomeAmt + Util.convertStrToDouble((String) tabData.get("income"));
        expenseAmt = expenseAmt + Util.convertStrToDouble((String) tabData.get("expense"));
        tabData.put("incomeTotal", ExpenseUtil.convertToCurrencyWithMinus(incomeAmt));
        tabData.put("expenseTotal", ExpenseUtil.convertToCurrencyWithMinus(expenseAmt));
        tabData.put("balanceTotal",
            ExpenseUtil.convertToCurrencyWithMinus(incomeAmt - expenseAmt));
      }

      // Divide by the row count clamped to 1..12: an empty year gives averages of 0 instead of
      // dividing by zero, and 3 months totalling 300 expense average 100.
      long size = myData.size();
      if (size > 12)
      {
        size = 12;
      }
      
      if (size < 1)
      {
        size = 1;
      }
      avgExpense = expenseAmt / size;
      avgIncome = incomeAmt / size;
      TextView emailStr = (TextView) findViewById(R.id.incomeLabel);
      TextView mYearDisplay = (TextView) findViewById(R.id.expenseLabel);
      TextView mYearLabel = (TextView) findViewById(R.id.balanceLabel);
      emailStr.setText(getString(R.string.income) + "("+ getString(R.string.average) + ")");
      mYearDisplay.setText(getString(R.string.expense) + "("+ getString(R.string.average) + ")");
      mYearLabel.setText(getString(R.string.balance) + "("+ getString(R.string.average) + ")");
      
      TextView incomeAvg = (TextView) findViewById(R.id.incomeAverage);
      TextView expenseAvg = (TextView) findViewById(R.id.expenseAverage);
      TextView balanceAvg = (TextView) findViewById(R.id.balanceAverage);
      incomeAvg.setText(ExpenseUtil.convertToCurrencyWithMinus(avgIncome));
      expenseAvg.setText(ExpenseUtil.convertToCurrencyWithMinus(avgExpense));
      balanceAvg.setText(ExpenseUtil.convertToCurrencyWithMinus(avgIncome - avgExpense));
      // A zero balance sets no colour, so the view keeps whatever colour the previous run left.
      if ((avgIncome - avgExpense) < 0)
      {
        balanceAvg.setTextColor(Constants.RED);
      }
      if ((avgIncome - avgExpense) > 0)
      {
        balanceAvg.setTextColor(-16217592);
      }

      listview = (ListView) findViewById(android.R.id.list);
      // Each key is bound to the view at the same index; change keys that combineMyData did not
      // set, because the prior value was zero or absent, have no value in the row.
      adapter = new ColorAlternatvieAdapter1(this, myData,
          R.layout.expense_account_list_overview_monthly_row,
          new String[] { "dateRangeShortForm", "year", "yearPrev", "income", "expense", "subTotal", "incomePrev", "expensePrev", "subTotalPrev", "incomeChange", "expenseChange", "subTotalChange"},
          new int[] {R.id.dateRange, R.id.year, R.id.yearPrev, R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9});

      listview.setAdapter(adapter);
      listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
        {

          @SuppressWarnings("unchecked")
          Map<String, Object> item = (Map<String, Object>) adapter.getItemAtPosition(position);

          // The row's date is year-month; appending the first-day-of-month setting makes a
          // yyyy-MM-dd start. A null date turns into text that fails to parse, so the catch below
          // runs and nothing opens.
          String thisMonth = (String) item.get("date");
          if (thisMonth != null)
          {
            thisMonth = thisMonth.replace("'", "''");
          }
          
          try
          {

            thisMonth = thisMonth + "-" + ExpenseManager.firstDayOfMonth;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(thisMonth);

            String startDate = Util.convertDateFormat(thisMonth, "yyyy-MM-dd",
                ExpenseManager.dateFormat);
            Date newDate = date;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(newDate.getTime());
            // End of the month range: forward one month, then back one day. From day 1 of a 31-day
            // month this lands on day 31; with a later first day the range ends the day before
            // that day next month.
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DATE, -1);
            String endDate = ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(),
                ExpenseManager.dateFormat);

            // Appends to the field, which already holds the year range, so the month bounds only
            // narrow it.
            String newWhereClause = whereClause + " AND expensed>=" + ExpenseUtil2.getStartDate(startDate);
            newWhereClause = newWhereClause + " AND expensed<=" + ExpenseUtil2.getEndDate(endDate);

            // This local Bundle hides the myData list field inside the listener.
            Bundle myData = new Bundle();
            Intent intent = new Intent(myApp, ExpenseAccountExpandableList.class);
            myData.putString("title", startDate + " - " + endDate);
            myData.putString("account", mAccountDisplay.getText().toString());
            myData.putString("whereClause", newWhereClause);
            myData.putInt("highlightId", 1);
            intent.putExtras(myData);

            // Opened for a result so RESULT_OK from the detail screen triggers a rebuild in
            // onActivityResult.
            ExpenseAccountListOverviewMonthly.this.startActivityForResult(intent,
                ACTIVITY_ACCOUNT);

          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      });
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.account_list_overview_menu, menu);
    return true;
  }

  /**
   * Handled items return true; anything else goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.chart:

        Intent newIntent = new Intent(myApp, ChartNewMonthlyEndBalance.class);
        Bundle myData = new Bundle();
        myData.putString("title", getString(R.string.chart));
        myData.putString("type", "balance");
        // Passes the account field from the launching intent, not the accounts now shown, so
        // dialog changes do not reach the chart.
        myData.putString("account", account);
        newIntent.putExtras(myData);
        myApp.startActivity(newIntent);

        break;
      case R.id.email:
        sendReport();
        break;
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Rebuilds only for the drill-down request code and only on RESULT_OK; any other result leaves
   * the list as it is.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode)
    {
      case ACTIVITY_ACCOUNT:
        if (Activity.RESULT_OK == resultCode)
        {
          createList();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Changes each current-year row in place, adding year labels, a short date range and, from the
   * first previous-year row with the same month, the prior values and percentage changes. Each row
   * needs a "date" of year-month form and a "dateRange" of two dates joined by " - ", or a split
   * or index fails. Previous-year rows are only read.
   */
  public static void combineMyData(List<Map<String, Object>> currentYear, List<Map<String, Object>> previousYear)
  {
    for (int x = 0; x < currentYear.size(); x++)
    {
      Map<String, Object> curr = currentYear.get(x);
      String currDate = (String) curr.get("date");
      String[] currDateAr = currDate.split("-");
      
      // An unparsable year falls back to the current calendar year, and yearPrev is one less.
      int currYear = ExpenseUtil2.strToInt(currDateAr[0], Calendar.getInstance().get(Calendar.YEAR));

      curr.put("year", "" + currYear);
      curr.put("yearPrev", "" + (currYear - 1));
      
      String dateRange = (String) curr.get("dateRange");
      String[] dateRangeAr = dateRange.split(" - ");
      // Both ends of the range are rewritten into the month-day format from Util.dateFormatMMdd
      // for the narrow list column and the report.
      String dateShortFormat = ExpenseUtil.ConvertDateFormats(ExpenseManager.dateFormat, Util.dateFormatMMdd(), dateRangeAr[0]) + " - " +
          ExpenseUtil.ConvertDateFormats(ExpenseManager.dateFormat, Util.dateFormatMMdd(), dateRangeAr[1]);
      curr.put("dateRangeShortForm", dateShortFormat);

      // find the same month of the previous year
      for (int y = 0; y < previousYear.size(); y++)
      {
        Map<String, Object> prev = previousYear.get(y);
        String prevDate = (String) prev.get("date");
        String[] prevDateAr = prevDate.split("-");
        // Match on the month segment only, since the previous list was queried for the same range
        // shifted back a year.
        if (!currDateAr[1].equals(prevDateAr[1]))
        {
          continue;
        }
        
        String income = (String) prev.get("income");
        String expense = (String) prev.get("expense");
        String subTotal = (String) prev.get("subTotal");
        curr.put("incomePrev", income);
        curr.put("expensePrev", expense);
        curr.put("subTotalPrev", subTotal);
        
        // Percent change against the prior value, e.g. 120 now against 100 before gives 20%. A
        // zero prior value leaves the change key unset rather than dividing by zero.
        if (Util.convertStrToDouble(income) != 0)
        {
          double incomeChange = (Util.convertStrToDouble((String) curr.get("income")) -
              Util.convertStrToDouble(income)) * 100 / Util.convertStrToDouble(income);
          curr.put("incomeChange", ExpenseUtil.convertToCurrencyWithMinus(incomeChange) + "%");
         }
        if (Util.convertStrToDouble(expense) != 0)
        {
          double expenseChange = (Util.convertStrToDouble((String) curr.get("expense")) -
              Util.convertStrToDouble(expense)) * 100 / Util.convertStrToDouble(expense);
          curr.put("expenseChange", ExpenseUtil.convertToCurrencyWithMinus(expenseChange) + "%");
        }
        if (Util.convertStrToDouble(subTotal) != 0)
        {
          // A balance can be negative, so dividing by its absolute value keeps a positive result
          // meaning an increase: -50 before and -25 now give +50%, where a plain divide would give
          // -50%.
          double subTotalChange = (Util.convertStrToDouble((String) curr.get("subTotal")) -
              Util.convertStrToDouble(subTotal)) * 100 / Math.abs(Util.convertStrToDouble(subTotal));
          curr.put("subTotalChange", ExpenseUtil.convertToCurrencyWithMinus(subTotalChange) + "%");
        }
        // Stop at the first same-month row; a current row with no match gets no previous-year
        // keys.
        break;
      }
    }
  }
  
  /**
   * Builds an HTML report from myData and the averages as they stand, with no new query, and
   * passes it with a subject and a timestamped file name to Util.sendEmail.
   */
  private void sendReport()
  {
    StringBuffer strBuf = new StringBuffer();
    strBuf.append("<html><head><title>").
      append(getResources().getString(R.string.app_name) + "</title></head>");
    strBuf.append("<body style='font-family:arial'>");
    strBuf.append("<p><b>" + getResources().getString(R.string.account) + ": "
        + mAccountDisplay.getText().toString() +
        "</b></p>");
    // Prints the year text from the spinner's selected item.
    strBuf.append("<p><b>" + getString(R.string.monthly) + ": "
        + mYearSpinner.getSelectedItem() +
        "</b></p>");

    for (int i = 0; myData != null && i < myData.size(); i++)
    {
      Map<String, Object> tab = myData.get(i);
      String bg = "#FFFFFF";
      // Under integer division (i/2)*2 equals i only for even i, so rows 0, 2, 4 get the shaded
      // background.
      if ((i/2)*2 == i)
      {
        bg = "#FCF6CF";
      }
      strBuf.append("<table bgcolor=" + bg + " cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");
      strBuf.append("<tr align=center>");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, true, (String) tab.get("dateRangeShortForm"), 0, "20%", "BLACK", "left");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, true, (String) tab.get("year"), 0, "20%", "BLACK", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, true, (String) tab.get("yearPrev"), 0, "20%", "BLACK", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, true, getString(R.string.percent), 0, "20%", "BLACK", "right");
      strBuf.append("</tr>");
      strBuf.append("<tr align=center>");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, getString(R.string.income), 0, "20%", "BLACK", "left");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("income")), 0, "20%", "GREEN", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("incomePrev")), 0, "20%", "GREEN", "right");
      String incomeChangeColor = "BLACK";
      // The % sign is stripped so the text parses as a number; a positive change is green, a
      // negative one red, zero black.
      String incomeChangeStr = Util.utlStr((String) tab.get("incomeChange")).replace("%", "");
      if (Util.convertStrToDouble(incomeChangeStr) > 0)
      {
        incomeChangeColor = "GREEN";
      }
      if (Util.convertStrToDouble(incomeChangeStr) < 0)
      {
        incomeChangeColor = "RED";
      }
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("incomeChange")), 0, "20%", incomeChangeColor, "right");
      strBuf.append("</tr>");
      strBuf.append("<tr align=center>");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, getString(R.string.expense), 0, "20%", "BLACK", "left");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("expense")), 0, "20%", "RED", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("expensePrev")), 0, "20%", "RED", "right");
      String expenseChangeColor = "BLACK";
      String expenseChangeStr = Util.utlStr((String) tab.get("expenseChange")).replace("%", "");
      // Same sign rule as income, so a rise in expense is also shown green.
      if (Util.convertStrToDouble(expenseChangeStr) > 0)
      {
        expenseChangeColor = "GREEN";
      }
      if (Util.convertStrToDouble(expenseChangeStr) < 0)
      {
        expenseChangeColor = "RED";
      }
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("expenseChange")), 0, "20%", expenseChangeColor, "right");
      strBuf.append("</tr>");
      strBuf.append("<tr align=center>");
      // Balance cells colour the current value, the prior value and the change each by its own
      // sign.
      String subTotalStr = Util.utlStr((String) tab.get("subTotal")).replace("%", "");
      String subTotalColor = "BLACK";      
      if (Util.convertStrToDouble(subTotalStr) > 0)
      {
        subTotalColor = "GREEN";
      }
      if (Util.convertStrToDouble(subTotalStr) < 0)
      {
        subTotalColor = "RED";
      }
      String subTotalPrevStr = Util.utlStr((String) tab.get("subTotalPrev")).replace("%", "");
      String subTotalPrevColor = "BLACK";      
      if (Util.convertStrToDouble(subTotalPrevStr) > 0)
      {
        subTotalPrevColor = "GREEN";
      }
      if (Util.convertStrToDouble(subTotalPrevStr) < 0)
      {
        subTotalPrevColor = "RED";
      }
      String subTotalChangeStr = Util.utlStr((String) tab.get("subTotalChange")).replace("%", "");
      String subTotalChangeColor = "BLACK";      
      if (Util.convertStrToDouble(subTotalChangeStr) > 0)
      {
        subTotalChangeColor = "GREEN";
      }
      if (Util.convertStrToDouble(subTotalChangeStr) < 0)
      {
        subTotalChangeColor = "RED";
      }
      
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, getString(R.string.balance), 0, "20%", "BLACK", "left");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("subTotal")), 0, "20%", subTotalColor, "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("subTotalPrev")), 0, "20%", subTotalPrevColor, "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, Util.utlStr((String) tab.get("subTotalChange")), 0, "20%", subTotalChangeColor, "right");
      strBuf.append("</tr>");
      strBuf.append("</table>");
    }
      // The averages table uses the values from the last createList run; blank cells keep it at
      // the four columns of the month tables.
      strBuf.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");
      strBuf.append("<tr align=center>");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, getString(R.string.average), 0, "20%", "BLACK", "left");
      strBuf.append("</tr>");
      strBuf.append("<tr align=center>");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, getString(R.string.income), 0, "20%", "BLACK", "left");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, ExpenseUtil.convertToCurrencyWithMinus(avgIncome), 0, "20%", "GREEN", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, "&nbsp;", 0, "20%", "GREEN", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, "&nbsp;", 0, "20%", "GREEN", "right");
      strBuf.append("</tr>");
      strBuf.append("<tr align=center>");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, getString(R.string.expense), 0, "20%", "BLACK", "left");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, ExpenseUtil.convertToCurrencyWithMinus(avgExpense), 0, "20%", "RED", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, "&nbsp;", 0, "20%", "RED", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, "&nbsp;", 0, "20%", "RED", "right");
      strBuf.append("</tr>");
      String balanceAvgColor = "BLACK";
      if ((avgIncome - avgExpense) < 0)
      {
        balanceAvgColor = "RED";
      }
      if ((avgIncome - avgExpense) > 0)
      {
        balanceAvgColor = "GREEN";
      }

      strBuf.append("<tr align=center>");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, getString(R.string.balance), 0, "20%", "BLACK", "left");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, ExpenseUtil.convertToCurrencyWithMinus(avgIncome - avgExpense), 0, "20%", balanceAvgColor, "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, "&nbsp;", 0, "20%", "BLACK", "right");
      strBuf = ExpenseCustomActivities.createColumn(strBuf, false, "&nbsp;", 0, "20%", "BLACK", "right");
      strBuf.append("</tr>");
      strBuf.append("</table>");
    strBuf.append("</body></html>");
    
    // The timestamp makes each report's file name differ from one second to the next.
    String dateStr = Util.getCurrentDateTimeString("yyyy-MM-dd-HHmmss");
    String embededFileName = "EM-" + getResources().getString(R.string.account_summary) + "-" + dateStr + ".html";
    Util.sendEmail(this, getResources().getString(R.string.app_name) + ":" + embededFileName,
        getResources().getString(R.string.report_email_msg), strBuf.toString(), embededFileName);

  }
  
  /**
   * Only calls through to the superclass; nothing here rebuilds the list.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
}
