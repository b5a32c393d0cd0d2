/*
 * Shows, for one or more accounts, monthly expense, monthly income and a running month-end balance
 * as a line chart; the bar chart in the layout is always hidden. onCreate picks the text color
 * from the saved theme and calls createLayout, which wires the account picker and draws the first
 * chart. Each later change to the account text calls createLineChart again. createLineChart has
 * retrieveData fill a list of per-month maps, turns their formatted strings into numbers, and
 * builds the data sets that the intent's "type" extra asks for. The email menu item sends a bitmap
 * of the line chart to ChartNewUtil.sendChart.
 */
package com.garvador;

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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendPosition;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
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

public class ChartNewMonthlyEndBalance extends AppCompatActivity implements OnChartValueSelectedListener {

    private static final int ACTIVITY_ACCOUNT=1;
    /**
     * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int EMAIL_ID=2;
    protected BarChart mChart1;
    protected LineChart mChart2;
    /**
     * Black unless onCreate switches it to white for the theme; used for the axes, the value
     * labels and the legend.
     */
    private int textColor = Color.BLACK;
    // change the color variables according to your data
    private int barColor =  Constants.RED;

    private String account="";
    private TextView mAccountDisplay;
    String [] accountNamesArr;
    private Spinner mTypeSpinner,mDateSpinner;
    private ExpenseDbAdapter mDbAdapter;
    private String xStr,yStr;

