/*
 * Shows a line chart of monthly expense, income and balance totals for one or more accounts, with
 * an option to email the chart. onCreate picks the text colour from the stored theme, then
 * createLayout wires up the account picker and draws the first chart. Each change to the account
 * text calls createLineChart, which uses retrieveData to build a where clause and fill a list of
 * per-month maps, turns those maps into numeric series and rebuilds the chart. The "type" intent
 * extra decides which series are drawn. The account text, the where clause and the
 * multiple-accounts flag are fields shared across these calls.
 */
package com.garvador;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ChartNewMonthlyExpenseIncomeBalance extends AppCompatActivity implements
		OnChartValueSelectedListener {
    private static final int ACTIVITY_ACCOUNT = 1;
	private ExpenseDbAdapter mDbAdapter;
    private TextView mAccountDisplay;
    /**
     * Static, so it is shared by every instance of this activity; retrieveData overwrites it on
     * each redraw.
     */
    static boolean isMultipleAccounts = false;
    /**
     * The full list of configured account names. retrieveData compares its length with the
     * displayed selection to decide whether all accounts are chosen.
     */
    String[] accountNamesArr;
    private Spinner mDateSpinner;
    private Spinner mTypeSpinner;
    protected BarChart mChart1;
    protected LineChart mChart2;
    /**
     * Black by default and switched to white in onCreate for dark themes; the axes, values and
     * legend all use it.
     */
    private int textColor = Color.BLACK;
    private int barColor = Constants.RED;
    private String account="", xStr, yStr;
    /**
     * The activity itself, used as the Context inside the anonymous listeners below.
     */
    private Context myApp = this;
    /**
     * Menu item id for the email action, matched in onOptionsItemSelected.
     */
    private static final int EMAIL_ID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the theme call.
        ExpenseUtil2.setThemeActionBar1(this, true);

        setContentView(R.layout.chart_new_monthly);
        ExpenseUtil2.setupInsets(this);

        setTitle(getIntent().getStringExtra("title"));
		mDbAdapter = new ExpenseDbAdapter(this);

        SharedPreferences settings = getSharedPreferences(
                "MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        // Defaults to 0 when unset. Theme values 1 and 4 or higher count as dark. For example, 2
        // keeps black text and 5 switches to white.
        int themeColor = settings.getInt("THEME_COLOR", 0);
        // Dark themes use white text
        if (themeColor == 1
                || themeColor > 3) {
            textColor = Color.WHITE;
        }

        // Must follow the colour choice, because createLayout draws the chart straight away using
        // textColor.
        createLayout();
    }

    int themeColorInt = 0;
    private void createLayout() {
        // Replaces the adapter created in onCreate with a new one.
        mDbAdapter = new ExpenseDbAdapter(this);
        account = getIntent().getStringExtra("account");
        mAccountDisplay = (TextView) this.findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(account);
        RelativeLayout accountLayout = (RelativeLayout)this.findViewById(R.id.accountLayout);
        // A comma-separated list of account names, defaulting to a single "Personal Expense".
        String myAccountListStr = ExpenseUtil2.getValue(this, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
        // When the intent asks for "All", the display shows every name. retrieveData then sees a
        // matching count and maps the selection back to "All".
        if("All".equals(account)) {
            mAccountDisplay.setText(myAccountListStr);
        }
        accountNamesArr = myAccountListStr.split(",");
        // Tapping the account row opens ChartNewUtil.select, which writes the chosen accounts into
        // mAccountDisplay.
        accountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChartNewUtil.select(myApp, accountNamesArr,mAccountDisplay);
            }
        });
        // Added after the initial setText calls, so only later account changes trigger a redraw.
        // The first chart comes from the createLineChart call at the end of createLayout.
        mAccountDisplay.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after){
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count){
                createLineChart();
            }
        });
        mTypeSpinner = (Spinner) findViewById(R.id.typeSpinner);
        // Both spinners are hidden. The series shown comes from the intent's "type" extra instead.
        mTypeSpinner.setVisibility(View.GONE);
        mDateSpinner = (Spinner) findViewById(R.id.dateSpinner);
        mDateSpinner.setVisibility(View.GONE);
        mChart1 = (BarChart) findViewById(R.id.chart1);
        mChart2 = (LineChart) findViewById(R.id.chart2);
        createLineChart();
    }

    String monthlyWhereClause = "";
    boolean isBar = true;

    /**
     * Fills the caller's list. Any exception is only printed, so the list may be left empty or
     * partial and the chart then shows fewer months.
     */
    private void retrieveData(List<Map<String, Object>> myListMonthly) {
        try {
            account = mAccountDisplay.getText().toString();

            // Only the count of names is compared. With configured "A,B", a display of "B,A"
            // becomes "All".
            if(account!=null && account.split(",").length == accountNamesArr.length) {
                account = "All";
            }

            // By default the query is limited to exactly the accounts shown in the display.
            monthlyWhereClause = "account in ("
                    + ExpenseUtil2.processStr(mAccountDisplay.getText()
                    .toString()) + ")";
            // For "All" or an empty selection, the clause is rebuilt from
            // ExpenseManager.myAccountNames and always excludes Account Transfer rows, whatever
            // the excludeTransfer setting says.
            if ("All".equalsIgnoreCase(account) || "".equalsIgnoreCase(account)) {
                monthlyWhereClause = "(category!='Account Transfer' and subcategory!='Account Transfer') and account in ("
                        + ExpenseUtil2.processStr(ExpenseManager.myAccountNames)
                        + ")";
            }

            String excludeTransfer = ExpenseUtil2.getValue(myApp, mDbAdapter, "excludeTransfer", "NO");
            if ("YES".equalsIgnoreCase(excludeTransfer)) {
                monthlyWhereClause += " and (category!='Account Transfer' and subcategory!='Account Transfer')";
            }

            String accntText = mAccountDisplay.getText().toString();
            // True only when more than one account is listed, set on every redraw.
            isMultipleAccounts = !"".equals(accntText) && accntText.split(",").length > 1;
            // End of the current (possibly shifted) month
            Calendar calendar = Calendar.getInstance();
            // A month may start on a day other than the 1st, and it then ends the day before. With
            // 15, months run from the 15th to the 14th.
            int firstDayOfMonth = ExpenseUtil2.getValue(this, mDbAdapter,
                    "firstDayOfMonth", 1);
            // Day 1 gives 0 here, so the end becomes the last day of the current month. For
            // example, that is 31 in a 31-day month.
            int lastDayOfMonth = firstDayOfMonth - 1;
            if (lastDayOfMonth < 1) {
                lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            // Example with day 15: on the 20th the calendar moves to next month, ending on the
            // 14th; on the 10th it stays, ending on the 14th of this month. The check against 1
            // stops every date from shifting a month when months start on the 1st.
            if (calendar.get(Calendar.DAY_OF_MONTH) >= firstDayOfMonth
                    && firstDayOfMonth != 1) {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            // Set to the last millisecond of that day, so the whole final day is included when it
            // is compared against the expensed column.
            long endDate = calendar.getTimeInMillis();
            monthlyWhereClause += " and expensed<=" + endDate;

            // Ascending order puts the oldest month first, which becomes the left end of the x
            // axis.
            ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, monthlyWhereClause, myListMonthly, "expensed ASC", isMultipleAccounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole chart on each call, showing the line chart and hiding the bar chart.
     */
    private void createLineChart() {
        mChart2.setVisibility(View.VISIBLE);
        mChart1.setVisibility(View.GONE);

        List<Map<String, Object>> myListMonthly = new ArrayList<Map<String, Object>>();
        retrieveData(myListMonthly);
        int i = 0;
        String yearMonth = "";
        String expenseTotal = "";
        String incomeTotal = "";
        String balanceTotal = "";
        String[] dateArr = new String[myListMonthly.size()];
        String[] expenseArr = new String[myListMonthly.size()];
        String[] incomeArr = new String[myListMonthly.size()];
        String[] balanceArr = new String[myListMonthly.size()];
        for (i = 0; i < myListMonthly.size(); i++) {
            Map<String, Object> item = myListMonthly.get(i);
            yearMonth = ExpenseUtil.utlStr((String) item.get("date"));
            // Commas and minus signs are stripped, then parentheses become a leading minus. So
            // "(1,234.50)" gives "-1234.50", while "-1,234.50" gives "1234.50".
            expenseTotal = ExpenseUtil.utlStr((String) item.get("expense")).replaceAll(",", "").replaceAll("-", "");
            if (expenseTotal.indexOf("(") != -1) {
                expenseTotal = expenseTotal.replace("(", "-").replace(")", "");
            }
            // Income loses commas and minus signs, but parentheses are not converted.
            incomeTotal = ExpenseUtil.utlStr((String) item.get("income")).replaceAll(",", "").replaceAll("-", "");
            // Balance keeps its own minus sign and commas; only parentheses are turned into a
            // leading minus.
            balanceTotal = ExpenseUtil.utlStr((String) item.get("subTotal"));
            if (balanceTotal.indexOf("(") != -1) {
                balanceTotal = balanceTotal.replace("(", "-").replace(")", "");
            }
            dateArr[i] = yearMonth;
            expenseArr[i] = expenseTotal;
            incomeArr[i] = incomeTotal;
            balanceArr[i] = balanceTotal;
        }

        int count = myListMonthly.size();
        // Three series in a fixed order: 0 is expense, 1 is income and 2 is balance, matching
        // names[].
        int count2 = 3;

        String names[] = {getResources().getString(R.string.expense),
                getResources().getString(R.string.income),
                getResources().getString(R.string.balance)};

        mChart2.setDrawGridBackground(false);
        mChart2.setDescription("");
        mChart2.setHighlightEnabled(true);
        mChart2.setTouchEnabled(true);
        mChart2.setDragEnabled(true);
        mChart2.setScaleEnabled(true);
        mChart2.setPinchZoom(true);

        YAxis leftAxis = mChart2.getAxisLeft();
        leftAxis.setTextColor(textColor);
        // Not forced to start at zero, so negative balances and narrow ranges still fit the axis.
        leftAxis.setStartAtZero(false);
        mChart2.getAxisRight().setEnabled(false);

        XAxis xAxis = mChart2.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setTextColor(textColor);

        ArrayList<String> xVals = new ArrayList<String>();
        for (int k = 0; k < count; k++) {
            xVals.add(dateArr[k]);
        }

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

        // One data set each for expense, income and balance
        for (int j = 0; j < count2; j++) {

            ArrayList<Entry> yVals = new ArrayList<Entry>();
            for (int k = 0; k < count; k++) {
                double val = 0;
                if (j == 0) {
                    val = Util.convertStrToDouble(expenseArr[k]);
                }
                if (j == 1) {
                    val = Util.convertStrToDouble(incomeArr[k]);
                }
                if (j == 2) {
                    val = Util.convertStrToDouble(balanceArr[k]);
                }
                // The entry's x index k matches the position of that month's label in xVals.
                yVals.add(new Entry((float) (val), k));
            }

            LineDataSet set1 = new LineDataSet(yVals, names[j]);
            set1.setLineWidth(2.5f);
            set1.setCircleSize(4f);
            // Expense is red, income is green and balance is blue.
            int lineColor = Constants.RED;
            if (j == 1)
                lineColor = Constants.GREEN;
            if (j == 2)
                lineColor = Color.BLUE;
            set1.setColor(lineColor);
            set1.setCircleColor(lineColor);
            // Type "expense" adds only series 0 and "income" only series 1. "balance" adds all
            // three, and any other type adds none.
            if (j == 0 && "expense".equalsIgnoreCase(getIntent().getStringExtra("type"))) {
                dataSets.add(set1);
            }
            if (j == 1 && "income".equalsIgnoreCase(getIntent().getStringExtra("type"))) {
                dataSets.add(set1);
            }
            if ("balance".equalsIgnoreCase(getIntent().getStringExtra("type"))) {
                dataSets.add(set1);
            }
        }

        LineData data = new LineData(xVals, dataSets);
        data.setValueTextColor(textColor);

        mChart2.setData(data);
        mChart2.invalidate();

        Legend l = mChart2.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setTextColor(textColor);

        List<LineDataSet> sets = mChart2.getData().getDataSets();

        // Animates both axes over 3000 ms each.
        mChart2.animateX(3000);
        mChart2.animateY(3000);

        // Cubic lines and fill are set on the sets the chart already holds, so a second invalidate
        // is needed to redraw them.
        for (LineDataSet set : sets) {
            set.setDrawCubic(true);
            set.setDrawFilled(true);
        }
        mChart2.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The email action shows in the action bar when there is room.
        menu.add(0, EMAIL_ID, 0, R.string.email_report).setIcon(R.drawable.ic_action_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home goes back, then falls through to the superclass handler.
            case android.R.id.home:
                onBackPressed();
                break;
            case EMAIL_ID:
                sendChart();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Captures the chart as currently drawn. The file is named after the title plus ".png", and
     * the text is prefixed with the selected accounts.
     */
    private void sendChart() {
        Bitmap myChartBitmap = mChart2.getChartBitmap();

        String fileName = getIntent().getStringExtra("title")+".png";
        String preTxt = getResources().getString(R.string.account)+": "+mAccountDisplay.getText().toString()+"\n";
        ChartNewUtil.sendChart(myApp, myChartBitmap, fileName, preTxt);
    }

    /**
     * colType 1 reads expense, 2 reads income, and 3 reads balance with parentheses turned into a
     * minus. Any other value keeps expense. Besides the average it returns, it rebuilds xStr and
     * yStr as comma-joined month labels and values.
     */
    private String getChartData(List<Map<String, Object>> myListMonthly, int colType) {
        double sumExpenseAmt = 0;
        double expAmt = 0;
        double avgExpenseAmt = 0;
        String expenseTotal = "";
        for (int i = 0; i < myListMonthly.size(); i++) {
            Map<String, Object> item = myListMonthly.get(i);
            String yearMonth = ExpenseUtil.utlStr((String) item.get("date"));
            expenseTotal = ExpenseUtil.utlStr((String) item.get("expense"));
            if (colType == 1) {
                expenseTotal = ExpenseUtil.utlStr((String) item.get("expense"));
            }
            if (colType == 2) {
                expenseTotal = ExpenseUtil.utlStr((String) item.get("income"));
            }
            if (colType == 3) {
                expenseTotal = ExpenseUtil.utlStr((String) item.get("subTotal"));
                if (expenseTotal.indexOf("(") != -1) {
                    expenseTotal = expenseTotal.replace("(", "-").replace(")", "");
                }
            }
            expenseTotal = expenseTotal.replaceAll(",", "");
            // The first item starts both strings and later items are appended, so each call
            // replaces the strings from earlier calls.
            if (i == 0) {
                xStr = yearMonth;
                yStr = expenseTotal;
            } else {
                xStr = xStr + "," + yearMonth;
                yStr = yStr + "," + expenseTotal;
            }

            expAmt = Util.convertStrToDouble(expenseTotal);
            sumExpenseAmt += expAmt;
        }
        avgExpenseAmt = sumExpenseAmt;

        // For an empty list the sum stays 0 and is returned as is, which avoids dividing by zero.
        // Values 100 and 300 average to 200.
        if (myListMonthly.size() > 0) {
            avgExpenseAmt = sumExpenseAmt / myListMonthly.size();
        }
        return ExpenseUtil.convertToCurrencyWithMinus(avgExpenseAmt);
    }

    /**
     * Chart selection callback. A null entry returns early.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null) {
            return;
        }
        e.getVal();
    }

    @Override
    public void onNothingSelected() {
    }

}
