/*
 * Shows chart data passed in the launching intent as either a vertical or a horizontal bar chart,
 * and turns a tapped bar or slice into a SQL filter for ExpenseAccountExpandableList. setupPage
 * picks the layout from the typeId and viewType extras and binds both chart fields; the menu and
 * tap handlers use those fields, so setupPage has to run first. typeId also sets the bar colour
 * and adds an income or non-income condition. For CATEGORY_VIEW a tap filters by category; for
 * other views it filters by a date range parsed from the label. isBar tracks which chart is
 * visible and is reset when a child returns RESULT_OK.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Calendar;
import java.util.List;

public class ChartNewDetailsChart extends AppCompatActivity implements OnChartValueSelectedListener{
	private static final int PIE_ID=0;
	private static final int EMAIL_ID=Menu.FIRST+1;
    private static final int ACTIVITY_ACCOUNT=1;

    private int textColor = Color.BLACK;
    private int barColor = Constants.RED;
    /**
     * Declared as BarChart so it can hold either the vertical chart or a HorizontalBarChart,
     * depending on the layout setupPage picks.
     */
    protected BarChart mChart1;
    protected PieChart mChart2;
    
    Spinner categorySpinner;
    String[] accountNamesArr;

	ExpenseDbAdapter mDbAdapter;
	Context myApp=this;
	String xStr="";
	String yStr="";
	String total="";
	String otherCategory="";
	boolean isBar=true;
	/**
	 * Never assigned or read in the code shown.
	 */
	TextView mAccountDisplay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        String name=getIntent().getStringExtra("title");
		setTitle(name);
	    mDbAdapter=new ExpenseDbAdapter(this);

        // setupPage calls setContentView itself, so onCreate sets no layout of its own.
        setupPage();
	}
	private void setupPage(){

        SharedPreferences settings = this.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        int colorId=settings.getInt("THEME_COLOR", 0);
        // Theme id 1 and ids 4 and up give white text; the others keep black.
        if(colorId==1 ||colorId>3)textColor=Color.WHITE;

        barColor=Constants.RED;
        // typeId defaults to 2 when absent; only 1 turns the bars green.
        if(getIntent().getIntExtra("typeId",2)==1){
            barColor=Constants.GREEN;
        }

        xStr=this.getIntent().getStringExtra("xStr");
        yStr=this.getIntent().getStringExtra("yStr");
        total=this.getIntent().getStringExtra("total");

        // The total extra must be present, since replace is called on it; "(120)" becomes "120".
        total=total.replace("(", "");
        total=total.replace(")", "");
        
        // barOrder is the typeId extra again. A value of 0 outside CATEGORY_VIEW selects the
        // vertical layout; every other combination gets the horizontal layout with its title
        // hidden.
        int barOrder=this.getIntent().getIntExtra("typeId",2);

        if(barOrder==0 && !"CATEGORY_VIEW".equalsIgnoreCase(this.getIntent().getStringExtra("viewType"))){
            setContentView(R.layout.chart_new_vbar_pie);

            mChart1=(BarChart)findViewById(R.id.chart1);
            ChartNewUtil.setBarChart(mChart1, xStr, yStr, textColor, barColor ,false, null);
        }else{
            setContentView(R.layout.chart_new_custom);

             mChart1=(HorizontalBarChart)findViewById(R.id.chart1);
             ChartNewUtil.setHorizontalBarChart(mChart1, xStr, yStr, textColor, barColor, null);

             TextView title=(TextView) findViewById(R.id.title);
             title.setVisibility(View.GONE);
        }


        // Called after either setContentView, so it applies to whichever layout was chosen.
        ExpenseUtil2.setupInsets(this);
        // Both layouts need a chart2 view, because it is used without a null check.
        mChart2=(PieChart)findViewById(R.id.chart2);
        mChart2.setOnChartValueSelectedListener(this);


        // The listener is attached after either branch has assigned mChart1.
        mChart1.setOnChartValueSelectedListener(this);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pie toggle appears only for CATEGORY_VIEW with typeId other than 0. That is exactly
        // when setupPage chose the horizontal layout.
        if("CATEGORY_VIEW".equalsIgnoreCase(this.getIntent().getStringExtra("viewType")) && getIntent().getIntExtra("typeId",2)!=0){
            menu.add(0, PIE_ID, 0, R.string.pie).setIcon(R.drawable.ic_pie_chart).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        menu.add(0, EMAIL_ID, 0, R.string.email_report).setIcon(R.drawable.ic_action_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
        case android.R.id.home:
            onBackPressed();
            break;    
        case EMAIL_ID:
            // The bar bitmap is the default; the pie bitmap replaces it while isBar is false.
            Bitmap finalChart=mChart1.getChartBitmap();
            if(!isBar){            	
            	finalChart=mChart2.getChartBitmap();
            }
            
            String localAttachment = getIntent().getStringExtra("title")+".png";
            // The body names the chart title and the account extra, each on its own line.
            String message= getIntent().getStringExtra("title")+"\n"+
                            getResources().getString(R.string.account) +": "+ getIntent().getStringExtra("account")+"\n\n";
            ChartNewUtil.sendChart(myApp, finalChart, localAttachment,  message) ;

            
            break;
        case PIE_ID:
            // The item title holds the mode: the pie string means the bars are showing, so this
            // branch shows the pie and relabels the item.
            if(item.getTitle().equals(this.getResources().getString(R.string.pie))){
                mChart1.setVisibility(View.GONE);
                mChart2.setVisibility(View.VISIBLE);

                otherCategory=ChartNewUtil.setPieData(mChart2, xStr, yStr, total,textColor);
                item.setTitle(R.string.bar);
                isBar=false;
            }else{
                mChart2.setVisibility(View.GONE);
                mChart1.setVisibility(View.VISIBLE);

                 // The toggle exists only with the horizontal layout, so this redraw always meets
                 // a HorizontalBarChart.
                 ChartNewUtil.setHorizontalBarChart(mChart1, xStr, yStr, textColor, barColor, null);
                item.setTitle(R.string.pie);
                isBar=true;
            }
            break;
        }
        return true;
    }
    
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null)
            return;
        // The bar label is trimmed; a label read from the pie is used as it is.
        String spendMonth=mChart1.getXValue(e.getXIndex()).trim();

        if(!isBar){
            spendMonth=mChart2.getXValue(e.getXIndex());
        }
        String whereClause = getIntent().getStringExtra("whereClause");

        // typeId 1 keeps only Income rows, 2 (also the default) keeps every other category, and 0
        // adds no category condition.
        if(getIntent().getIntExtra("typeId",2)==1){
            whereClause  = whereClause +" and category='Income'";
        }
        if(getIntent().getIntExtra("typeId",2)==2){
            whereClause  = whereClause +" and category!='Income'";
        }

        if("CATEGORY_VIEW".equalsIgnoreCase(this.getIntent().getStringExtra("viewType"))){

            // quotes in the label are doubled so they stay inside the SQL literal
            whereClause += "AND category='"+String.valueOf(spendMonth).replace("'", "''")+"'";
      }else{
            // A two-word label is read as "month year". The month name is looked up in
            // R.string.months, and a non-numeric year falls back to the current year. The window
            // runs from midnight of the 1st.
            if(spendMonth.split(" ").length>1){
                String[] monthYear=spendMonth.split(" ");
                String month = monthYear[0];
                // The month word's position in this list is used directly as Calendar.MONTH, which
                // counts from 0, so the list is read as starting with January.
                List<String> monthlist = Util.strToList(this.getString(R.string.months));
                Calendar cal = Calendar.getInstance();
                int year = ExpenseUtil2.strToInt(monthYear[1], cal.get(Calendar.YEAR));
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthlist.indexOf(month));
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long startMillis = cal.getTimeInMillis();
                // Adding a month rolls the year over: "Dec 2023" spans 1 Dec 2023 up to, not
                // including, 1 Jan 2024.
                cal.add(Calendar.MONTH, 1);
                
                long endMillis = cal.getTimeInMillis();
                // The end bound is exclusive, so a transaction at exactly midnight on the next
                // month's first day is left out.
                whereClause += " AND expensed>=" + startMillis+ " AND expensed<" + endMillis;
            }else{
                // A one-word label gets its bounds from ExpenseUtil2, and here the end bound is
                // inclusive.
                long startDate=ExpenseUtil2.getStartDate(spendMonth);
                long endDate=ExpenseUtil2.getEndDate( spendMonth);

                whereClause += " AND expensed>=" + startDate+ " AND expensed<=" + endDate;
            }
        }


        Bundle bundle = new Bundle();
        Intent i=new Intent(this, ExpenseAccountExpandableList.class);
        bundle.putString("title", getIntent().getStringExtra("title"));
        bundle.putString("account", getIntent().getStringExtra("account"));
        bundle.putString("whereClause", whereClause);
        // highlightId 1 is passed unchanged to the transaction list.
        bundle.putInt("highlightId", 1);
        i.putExtras(bundle);

        // Every tap here goes straight to the transaction list, with no choice dialog.
        this.startActivityForResult(i, ACTIVITY_ACCOUNT);
    }
    @Override
    public void onNothingSelected() {
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// On RESULT_OK the layout is chosen again and both charts are looked up afresh, so the bars
		// show again and the menu offers the pie.
		if(Activity.RESULT_OK==resultCode){			
			setupPage();
			isBar=true;
			// Rebuilding the menu gives the toggle its pie title again, matching isBar being true.
			invalidateOptionsMenu();
		}
	}
}
