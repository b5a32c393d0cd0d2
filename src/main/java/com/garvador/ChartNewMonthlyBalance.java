/*
 * Draws monthly totals for the chosen accounts and date range as one combined chart: a bar for
 * each period's balance, red when negative and green otherwise, with expense and income lines
 * drawn over it. createLayout wires the account selector and the from/to date buttons so that any
 * change to the account text or a newly picked date reruns createLineChart. createLineChart asks
 * retrieveData for rows; retrieveData builds a where clause and fills a list of maps holding
 * "date", "expense", "income" and "subTotal" strings through
 * ExpenseUtil2.retrieveMonthlyActivities. Those strings have separators and parenthesized
 * negatives rewritten before plotting. createLayout must set mAccountDisplay, accountNamesArr and
 * both date buttons before createLineChart runs, since retrieveData reads them all.
 */
package com.garvador;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartNewMonthlyBalance extends AppCompatActivity implements OnChartValueSelectedListener {
    protected CombinedChart mChart2;

    /**
     * textColor is switched to white in onCreate for dark theme values and applied to axes, values
     * and the legend on each redraw.
     */
    private int textColor = Color.BLACK, barColor = Constants.RED;

    private TextView mAccountDisplay;
    private String account = "";
    private static final int ACTIVITY_ACCOUNT = 1;
    private static final int EMAIL_ID = 2;

    private Button fromDate;
    private Button toDate;
    private Context myApp = this;
    private ExpenseDbAdapter mDbAdapter;
    /**
     * Every configured account name; retrieveData treats a selection with this many
     * comma-separated names as "All".
     */
    String[] accountNamesArr;
    /**
     * xStr and yStr collect comma-joined dates and values, rebuilt by getChartData from the first
     * row onward.
     */
    private String xStr;
    private String yStr;
    /**
     * True when the displayed account text holds more than one comma-separated name; it is
     * recomputed on every query and passed to retrieveMonthlyActivities. Being static, its value
     * is shared by all instances.
     */
    static boolean isMultipleAccounts;

    int themeColorInt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_combine);
        ExpenseUtil2.setupInsets(this);
        Intent myIntent = getIntent();
        setTitle(myIntent.getStringExtra("title"));
        mDbAdapter = new ExpenseDbAdapter(this);
        // Theme code defaults to 0; codes 0, 2 and 3 keep black text while 1 and anything above 3
        // switch to white, and this must happen before createLayout because it draws the first
        // chart.
        SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        int themeColor = settings.getInt("THEME_COLOR", 0);
        if (themeColor == 1 || themeColor > 3) textColor = Color.WHITE;
        createLayout();
    }

    private void createLayout() {
        // Replaces the adapter made in onCreate with a new one.
        mDbAdapter=new ExpenseDbAdapter(this);
        String account=getIntent().getStringExtra("account");
        this.account=account;
        mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(account);
        RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.accountLayout);
        // Stored account names are comma separated, defaulting to "Personal Expense"; when the
        // intent asks for "All", the full list is displayed so that the query sees every name.
        final String accountNames=ExpenseUtil2.getValue(this, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
        if("All".equals(account)) mAccountDisplay.setText(accountNames);
        accountNamesArr = accountNames.split(",");
        accountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selector is given mAccountDisplay, and any change to that view's text
                // redraws the chart through the watcher below.
                ChartNewUtil.select(myApp, accountNamesArr, mAccountDisplay);
            }
        });
        // Registered after the initial setText calls, so those do not trigger a redraw; the first
        // draw comes from the last line of createLayout.
        mAccountDisplay.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change reruns the whole query and rebuilds the chart.
                createLineChart();
            }
        });

        fromDate=(Button) findViewById(R.id.fromDate);
        toDate=(Button) findViewById(R.id.toDate);

        View.OnClickListener dateClickListener=new View.OnClickListener() {
            public void onClick(final View v) {
                // The picker opens on the date already shown on the tapped button, or on today if
                // the button is empty; a parse failure is printed and also leaves today.
                final Calendar c = Calendar.getInstance();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
                    if(v.getId()==R.id.fromDate){
                        if(!"".equals(fromDate.getText().toString())){
                            c.setTime(sdf.parse(fromDate.getText().toString()));
                        }}
                    else{
                        if(!"".equals(toDate.getText().toString())){
                            c.setTime(sdf.parse(toDate.getText().toString()));
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(myApp,
                        new DatePickerDialog.OnDateSetListener() {

                            // monthOfYear is zero-based, hence the +1, and both parts are
                            // zero-padded: month index 2 and day 7 become "03" and "07" before the
                            // yyyy-MM-dd text is converted to the app's date format.
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Display Selected date in textbox
                                String month=""+(monthOfYear+1), day=""+dayOfMonth;
                                if((monthOfYear+1)<10) month="0"+(monthOfYear+1);
                                if((dayOfMonth)<10) day="0"+(dayOfMonth);
                                if(v.getId()==R.id.fromDate){
                                    fromDate.setText(Util.convertDateFormat(year+ "-"+month + "-"+ day, "yyyy-MM-dd", ExpenseManager.dateFormat));
                                }else{
                                    toDate.setText(Util.convertDateFormat(year+ "-"+month + "-"+ day, "yyyy-MM-dd", ExpenseManager.dateFormat));
                                }
                                createLineChart();
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                // The calendar's week start follows ExpenseManager.firstDayOfWeek.
                dpd.getDatePicker().setFirstDayOfWeek((ExpenseManager.firstDayOfWeek));
                dpd.show();
            }
        };
        fromDate.setOnClickListener(dateClickListener);
        toDate.setOnClickListener(dateClickListener);

        mChart2 = (CombinedChart) findViewById(R.id.chart2);
        createLineChart();
    }

        /**
         * Rebuilt on every retrieveData call, because the first assignment there overwrites the
         * previous clause.
         */
        String monthlyWhereClause="";
        /**
         * The clause combines an account filter, an optional exclusion of transfers, an optional
         * start bound and an end bound that is always present; any exception is printed and the
         * list is left as filled so far.
         */
        private void retrieveData(List<Map<String, Object>> list) {
        try {
            account=mAccountDisplay.getText().toString();
            // For example, with three configured names and all three selected, account becomes
            // "All".
            if(account!=null && account.split(",").length==accountNamesArr.length) account="All";
            // Built from the raw displayed names; it is replaced by the full configured list when
            // the selection is "All" or empty.
            monthlyWhereClause="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+")";
            if("All".equalsIgnoreCase(account) || "".equalsIgnoreCase(account)){
                monthlyWhereClause = "account in ("+ExpenseUtil2.processStr(ExpenseManager.myAccountNames)+")";
            }
            // Transfer rows are dropped when the "excludeTransfer" setting is YES, and also
            // whenever every account is shown.
            if("YES".equalsIgnoreCase(ExpenseUtil2.getValue(myApp, mDbAdapter, "excludeTransfer", "NO")) || "All".equalsIgnoreCase(account) || "".equalsIgnoreCase(account)){
                monthlyWhereClause = monthlyWhereClause +" and (category!='Account Transfer' and subcategory!='Account Transfer')";
            }

                // This local shadows the field and re-reads the raw text, so the "All" rewrite
                // above does not affect isMultipleAccounts.
                String account = mAccountDisplay.getText().toString();
                isMultipleAccounts = !"".equals(account) && account.split(",").length > 1;

                String fromDateStr=fromDate.getText().toString();
                if(!"".equals(fromDateStr)){
                    // A start bound is added only when the from button has text.
                    long startDate = ExpenseUtil2.getStartDate(fromDateStr);
                    monthlyWhereClause = monthlyWhereClause + " and expensed>=" + startDate+"";
                }

                // With no to date, the end bound is computed from the current time.
                Calendar cal = Calendar.getInstance();
                String toDateStr=toDate.getText().toString();
                if(!"".equals(toDateStr)){
                    long endDate = ExpenseUtil2.getEndDate(toDateStr);
                    cal.setTimeInMillis(endDate);
                }
                // The period ends on the day before the configured first day of the month
                int firstDate = ExpenseUtil2.getValue(this, mDbAdapter, "firstDayOfMonth", 1);
                // For example, firstDayOfMonth 15 makes periods end on the 14th; a value of 1
                // gives 0, so the end day becomes the last day of cal's month through
                // getActualMaximum.
                int lastDateInt = firstDate - 1;
                if (lastDateInt < 1) {
                    lastDateInt = cal.getActualMaximum(Calendar.DATE);
                }

                // An end date on or after the period start belongs to a period that closes next
                // month: with first day 15 and end day 20, the month advances and the day is set
                // to 14.
                if (cal.get(Calendar.DATE) >= firstDate && firstDate != 1) {
                    cal.add(Calendar.MONTH, 1);
                }

                cal.set(Calendar.DAY_OF_MONTH, lastDateInt);
                // Pushing the time to 23:59:59.999 makes the bound include the whole last day.
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                long endDate = cal.getTimeInMillis();
                monthlyWhereClause = monthlyWhereClause + " and expensed<=" + endDate+"";
                // Rows are appended to the caller's list in ascending expensed order.
                ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, monthlyWhereClause, list, "expensed ASC", isMultipleAccounts);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createLineChart() {
        mChart2.setVisibility(View.VISIBLE);
        // A fresh list per redraw, so earlier results never carry over.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        retrieveData(list);
        String date[] = new String[list.size()];
        String expense[] = new String[list.size()];
        String income[] = new String[list.size()];
        String subTotal[] = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> item = list.get(i);
            String dateStr = (String) item.get("date");
            dateStr = ExpenseUtil.utlStr(dateStr);
            String expenseStr = (String) item.get("expense");
            // Commas and every minus sign are stripped, so "1,234.50" becomes "1234.50"; a
            // parenthesized amount is then turned negative.
            expenseStr = ExpenseUtil.utlStr(expenseStr).replaceAll(",", "").replaceAll("-", "");
            if(expenseStr.indexOf("(")!=-1) expenseStr=expenseStr.replace("(", "-").replace(")", "");
            String incomeStr = (String) item.get("income");
            // Income gets the same comma and minus stripping but has no parenthesis handling.
            incomeStr = ExpenseUtil.utlStr(incomeStr).replaceAll(",", "").replaceAll("-", "");
            String subTotalStr = (String) item.get("subTotal");
            subTotalStr = ExpenseUtil.utlStr(subTotalStr);
            // Unlike expense and income, the subtotal keeps its commas here; only parentheses are
            // rewritten, so "(50)" becomes "-50".
            if(subTotalStr.indexOf("(")!=-1) subTotalStr=subTotalStr.replace("(", "-").replace(")", "");

            date[i] = dateStr;
            expense[i] = expenseStr;
            income[i] = incomeStr;
            subTotal[i] = subTotalStr;
        }
        // Index order matters: 0 and 1 label the expense and income lines through z1, and 2 labels
        // the balance bars.
        String[] mParties = new String[]{getResources().getString(R.string.expense),getResources().getString(R.string.income),getResources().getString(R.string.balance)};


        mChart2.setDrawGridBackground(false);
        mChart2.setDescription("");
        mChart2.setHighlightEnabled(true);
        mChart2.setTouchEnabled(true);
        mChart2.setDragEnabled(true);
        mChart2.setScaleEnabled(true);
         mChart2.setPinchZoom(true);

        YAxis leftAxis = mChart2.getAxisLeft();
        leftAxis.setTextColor(textColor);
        // Not forcing zero lets the axis fit negative balances.
        leftAxis.setStartAtZero(false);

        mChart2.getAxisRight().setEnabled(false);

        XAxis xLabels = mChart2.getXAxis();
        xLabels.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xLabels.setTextColor(textColor);


        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < date.length; i++) {
            xVals.add(date[i]);
        }

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        ArrayList<BarEntry> valueSet = new ArrayList<BarEntry>();
        int[] colorArray = new int[subTotal.length];
        // Bar x index i ties each bar to xVals entry i, the date of the same row.
        for (int i = 0; i < subTotal.length; i++) {
            double value = Util.convertStrToDouble(subTotal[i]);
            valueSet.add(new BarEntry((float) value, i));
            if (value < 0) colorArray[i] = Constants.RED;
            else colorArray[i] = Constants.GREEN;
        }
            BarDataSet barDataSet = new BarDataSet(valueSet, mParties[2]);
            barDataSet.setColors(colorArray);
            dataSets.add(barDataSet);



        // The bar data, the line data and the combined data all share xVals, so the bar and line
        // indexes line up.
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextColor(textColor);
        ArrayList<LineDataSet> dataSets1 = new ArrayList<LineDataSet>();
        // Two line sets are built: z1 0 is expense in red and z1 1 is income in green.
        for (int z1 = 0; z1 < 2; z1++) {
            ArrayList<Entry> valueSet1 = new ArrayList<Entry>();
            for (int i = 0; i < date.length; i++) {
                double value =0;
                if (z1 == 0)  value  = Util.convertStrToDouble(expense[i]);
                if (z1 == 1)  value  = Util.convertStrToDouble(income[i]);
                valueSet1.add(new Entry((float) value, i));
            }
            LineDataSet barDataSet1 = new LineDataSet(valueSet1, mParties[z1]);
            barDataSet1.setLineWidth(2.5f);
            barDataSet1.setCircleSize(4f);
            barDataSet1.setDrawCubic(true);

            int color = Constants.RED;
            if (z1 == 1) color =Constants.GREEN;
            barDataSet1.setColor(color);
            barDataSet1.setCircleColor(color);
            dataSets1.add(barDataSet1);
        }

        LineData data1 = new LineData(xVals, dataSets1);
        data1.setValueTextColor(textColor); // styling, ...
        CombinedData  combinedData = new CombinedData(xVals);
        combinedData.setData(data);
        combinedData.setData(data1);
        mChart2.setData(combinedData);
        mChart2.invalidate();

        Legend legend = mChart2.getLegend();
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        legend.setTextColor(textColor);
        mChart2.invalidate();

    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // Nothing is done on selection beyond the null check.
        if (e == null)
            return;
    }

    @Override
    public void onNothingSelected() {
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // EMAIL_ID is the item onOptionsItemSelected() handles by sending the chart.
        MenuItem menuSettings = menu.add(0, EMAIL_ID, 0, R.string.email_report);
        menuSettings.setIcon(R.drawable.ic_action_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case EMAIL_ID:
                sendChart();
                return true;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void sendChart() {
        // Captures the chart as currently drawn; the file name is the title extra plus ".png", and
        // the subject names the displayed accounts.
        Bitmap bitmap= mChart2.getChartBitmap();
        Intent myIntent = getIntent();
        String fileName=myIntent.getStringExtra("title")+".png";
        String subject=getResources().getString(R.string.account)+": "+this.mAccountDisplay.getText().toString()+"\n";
        ChartNewUtil.sendChart(myApp, bitmap, fileName, subject);
    }
    /**
     * Type 1 reads expense, 2 income and 3 subtotal with parentheses turned to minus; any other
     * type keeps expense. Commas are stripped and dates and values are appended to xStr and yStr.
     * The result is the mean, so values 100 and 300 give 200, and an empty list gives 0, formatted
     * as currency.
     */
    private String getChartData(List<Map<String, Object>> list, int type) {
        double avg=0;
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> item = list.get(i);
            String dateStr = (String) item.get("date");
            dateStr = ExpenseUtil.utlStr(dateStr);
            String expenseStr = (String) item.get("expense");
            expenseStr = ExpenseUtil.utlStr(expenseStr);
            if(type==1) expenseStr = ExpenseUtil.utlStr((String) item.get("expense"));
            if(type==2) expenseStr = ExpenseUtil.utlStr((String) item.get("income"));
            if(type==3) {
                expenseStr = (String) item.get("subTotal");
                expenseStr = ExpenseUtil.utlStr(expenseStr);
                if(expenseStr.indexOf("(")!=-1){
                    expenseStr = expenseStr.replace("(", "-").replace(")", "");
                }
            }
            expenseStr = expenseStr.replaceAll(",", "");
            if (i == 0) {
                xStr = dateStr;
                yStr = expenseStr;
            } else {
                xStr = xStr + "," + dateStr;
                yStr = yStr + "," + expenseStr;
            }
            double val1= Util.convertStrToDouble(expenseStr);
            avg=avg+val1;
        }

        if(list.size()>0) avg=avg/(double)list.size();
        return ExpenseUtil.convertToCurrencyWithMinus(avg);
    }

}