    /**
     * Static, so one value is shared by every instance of this activity; retrieveData sets it and
     * passes it to retrieveMonthlyActivities.
     */
    static boolean isMultipleAccounts=false;
    private Context myApp=this;
    int themeColorInt=0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_monthly);
        ExpenseUtil2.setupInsets(this); 
        
        Intent i = getIntent();
        String title=i.getStringExtra("title");
        setTitle(title);
        mDbAdapter = new ExpenseDbAdapter(this);
        SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        // Theme index 1, or any index above 3, gets white text; indexes 0, 2 and 3 keep black.
        int index=prefs.getInt("THEME_COLOR", 0);
        if (index==1||index>3)
            textColor = Color.WHITE;
        // Must run after setContentView, because createLayout looks up views in that layout.
        createLayout();
    }
                
    String monthlyWhereClause="";
    boolean isBar=true;
    
    private void createLayout() {
        mDbAdapter=new ExpenseDbAdapter(this);
    
        Intent i = getIntent();
        account=i.getStringExtra("account");
        mAccountDisplay=(TextView)findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(account);
        RelativeLayout ll=(RelativeLayout)findViewById(R.id.accountLayout);
        
        String accountNames=ExpenseUtil2.getValue(this, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
        if ("All".equals(account)) mAccountDisplay.setText(accountNames);
        // Used for the picker's choices, and in retrieveData to tell when every account is
        // selected.
        accountNamesArr=accountNames.split(",");
        
        
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes its choice into mAccountDisplay, and the text watcher then
                // redraws the chart.
                ChartNewUtil.select(myApp, accountNamesArr, mAccountDisplay);
        }});
        
        // The watcher is attached after the setText calls above, so those calls draw nothing; the
        // direct call at the end of createLayout draws the first chart.
        mAccountDisplay.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                createLineChart();
            }
        });
        
        mTypeSpinner=(Spinner)findViewById(R.id.typeSpinner);
        mTypeSpinner.setVisibility(View.GONE);
        mDateSpinner=(Spinner)findViewById(R.id.dateSpinner);
        mDateSpinner.setVisibility(View.GONE);
        mChart1 = (BarChart) findViewById(R.id.chart1);
        mChart2 = (LineChart) findViewById(R.id.chart2);
        
        createLineChart();
    }
    
    private void retrieveData(List<Map<String, Object>> objects) {
        try {
            // If the display holds as many comma-separated entries as there are configured names,
            // it counts as "All". For example, three configured names and "A,B,C" on display gives
            // "All".
            account=mAccountDisplay.getText().toString();
            if (account!=null&&account.split(",").length==this.accountNamesArr.length)
                account="All";
            
            monthlyWhereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";
            // For "All" or an empty display, the clause uses ExpenseManager.myAccountNames instead
            // of the displayed text.
            if ("All".equalsIgnoreCase(account)||"".equalsIgnoreCase(account)) {
                monthlyWhereClause = "account in (" + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";
            }
            if ("YES".equalsIgnoreCase(ExpenseUtil2.getValue(myApp, mDbAdapter, "excludeTransfer", "NO"))
                    ||"All".equalsIgnoreCase(account)||"".equalsIgnoreCase(account)) {
                monthlyWhereClause=monthlyWhereClause+" and (category!='Account Transfer' and subcategory!='Account Transfer')";
            }

            
            String accountNames= mAccountDisplay.getText().toString();
            // An empty display counts as a single account.
            isMultipleAccounts=!"".equals(accountNames)&&accountNames.split(",").length>1;
            
            // end of the current (custom-start) month period
            Calendar c8=Calendar.getInstance();
            // The period ends on the day before the configured first day of the month. With
            // firstDay 15 on the 20th, day is 14 and the month advances, so the cutoff is the 14th
            // of next month. On the 10th, the cutoff is the 14th of this month.
            int firstDay=ExpenseUtil2.getValue(this, mDbAdapter, "firstDayOfMonth", 1);
            int day=firstDay-1;
            // With firstDay 1, day becomes 0 and is replaced by the length of the current month,
            // and the month is never advanced. On a 30-day month the cutoff is the 30th.
            if (day<1) day=c8.getActualMaximum(Calendar.DAY_OF_MONTH);
            
            if (c8.get(Calendar.DAY_OF_MONTH)>=firstDay&&firstDay!=1) c8.add(Calendar.MONTH, 1);
            c8.set(Calendar.DATE, day);
            c8.set(Calendar.HOUR_OF_DAY, 23);
            c8.set(Calendar.MINUTE, 59);
            c8.set(Calendar.MINUTE, 59);
            c8.set(Calendar.SECOND, 59);
            c8.set(Calendar.MILLISECOND, 999);
            
            // The cutoff is inclusive to the last millisecond of that day, so entries on the end
            // day are counted.
            long dateLong=c8.getTimeInMillis();
            monthlyWhereClause =monthlyWhereClause+" and expensed<="+dateLong;
            // Ascending date order matters: createLineChart sums the subtotals in list order to
            // get the running balance.
            ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, 
                    monthlyWhereClause, objects, "expensed ASC",isMultipleAccounts);

        } catch (Exception e) {
            // On any failure the stack trace is printed and objects keeps whatever was added,
            // possibly nothing, so the chart draws fewer or no points.
            e.printStackTrace();
        }
       
    }
    
    
    
    private void createLineChart() {
        mChart2.setVisibility(View.VISIBLE);
        mChart1.setVisibility(View.GONE);

        // Filled in place by retrieveData; each map holds formatted strings under "date",
        // "expense", "income" and "subTotal".
        List<Map<String, Object> > objects=new ArrayList<Map<String, Object> >();
        retrieveData(objects);
        
        int sizeChart=objects.size();
        
        String [] xList=new String[sizeChart];
        String [] yList2=new String[objects.size()];
        String [] yList3=new String[objects.size()];
        String [] yList4=new String[objects.size()];
        
        double totalExpense=0.0;
        
        for(int i=0;i<objects.size();i++) {
            Map<String, Object> map= (Map<String, Object>)objects.get(i);
            String xValue= ExpenseUtil.utlStr( (String)map.get("date"));
            String yValue= ExpenseUtil.utlStr( (String)map.get("expense"));
            // Commas and minus signs are removed, then parentheses become a minus sign. For
            // example, "(1,234.50)" becomes "-1234.50" and "-12.00" becomes "12.00".
            yValue=yValue.replaceAll(",", "").replaceAll("-", "");
            if (yValue.indexOf("(")!=-1) yValue= yValue.replace("(", "-").replace(")", "");
            
            String yValue3= ExpenseUtil.utlStr( (String)map.get("income"));
            // Only commas and minus signs are removed here, so a parenthesized income value is
            // passed to convertStrToDouble as it stands.
            yValue3=yValue3.replaceAll(",", "").replaceAll("-", "");
            String yValue4= ExpenseUtil.utlStr( (String)map.get("subTotal"));
            if (yValue4.indexOf("(")!=-1) yValue4= yValue4.replace("(", "-").replace(")", "");
            // totalExpense is the running sum of the monthly subtotals, so yList4 holds the
            // balance at each month's end. Subtotals 100, -40 and 25 give 100, 60 and 85.
            totalExpense+=Util.convertStrToDouble(yValue4);
            
            xList[i] = xValue;
            yList2[i] = yValue;
            yList3[i] = yValue3;
            // The running total is stored as formatted currency text and parsed back to a number
            // when the entries are built.
            yList4[i] = ExpenseUtil.convertToCurrencyWithMinus(totalExpense);
        }

        // The labels are index-aligned with the data-set loop: 0 is expense, 1 is income, 2 is
        // balance.
        String[] setLabel=new String[] {getResources().getString(R.string.expense),getResources().getString(R.string.income),
                getResources().getString(R.string.balance_month_end)};
        

        // no description text
        mChart2.setDrawGridBackground(false);
        mChart2.setDescription("");

        // enable value highlighting
        mChart2.setHighlightEnabled(true);

        // enable touch gestures
        mChart2.setTouchEnabled(true);

        // enable scaling and dragging
        mChart2.setDragEnabled(true);
        mChart2.setScaleEnabled(true);
        mChart2.setPinchZoom(true);

        YAxis leftAxis = mChart2.getAxisLeft();
        leftAxis.setTextColor(textColor);
        // The axis is not forced to include zero, so its range follows the data, including
        // negative balances.
        leftAxis.setStartAtZero(false);
        
        YAxis rightAxis = mChart2.getAxisRight();
        rightAxis.setEnabled(false);
        
        XAxis xAxis = mChart2.getXAxis();
        xAxis.setPosition(XAxisPosition.BOTH_SIDED);
        xAxis.setTextColor(textColor);
        
        ArrayList<String> xAxis2 = new ArrayList<String>();
        for(int i=0;i<sizeChart;i++) {
          xAxis2.add(xList[i]);
        }
    
        ArrayList<LineDataSet> listBar =new ArrayList<LineDataSet>();
        // Each pass builds one series from the matching string array, with index k as the x
        // position of the label at xAxis2.get(k).
        for (int i = 0; i < 3; i++) {
            ArrayList<Entry> valueSet2 = new ArrayList<Entry>();
            for (int k = 0; k < xAxis2.size(); k++) {
                double val=0;
                if (i==0) val= Util.convertStrToDouble(yList2[k]);
                if (i==1) val= Util.convertStrToDouble(yList3[k]);
                if (i==2) val= Util.convertStrToDouble(yList4[k]);
                
                Entry v = new Entry((float)val, k);
                valueSet2.add(v);
            }
            LineDataSet ds2 = new LineDataSet(valueSet2,setLabel[i]);
            ds2.setLineWidth(2.5f);
            ds2.setCircleSize(4f);
            
            int c=Constants.RED;
            if (i==1) c=Constants.GREEN;
            if (i==2) c=Color.BLUE;
            ds2.setColor(c);
            ds2.setCircleColor(c);
            // Type "expense" keeps only set 0 and "income" keeps only set 1, while "balance" keeps
            // all three. Any other or missing type leaves listBar empty, so the chart has no
            // lines.
            if ((i==0) && "expense".equalsIgnoreCase(getIntent().getStringExtra("type")))
                listBar.add(ds2);
            if ((i==1) && "income".equalsIgnoreCase(getIntent().getStringExtra("type")))
                listBar.add(ds2);
            
            if ("balance".equalsIgnoreCase(getIntent().getStringExtra("type")))
                listBar.add(ds2);
        }
        
        // The x labels and the data sets share the same index positions, so every set has exactly
        // one entry per label.
        LineData data = new LineData(xAxis2, listBar);
        data.setValueTextColor(textColor);

        // set data
        mChart2.setData(data);
        mChart2.invalidate();
        
        // get the legend (only possible after setting data)
        Legend l = mChart2.getLegend();
        l.setPosition(LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setTextColor(textColor);
        
        // The cubic and fill styles are applied to the sets after setData, and the invalidate
        // below redraws the chart with them.
        List<LineDataSet> sets = mChart2.getData().getDataSets();

        mChart2.animateX(3000);
        // Both axes animate for 3000 ms each, starting together.
        mChart2.animateY(3000);
        for (LineDataSet set : sets) {
            set.setDrawCubic(true);
            set.setDrawFilled(true);
        } 
        
        mChart2.invalidate();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, EMAIL_ID, 0, R.string.email_report)
        .setIcon(R.drawable.ic_action_new_email)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); 
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          case (EMAIL_ID):
              // Returning true here handles the email item without calling the superclass.
              sendChart();
             return true;
          case android.R.id.home: 
              // Home goes back and then breaks out, so the superclass handler still runs
              // afterwards.
              onBackPressed();
            break;
         }
    
        return super.onOptionsItemSelected(item);
    }
    
    private void sendChart() {
        // Captures the line chart as currently drawn, including the chosen data sets and zoom.
        Bitmap b= mChart2.getChartBitmap();
        String title= getIntent().getStringExtra("title");
        // The attachment name comes from the intent title, the same text set as the activity title
        // in onCreate.
        String fileName=title+".png";
        // The message text names the selected accounts exactly as they appear in the display.
        String extra=this.getResources().getString(R.string.account)+": "+ mAccountDisplay.getText().toString()+"\n";
        ChartNewUtil.sendChart(myApp, b, fileName, extra);
    }
    
    private String getChartData(List<Map<String, Object> > objects,int key) {
        double avg=0.0;
        for(int i=0;i<objects.size();i++) {
            Map<String, Object> map= (Map<String, Object>)objects.get(i);
            String xValue= ExpenseUtil.utlStr( (String)map.get("date"));
            String yValue= ExpenseUtil.utlStr( (String)map.get("expense"));;
            if (key==1)
                yValue= ExpenseUtil.utlStr( (String)map.get("expense"));
            if (key==2)
                yValue= ExpenseUtil.utlStr( (String)map.get("income"));
            if (key==3) {
                yValue= ExpenseUtil.utlStr( (String)map.get("subTotal"));
                if (yValue.indexOf("(")!=-1) yValue= yValue.replace("(", "-").replace(")", "");
            }
            yValue=yValue.replaceAll(",", "");
            if (i==0) {
                xStr=xValue;
                yStr=yValue;
            } else {
                xStr=xStr+","+xValue;
                yStr=yStr+","+yValue;
            }
            avg=avg+Util.convertStrToDouble(yValue);
        }
        avg=(objects.size()>0)?avg/objects.size():0.0;
        return  ExpenseUtil.convertToCurrencyWithMinus(avg);
    }
    
    
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null)
            return;
        else
            e.getVal();
    }

    @Override
    public void onNothingSelected() {
    }
    
}
