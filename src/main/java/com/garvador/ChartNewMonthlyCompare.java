/*
 * Draws a line chart comparing, day by day, the running total of expenses or income for each month
 * the user ticks among 26 checkboxes covering the current month and the 25 before it. createLayout
 * wires the account and category pickers and the checkboxes. Every change to either picker's text,
 * every checkbox click, the income toggle and an OK activity result call createLineChart. That
 * method first calls retrieveData, which builds monthlyWhereClause and fills dailyAmountMap
 * through retrieveDailyAmount, then turns the map into one cumulative data set per entry of
 * selectedMonths. Tapping a point opens a transaction list filtered to that month's period.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartNewMonthlyCompare extends AppCompatActivity {

    /**
     * Set to the activity itself in the constructor so the anonymous listeners can pass it as the
     * Context for pickers and intents.
     */
    private Context myApp;
    private String account;
    private TextView mAccountDisplay;
    private TextView mCategory;
    /**
     * Daily totals keyed by a yyyy-MM-dd date string and rebuilt from scratch on each redraw; a
     * day with no matching row has no key and reads as zero through getDouble.
     */
    Map<String, Double> dailyAmountMap;
    /**
     * Every configured account name, split from the comma-separated setting; retrieveData compares
     * its length with the number of displayed names to decide whether all accounts are charted.
     */
    String[] accountNamesArr;
    protected LineChart mChart2;
    private int textColor;
    private int barColor;
    private ExpenseDbAdapter mDbAdapter;
    int themeColorInt = 0;
    /**
     * Filter for the chart query, rebuilt by retrieveData each time; it carries account, transfer
     * and category conditions but no date range, so the map covers every matching day and
     * createLineChart picks the days it needs.
     */
    String monthlyWhereClause = "";
    /**
     * Month labels in year-month form without zero padding, newest first. Position i is both the
     * data set index and the color index in createLineChart, and the tap handler maps a data set
     * index back to a month through this list, so the two must stay in the same order.
     */
    ArrayList<String> selectedMonths = new ArrayList<>();
    private static final int ACTIVITY_ACCOUNT = 1;

    /**
     * Item id of the single menu entry that switches between expense and income mode.
     */
    private static final int INCOME_ID = 0;

    /**
     * True charts expense rows (every category but Income); false charts Income rows, and the
     * category picker then lists Income subcategories instead of categories.
     */
    boolean isExpense = true;
    static boolean isMultipleAccounts;

    private String xStr;
    private String yStr;

    /**
     * Defaults that hold until onCreate runs: black text unless the theme turns it white, and an
     * empty account until the intent extra is read.
     */
    public ChartNewMonthlyCompare() {
        this.textColor = Color.BLACK;
        this.barColor = Constants.RED;
        this.account = "";
        this.myApp = this;
        this.themeColorInt = 0;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_monthly_compare);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.monthly_compare_chart);
        this.mDbAdapter = new ExpenseDbAdapter(this);
        SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        int themeColor = settings.getInt("THEME_COLOR", 0);
        // Theme values 1 and anything above 3 use white chart text; other values keep the default
        // black.
        if (themeColor == 1 || themeColor > 3) {
            this.textColor = Color.WHITE;
        }
        // Must run after setContentView, because createLayout looks up all its views by id.
        this.createLayout();
    }

    private void createLayout() {
        mDbAdapter = new ExpenseDbAdapter(this);
        // The extra may be a list of names or the literal All; with All the display shows every
        // configured name instead, so later queries see real account names.
        this.account = getIntent().getStringExtra("account");

        mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(this.account);
        RelativeLayout mAccountLayout = (RelativeLayout) findViewById(R.id.accountLayout);
        String accountNames = ExpenseUtil2.getValue(this, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
        if ("All".equals(this.account)) {
            mAccountDisplay.setText(accountNames);
        }
        this.accountNamesArr = accountNames.split(",");
        mAccountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChartNewUtil.select(myApp, accountNamesArr, mAccountDisplay);
            }
        });
        // The watcher is attached after the initial setText calls above, so those do not trigger a
        // redraw before mChart2 is looked up further down; createLineChart needs the chart to be
        // non-null.
        mAccountDisplay.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change of the displayed accounts, including one made through the picker,
                // redraws the chart.
                createLineChart();
            }
        });

        mCategory = (TextView) findViewById(R.id.category);
        RelativeLayout mCategoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
        mCategoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExpenseUtil2.processStr(mAccountDisplay.getText().toString());
                // Expense mode offers every non-Income category; income mode offers the non-empty
                // subcategories of Income, matching how retrieveData and the tap handler filter in
                // each mode.
                String whereClause = (isExpense) ? "category!='Income'"
                        : "category='Income' and subcategory!=''";
                String columnName = (isExpense) ? "category"
                        : "subcategory";
                List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter,
                        whereClause, columnName);
                String[] categoryNamesArr = items.toArray(new String[items.size()]);
                ChartNewUtil.select(myApp, categoryNamesArr, mCategory);
            }
        });
        mCategory.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Picking or clearing a category redraws the chart with the new filter.
                createLineChart();
            }
        });


        final CheckBox m1 = (CheckBox) findViewById(R.id.m1);
        final CheckBox m2 = (CheckBox) findViewById(R.id.m2);
        final CheckBox m3 = (CheckBox) findViewById(R.id.m3);
        final CheckBox m4 = (CheckBox) findViewById(R.id.m4);
        final CheckBox m5 = (CheckBox) findViewById(R.id.m5);
        final CheckBox m6 = (CheckBox) findViewById(R.id.m6);
        final CheckBox m7 = (CheckBox) findViewById(R.id.m7);
        final CheckBox m8 = (CheckBox) findViewById(R.id.m8);
        final CheckBox m9 = (CheckBox) findViewById(R.id.m9);
        final CheckBox m10 = (CheckBox) findViewById(R.id.m10);
        final CheckBox m11 = (CheckBox) findViewById(R.id.m11);
        final CheckBox m12 = (CheckBox) findViewById(R.id.m12);

        final CheckBox m13 = (CheckBox) findViewById(R.id.m13);
        final CheckBox m14 = (CheckBox) findViewById(R.id.m14);
        final CheckBox m15 = (CheckBox) findViewById(R.id.m15);
        final CheckBox m16 = (CheckBox) findViewById(R.id.m16);
        final CheckBox m17 = (CheckBox) findViewById(R.id.m17);
        final CheckBox m18 = (CheckBox) findViewById(R.id.m18);
        final CheckBox m19 = (CheckBox) findViewById(R.id.m19);
        final CheckBox m20 = (CheckBox) findViewById(R.id.m20);
        final CheckBox m21 = (CheckBox) findViewById(R.id.m21);
        final CheckBox m22 = (CheckBox) findViewById(R.id.m22);
        final CheckBox m23 = (CheckBox) findViewById(R.id.m23);
        final CheckBox m24 = (CheckBox) findViewById(R.id.m24);
        final CheckBox m25 = (CheckBox) findViewById(R.id.m25);
        final CheckBox m26 = (CheckBox) findViewById(R.id.m26);

        // Label i is i months before today: index 0 is the current month and index 25 is 25 months
        // back. A new Calendar per pass keeps each subtraction relative to today, and MONTH is
        // zero-based, hence the +1; for March the label ends in -3 with no leading zero.
        final ArrayList months = new ArrayList();
        for (int i = 0; i < 26; i++) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -i);
            months.add(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1));
        }

        m1.setText((CharSequence) months.get(0));
        m2.setText((CharSequence) months.get(1));
        m3.setText((CharSequence) months.get(2));
        m4.setText((CharSequence) months.get(3));
        m5.setText((CharSequence) months.get(4));
        m6.setText((CharSequence) months.get(5));
        m7.setText((CharSequence) months.get(6));
        m8.setText((CharSequence) months.get(7));
        m9.setText((CharSequence) months.get(8));
        m10.setText((CharSequence) months.get(9));
        m11.setText((CharSequence) months.get(10));
        m12.setText((CharSequence) months.get(11));
        m13.setText((CharSequence) months.get(12));
        m14.setText((CharSequence) months.get(13));
        m15.setText((CharSequence) months.get(14));
        m16.setText((CharSequence) months.get(15));
        m17.setText((CharSequence) months.get(16));
        m18.setText((CharSequence) months.get(17));
        m19.setText((CharSequence) months.get(18));
        m20.setText((CharSequence) months.get(19));
        m21.setText((CharSequence) months.get(20));
        m22.setText((CharSequence) months.get(21));
        m23.setText((CharSequence) months.get(22));
        m24.setText((CharSequence) months.get(23));
        m25.setText((CharSequence) months.get(24));
        m26.setText((CharSequence) months.get(25));

        // Before any click only the first two boxes are read, so their checked state from the
        // layout decides which months the first chart shows.
        if (m1.isChecked()) {
            selectedMonths.add(m1.getText().toString());
        }
        if (m2.isChecked()) {
            selectedMonths.add(m2.getText().toString());
        }

        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt from scratch in box order m1 to m26 on each click, so it
                // stays newest first and holds no duplicates, whichever box changed.
                selectedMonths = new ArrayList<String>();
                if (m1.isChecked()) {
                    selectedMonths.add((String) months.get(0));
                }
                if (m2.isChecked()) {
                    selectedMonths.add((String) months.get(1));
                }
                if (m3.isChecked()) {
                    selectedMonths.add((String) months.get(2));
                }
                if (m4.isChecked()) {
                    selectedMonths.add((String) months.get(3));
                }
                if (m5.isChecked()) {
                    selectedMonths.add((String) months.get(4));
                }
                if (m6.isChecked()) {
                    selectedMonths.add((String) months.get(5));
                }
                if (m7.isChecked()) {
                    selectedMonths.add((String) months.get(6));
                }
                if (m8.isChecked()) {
                    selectedMonths.add((String) months.get(7));
                }
                if (m9.isChecked()) {
                    selectedMonths.add((String) months.get(8));
                }
                if (m10.isChecked()) {
                    selectedMonths.add((String) months.get(9));
                }
                if (m11.isChecked()) {
                    selectedMonths.add((String) months.get(10));
                }
                if (m12.isChecked()) {
                    selectedMonths.add((String) months.get(11));
                }
                if (m13.isChecked()) {
                    selectedMonths.add((String) months.get(12));
                }
                if (m14.isChecked()) {
                    selectedMonths.add((String) months.get(13));
                }
                if (m15.isChecked()) {
                    selectedMonths.add((String) months.get(14));
                }
                if (m16.isChecked()) {
                    selectedMonths.add((String) months.get(15));
                }
                if (m17.isChecked()) {
                    selectedMonths.add((String) months.get(16));
                }
                if (m18.isChecked()) {
                    selectedMonths.add((String) months.get(17));
                }
                if (m19.isChecked()) {
                    selectedMonths.add((String) months.get(18));
                }
                if (m20.isChecked()) {
                    selectedMonths.add((String) months.get(19));
                }
                if (m21.isChecked()) {
                    selectedMonths.add((String) months.get(20));
                }
                if (m22.isChecked()) {
                    selectedMonths.add((String) months.get(21));
                }
                if (m23.isChecked()) {
                    selectedMonths.add((String) months.get(22));
                }
                if (m24.isChecked()) {
                    selectedMonths.add((String) months.get(23));
                }
                if (m25.isChecked()) {
                    selectedMonths.add((String) months.get(24));
                }
                if (m26.isChecked()) {
                    selectedMonths.add((String) months.get(25));
                }
                // Redraws after every tick or untick; with nothing ticked the chart gets no data
                // sets.
                createLineChart();
            }
        };
        m1.setOnClickListener(o);
        m2.setOnClickListener(o);
        m3.setOnClickListener(o);
        m4.setOnClickListener(o);
        m5.setOnClickListener(o);
        m6.setOnClickListener(o);
        m7.setOnClickListener(o);
        m8.setOnClickListener(o);
        m9.setOnClickListener(o);
        m10.setOnClickListener(o);
        m11.setOnClickListener(o);
        m12.setOnClickListener(o);
        m13.setOnClickListener(o);
        m14.setOnClickListener(o);
        m15.setOnClickListener(o);
        m16.setOnClickListener(o);
        m17.setOnClickListener(o);
        m18.setOnClickListener(o);
        m19.setOnClickListener(o);
        m20.setOnClickListener(o);
        m21.setOnClickListener(o);
        m22.setOnClickListener(o);
        m23.setOnClickListener(o);
        m24.setOnClickListener(o);
        m25.setOnClickListener(o);
        m26.setOnClickListener(o);

        this.mChart2 = (LineChart) findViewById(R.id.chart2);

        // The first draw happens here, after mChart2 is assigned; the tap listener below is
        // attached afterwards.
        this.createLineChart();

        mChart2.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
                // A cumulative value of zero means nothing was recorded up to that day, so there
                // is nothing to list.
                if (entry == null || entry.getVal() == 0) {
                    return;
                }

                // Data set i was built from selectedMonths position i in createLineChart, which
                // recovers the tapped month.
                String month = selectedMonths.get(dataSetIndex);
                String date = month + "-" + ExpenseManager.firstDayOfMonth;
                try {
                    // SimpleDateFormat is lenient by default, so a single-digit month such as 3 in
                    // the label still parses against MM.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.US);
                    Date dt = formatter.parse(date);

                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(dt);

                    startCal.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);

                    long startDateTimeInMillis = startCal.getTimeInMillis();

                    // The end is the day before the next period starts, at 23:59:59.999. With
                    // firstDayOfMonth 1 and the March label the range runs from March 1 at
                    // midnight to March 31 at 23:59:59.999; with 15 it runs from March 15 to April
                    // 14.
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(dt);
                    endCal.add(Calendar.MONTH, +1);
                    endCal.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
                    endCal.add(Calendar.DAY_OF_MONTH, -1);
                    endCal.set(Calendar.HOUR_OF_DAY, 23);
                    endCal.set(Calendar.MINUTE, 59);
                    endCal.set(Calendar.SECOND, 59);
                    endCal.set(Calendar.MILLISECOND, 999);
                    long endDateTime11PM = endCal.getTimeInMillis();

                    // Expense mode keeps rows outside Income and income mode keeps only Income
                    // rows, both limited to the accounts shown in the display.
                    String str = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")" + " and category!='Income' ";
                    String whereClause = "expensed>=" + startDateTimeInMillis + " and expensed<" + endDateTime11PM + " and "
                            + ((isExpense) ? str : "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")" + " and category='Income' ");
                    // Same category narrowing as retrieveData, so the opened list matches the
                    // tapped line.
                    String xStr = mCategory.getText().toString();
                    if (!"".equals(xStr)) {
                        if (isExpense) {
                            whereClause = whereClause + "and category in (" + ExpenseUtil2.processStr(xStr) + ")";
                        } else {
                            whereClause = whereClause + "and category='Income'";
                            whereClause = whereClause + "and subcategory in (" + ExpenseUtil2.processStr(xStr) + ")";
                        }
                    }
                    Intent i = new Intent(myApp, ExpenseAccountExpandableList.class);

                    Bundle bundle = new Bundle();
                    // Passes the account field as retrieveData last set it, which is All when
                    // every configured account is shown, together with the where clause and the
                    // month label as title.
                    bundle.putString("account", account);
                    bundle.putString("whereClause", whereClause);
                    bundle.putString("title", month);
                    i.putExtras(bundle);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * Builds monthlyWhereClause from the current account and category displays, then refills
     * dailyAmountMap through retrieveDailyAmount.
     */
    private void retrieveData(List<Map<String, Object>> rows) {
        try {

            // The account field is overwritten from the display; when the number of
            // comma-separated names equals the number of configured accounts it collapses to All,
            // for example three names picked out of three configured.
            this.account = mAccountDisplay.getText().toString();
            if (this.account != null) {
                String[] split = this.account.split(",");
                if (split.length == this.accountNamesArr.length) {
                    this.account = "All";
                }
            }
            this.monthlyWhereClause = "account in ("
                    + ExpenseUtil2.processStr(mAccountDisplay.getText()
                    .toString()) + ")";
            // With All or no account, the account list comes from ExpenseManager.myAccountNames
            // instead of the display text.
            if ("All"
                    .equalsIgnoreCase(this.account)
                    || "".equalsIgnoreCase(this.account)) {
                this.monthlyWhereClause = "account in ("
                        + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";
            }

            // Transfers between accounts are dropped when the excludeTransfer setting is YES, and
            // also whenever every account is charted.
            String excludeTransfer = ExpenseUtil2.getValue(myApp, mDbAdapter, "excludeTransfer", "NO");
            if ("YES".equalsIgnoreCase(excludeTransfer)
                    || "All"
                    .equalsIgnoreCase(this.account)
                    || "".equalsIgnoreCase(this.account)) {
                this.monthlyWhereClause += " and (category!='Account Transfer' and subcategory!='Account Transfer')";
            }

            String accountStr = mAccountDisplay.getText().toString();
            // Per-account currency rates are applied in retrieveDailyAmount only while this flag
            // is true. This method sets it from the current account text on every redraw, and it
            // is static, so it is shared by every instance.
            isMultipleAccounts = !"".equals(accountStr) && accountStr.split(",").length > 1;

            String xStr = mCategory.getText().toString();
            // A chosen category narrows the query: by category in expense mode, by Income
            // subcategory in income mode.
            if (!"".equals(xStr)) {
                if (isExpense) {
                    this.monthlyWhereClause += "and category in ("
                            + ExpenseUtil2.processStr(xStr) + ")";
                } else {
                    this.monthlyWhereClause += "and category='Income'";
                    this.monthlyWhereClause += "and subcategory in ("
                            + ExpenseUtil2.processStr(xStr) + ")";
                }
            }
            // A fresh map per call keeps totals from a previous account or category choice out of
            // the new chart.
            this.dailyAmountMap = new HashMap<String, Double>();
            retrieveDailyAmount(this.mDbAdapter, this.monthlyWhereClause,
                    this.dailyAmountMap, "expensed ASC", this.isExpense, isMultipleAccounts);
        } catch (Exception e) {
            // Any failure is printed, and the chart is then drawn from whatever dailyAmountMap
            // holds at that point.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole chart from the current selections; every listener calls it, and it
     * expects mChart2 to be set already.
     */
    private void createLineChart() {
        this.mChart2.setVisibility(View.VISIBLE);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        this.retrieveData(rows);

        // Legend labels, in the same order as selectedMonths.
        String[] mMonths = this.selectedMonths.toArray(new String[]{});

        mChart2.setDrawGridBackground(false);

        // no description text
        mChart2.setDescription("");
        mChart2.setHighlightEnabled(true);

        // enable touch gestures
        mChart2.setTouchEnabled(true);

        // enable scaling and dragging
        mChart2.setDragEnabled(true);
        mChart2.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart2.setPinchZoom(true);

        YAxis leftAxis = mChart2.getAxisLeft();
        leftAxis.setTextColor(this.textColor); // set the color
        // The axis scales to the data range rather than starting at zero.
        leftAxis.setStartAtZero(false);

        YAxis rightAxis = mChart2.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = mChart2.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setTextColor(this.textColor); // set the color

        // Builds 31 day labels starting at firstDayOfMonth of the current month: the calendar
        // steps back one day, then forward one day per label. With firstDayOfMonth 25 in a 30-day
        // month the labels read 25 to 30, then 1 to 25. Every month's data set is placed against
        // these labels by index only.
        ArrayList<String> xVals = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
        cal.add(Calendar.DATE, -1);
        for (int i = 0; i < 31; i++) {
            cal.add(Calendar.DATE, 1);
            xVals.add(cal.get(Calendar.DAY_OF_MONTH) + "");
        }

        // One Calendar is reused for every month; YEAR, MONTH and DATE are all set again on each
        // pass.
        Calendar c1 = Calendar.getInstance();

        ArrayList<LineDataSet> lineDataSets = new ArrayList<LineDataSet>();

        for (int i = 0; i < this.selectedMonths.size(); i++) {
            String m1 = this.selectedMonths.get(i);
            String[] split = m1.split("-");
            c1.set(Calendar.YEAR, Util.convertStrToInt(split[0]));
            c1.set(Calendar.MONTH, Util.convertStrToInt(split[1]) - 1);

            ArrayList<Entry> vals = new ArrayList<Entry>();

            // maxDay is the length of the month in which the period starts; stepping back one day
            // lets the first add inside the loop land on firstDayOfMonth itself.
            c1.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            int maxDay = c1.getActualMaximum(Calendar.DAY_OF_MONTH);
            c1.add(Calendar.DATE, -1);
            // Running sum, so each point is the total from the period's first day up to that day;
            // days of 10 and 5 give points 10 and 15.
            double totalAmount = 0;
            for (int j = 0; j < xVals.size(); j++) {
                // Points stop at the period's real length, which equals the length of the month
                // in which it starts, so a 30-day period gets 30 points and no day from the next
                // period.
                if (j == maxDay) {
                    break;
                }
                c1.add(Calendar.DATE, 1);
                String date = ExpenseUtil.covertDateLongToStr(c1.getTimeInMillis(), "yyyy-MM-dd");
                Double getDouble = this.dailyAmountMap.get(date);
                double value = getDouble(getDouble);
                totalAmount += value;
                vals.add(new Entry((float) totalAmount, j));
            }
            LineDataSet setComp1 = new LineDataSet(vals, mMonths[i]);
            setComp1.setLineWidth(2.5f);
            setComp1.setCircleSize(4f);
            // The color is chosen by position in selectedMonths.
            setComp1.setColor(Constants.colors[i]);

            lineDataSets.add(setComp1);
        }

        // create a data object with the datasets
        LineData data = new LineData(xVals, lineDataSets);

        // Values are not printed next to the points.
        data.setDrawValues(false);

        // set data
        mChart2.setData(data);
        mChart2.invalidate();

        Legend l = mChart2.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setTextColor(this.textColor); // set the color

        // Circles are switched off on the data sets after they are set on the chart, and the
        // second invalidate redraws with that change.
        for (LineDataSet lineDataSet : mChart2
                .getData().getDataSets()) {
            lineDataSet.setDrawCircles(false);
        }

        mChart2.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single item toggles expense and income mode; its title names the mode a tap switches
        // to.
        super.onCreateOptionsMenu(menu);
        menu.add(0, INCOME_ID, 0, R.string.income).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case INCOME_ID:
                this.isExpense = !this.isExpense;
                if (!this.isExpense) {
                    setTitle(R.string.monthly_income_chart);
                    item.setTitle(R.string.expense);
                }
                if (this.isExpense) {
                    setTitle(R.string.monthly_expense_chart);
                    item.setTitle(R.string.income);
                }
                // Category names differ between the two modes, so the filter is cleared before
                // redrawing.
                mCategory.setText(null);
                this.createLineChart();
                return true;
            case android.R.id.home:
                // Home goes back, and the call still falls through to the superclass.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any request that returns OK redraws the chart, whatever its request code.
        if (RESULT_OK == resultCode) {
            this.createLineChart();
        }

    }

    /**
     * Runs the where clause through fetchExpense with the given sort order and adds each row's
     * amount into the map under its yyyy-MM-dd date, so several rows on one day add up: 12.5 and
     * 7.5 on the same day store 20.0. The adapter is opened at the start and closed at the end.
     */
    public static void retrieveDailyAmount(ExpenseDbAdapter mDbAdapter,
                                           String whereClause, Map<String, Double> dailyAmountMap,
                                           String sortOrder, boolean isExpense, boolean isMultipleAccounts) {
        mDbAdapter.open();
        Cursor cursor = mDbAdapter.fetchExpense(whereClause,
                sortOrder);
        // A null map is replaced by a local one, whose totals stay inside this method.
        Map<String, Double> accountAmountMap = dailyAmountMap;
        if (accountAmountMap == null) {
            accountAmountMap = new HashMap<String, Double>();
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int accountColIndex = cursor
                        .getColumnIndex("account");
                int expenseColIndex = cursor
                        .getColumnIndex("amount");
                int expenseDateColIndex = cursor
                        .getColumnIndex("expensed");
                int categoryColIndex = cursor
                        .getColumnIndex("category");
                do {
                    String accountStr = cursor.getString(accountColIndex);
                    String amountStr = cursor.getString(expenseColIndex);
                    long expenseDateLong = cursor.getLong(expenseDateColIndex);
                    String categoryStr = cursor.getString(categoryColIndex);
                    // Amounts are converted with the rate stored for the row's account only when
                    // several accounts are charted and a rate table exists.
                    if (ExpenseManager.allRetrieveCurrencyRate != null && isMultipleAccounts) {
                        String exchangeRate = ExpenseManager.allRetrieveCurrencyRate.get(accountStr);
                        amountStr = ExpenseUtil2.applyRate(amountStr, exchangeRate);
                    }
                    String dateStr = ExpenseUtil.covertDateLongToStr(
                            expenseDateLong, "yyyy-MM-dd");
                    Double d = accountAmountMap.get(dateStr);

                    // The Income check repeats the category split in code, case-insensitively, so
                    // a where clause without a category condition still yields only expense rows
                    // or only Income rows.
                    if (isExpense) {
                        if (!"Income"
                                .equalsIgnoreCase(categoryStr)) {
                            accountAmountMap.put(
                                    dateStr,
                                    getDouble(d)
                                            + Util.convertStrToDouble(amountStr));
                        }
                    }
                    if (!isExpense) {
                        if ("Income"
                                .equalsIgnoreCase(categoryStr)) {
                            accountAmountMap.put(
                                    dateStr,
                                    getDouble(d)
                                            + Util.convertStrToDouble(amountStr));
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        mDbAdapter.close();
    }

    /**
     * Turns a missing map value into 0, so days with no rows add nothing to running totals.
     */
    public static double getDouble(Double value) {
        if (value == null) {
            return 0;
        }
        return value.doubleValue();
    }

}
