/*
 * Shows chart data passed in the launching intent as a horizontal bar chart, lets the user switch
 * to a pie of the same data or email the visible chart, and turns a tapped bar or slice into a
 * transaction filter. setupPage copies the xStr, yStr and total extras into fields and draws the
 * bars. The menu toggle swaps which chart is visible and sets isBar, which the email action and
 * onValueSelected read to pick a chart. A tap appends the tapped label to the incoming whereClause
 * and opens ExpenseAccountExpandableList, or, for the category title, first offers a subcategory
 * chart. A child returning RESULT_OK makes setupPage run again.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class ChartNewCustomChart extends AppCompatActivity implements OnChartValueSelectedListener{
	/**
	 * Menu.FIRST is 1, so the two item ids are 0 and 2 and cannot collide in
	 * onOptionsItemSelected.
	 */
	private static final int PIE_ID=0;
	private static final int EMAIL_ID=Menu.FIRST+1;
    /**
     * Request code for every activity started here; onActivityResult reacts to the result code
     * alone and never checks it.
     */
    private static final int ACTIVITY_ACCOUNT=1;

    /**
     * setupPage switches this to white for some theme ids and the bar colour to green for income
     * views.
     */
    private int textColor = Color.BLACK;
    private int barColor = Constants.RED;
    protected HorizontalBarChart mChart1;
    protected PieChart mChart2;
    
    Spinner categorySpinner;
    String[] accountNamesArr;
    									
	ExpenseDbAdapter mDbAdapter;
	/**
	 * The activity itself, used as the context for the choice dialog and for sendChart.
	 */
	Context myApp=this;
	/**
	 * xStr and yStr hold the chart data from the intent; they are kept so either chart can be
	 * redrawn when the menu toggles.
	 */
	String xStr="";
	String yStr="";
	String total="";
	/**
	 * Receives the value returned by setPieData each time the pie is drawn.
	 */
	String otherCategory="";
	/**
	 * True while the bar chart is the visible one; the menu toggle, the email action and
	 * onValueSelected all depend on it.
	 */
	boolean isBar=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_custom);
         ExpenseUtil2.setupInsets(this);
        String name=getIntent().getStringExtra("title");
		setTitle(name);
	    mDbAdapter=new ExpenseDbAdapter(this);

        setupPage();
	}
	private void setupPage(){

        SharedPreferences settings = this.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        int colorId=settings.getInt("THEME_COLOR", 0);
        // Theme id 1 and ids 4 and up give white text; 0, 2 and 3 keep black.
        if(colorId==1 ||colorId>3)textColor=Color.WHITE;

		mChart1=(HorizontalBarChart)findViewById(R.id.chart1);
        mChart1.setOnChartValueSelectedListener(this);

        
        mChart2=(PieChart)findViewById(R.id.chart2);
        mChart2.setOnChartValueSelectedListener(this);
        
        TextView title=(TextView) findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("selectedItems"));

        barColor=Constants.RED;
        // A missing viewType keeps red bars, because equalsIgnoreCase returns false for null.
        if("income".equalsIgnoreCase(this.getIntent().getStringExtra("viewType"))){
            barColor=Constants.GREEN;
        }
        xStr=this.getIntent().getStringExtra("xStr");
        yStr=this.getIntent().getStringExtra("yStr");
        total=this.getIntent().getStringExtra("total");

        // The total extra must be present, since replace is called on it; "(1,234)" becomes
        // "1,234".
        total=total.replace("(", "");
        total=total.replace(")", "");

        // Only the bars are drawn at this point; the pie is filled when the user first switches to
        // it.
        ChartNewUtil.setHorizontalBarChart(mChart1, xStr, yStr, textColor, barColor, null);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, EMAIL_ID, 0, R.string.email_report).setIcon(R.drawable.ic_action_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, PIE_ID, 0, R.string.pie).setIcon(R.drawable.ic_pie_chart).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            case android.R.id.home:
                onBackPressed();
                break;
            case EMAIL_ID:
                // The bar bitmap is the default, and the pie bitmap replaces it only while the pie
                // is showing.
                Bitmap finalChart=mChart1.getChartBitmap();
                
                if(!isBar && mChart2!=null){
                	finalChart=mChart2.getChartBitmap();
                }
                
                String localAttachment = getIntent().getStringExtra("title")+".png";
                // Slashes would read as path separators in the file name, so "Food/Dining" becomes
                // "Food_Dining.png".
                localAttachment = localAttachment.replace('/','_');
                String message= getIntent().getStringExtra("selectedItems")+"\n";
                ChartNewUtil.sendChart(myApp, finalChart, localAttachment,  message) ;


                break;
            case PIE_ID:
                // The item's title records the mode: while it reads the pie string the bars are
                // showing, so this branch switches to the pie and relabels the item as the bar
                // string.
                if(item.getTitle().equals(this.getResources().getString(R.string.pie))){
                	mChart1.setVisibility(View.GONE);
                	mChart2.setVisibility(View.VISIBLE);

                    // The pie is rebuilt from the stored strings on every switch.
                    otherCategory=ChartNewUtil.setPieData(mChart2, xStr, yStr, total, textColor);
                	item.setTitle(R.string.bar);

            		isBar=false;
                }else{
                	mChart2.setVisibility(View.GONE);
                	mChart1.setVisibility(View.VISIBLE);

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
        // The label is looked up by the entry's x index in whichever chart is visible.
        String spendMonth=mChart1.getXValue(e.getXIndex());
        
        if(!isBar){
        	spendMonth=mChart2.getXValue(e.getXIndex());
        }
        
        // An "NA" label becomes an empty value in the filter.
        if("NA".equals(spendMonth)){
        	spendMonth="";
        }

    	String title=getIntent().getStringExtra("title");
    	String whereClause=getIntent().getStringExtra("whereClause");
        String itemWhereClause;
         // For the tag title, the label becomes a LIKE condition on expense_tag joined with AND.
         // For any other title, the incoming whereClause must end with a column, because
         // "='label'" is appended directly. For example, "category" with the label Kid's gives
         // category='Kid''s'.
         if(title!=null && title.equals(this.getResources().getString(R.string.tag))){
             whereClause+=" and  ("+ ExpenseCustomActivities.processLikeQuery("expense_tag", spendMonth)+")";
             itemWhereClause=whereClause;
         }else{
             // quotes in the label are doubled so they stay inside the SQL literal
             itemWhereClause=whereClause+"='"+String.valueOf(spendMonth).replace("'", "''")+"'";
         }


		Bundle bundle = new Bundle();
        Intent i=new Intent(this, ExpenseAccountExpandableList.class);
        bundle.putString("title", getIntent().getStringExtra("title"));
        bundle.putString("account", getIntent().getStringExtra("account"));
        bundle.putString("whereClause", itemWhereClause);
        // highlightId 1 is passed unchanged to the transaction list.
        bundle.putInt("highlightId",1);
       	i.putExtras(bundle);       
       	
		// For the category title a dialog offers two choices: item 0 opens a subcategory chart and
		// item 1 the transaction list.
		if(this.getString(R.string.category).equals( getIntent().getStringExtra("title"))){
			String[] viewNames={
									this.getResources().getString(R.string.subcategory_chart), 
									this.getResources().getString(R.string.view_transactions)
									};

			AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
			// Final copies let the anonymous listener capture the label and the intent.
			final String spendMonth1=spendMonth;

			final Intent a=i;
			builder.setTitle(spendMonth1);
			builder.setItems(viewNames, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			        if(item==0){
			        	Intent strSum=new Intent(ChartNewCustomChart.this.myApp, ChartNewBar.class);
				    	// The same bundle is reused: the title is overwritten with the subcategory
				    	// chart string and the tapped label is added as category before the
				    	// ChartNewBar intent gets it.
				    	bundle.putString("title", ChartNewCustomChart.this.getResources().getString(R.string.subcategory_chart));
				        bundle.putString("account", ChartNewCustomChart.this.getIntent().getStringExtra("account"));
				        bundle.putString("whereClause", itemWhereClause);
				        bundle.putString("category", spendMonth1);
				       	strSum.putExtras(bundle);  
			        	
			        	ChartNewCustomChart.this.startActivityForResult(strSum, ACTIVITY_ACCOUNT);
			        }
			        if(item==1){
			        	ChartNewCustomChart.this.startActivityForResult(a, ACTIVITY_ACCOUNT);
			        }
			    }
			});
			builder.show();
		}else{
	       	// Every other title goes straight to the transaction list.
	       	this.startActivityForResult(i, ACTIVITY_ACCOUNT);
		}
    }
    @Override
    public void onNothingSelected() {
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK redraws; setupPage rereads the extras and draws the bars again.
		if(Activity.RESULT_OK==resultCode){
			setupPage();
		}
	}
}
