/*
 * Draws the weekly, monthly or yearly bars it is given and turns a tapped bar into a date range.
 * It then opens the transaction list for that range. The chart field is shared with the tap
 * handler, which reads the tapped bar's label back from it.
 */
package com.garvador;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Calendar;

/**
 * Bars of the weekly, monthly or yearly totals ChartNewPeriod sends ("xStr" periods, "yStr"
 * amounts, "dateType"), under the "selectedItems" line. A tap opens the transactions of the
 * "whereClause" extra in the tapped period.
 */
public class ChartNewPeriodChart extends AppCompatActivity implements OnChartValueSelectedListener {

    /**
     * Kept so onValueSelected can read the x label of the tapped bar.
     */
    private BarChart mChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_vbar_pie);
        ExpenseUtil2.setupInsets(this);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("selectedItems"));

        // Expense is red by default; the "viewType" extra switches to green for income or blue for
        // balance.
        int barColor = Constants.RED;
        if ("income".equalsIgnoreCase(intent.getStringExtra("viewType"))) {
            barColor = Constants.GREEN;
        } else if ("balance".equalsIgnoreCase(intent.getStringExtra("viewType"))) {
            barColor = Color.BLUE;
        }
        mChart = (BarChart) findViewById(R.id.chart1);
        ChartNewUtil.setBarChart(mChart, intent.getStringExtra("xStr"), intent.getStringExtra("yStr"),
                ChartNewSummary.textColor(this), barColor, true, null);
        mChart.setOnChartValueSelectedListener(this);
    }

    /**
     * Weekly bars take their bounds from "dateRange"; monthly ("yyyy-MM") and yearly ("yyyy") bars
     * start on ExpenseManager.firstDayOfMonth, of firstMonthOfYear for years, and end a period later.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null) {
            return;
        }
        String dateType = getIntent().getStringExtra("dateType");
        long startDate;
        long endDate;
        if ("weekly".equalsIgnoreCase(dateType)) {
            // "dateRange" runs parallel to the bars: the tapped x index picks its entry, which is
            // split on " - " into start and end day strings.
            String[] range = getIntent().getStringArrayExtra("dateRange")[e.getXIndex()].split(" - ");
            startDate = ExpenseUtil2.getStartDate(range[0]);
            endDate = ExpenseUtil2.getEndDate(range[1]);
        } else {
            // A label with a dash splits into year and month, so it is monthly; a label with no
            // dash is a bare year, so it is yearly.
            String[] yearMonth = mChart.getXValue(e.getXIndex()).split("-");
            boolean monthly = yearMonth.length > 1;
            Calendar calendar = Calendar.getInstance();
            // clear resets every field, including the time of day, so the start falls at midnight
            // with no leftover milliseconds.
            calendar.clear();
            // Calendar months are zero-based, hence the minus 1; firstMonthOfYear is passed as is,
            // so it serves as a zero-based month.
            calendar.set(Util.convertStrToInt(yearMonth[0]),
                    monthly ? Util.convertStrToInt(yearMonth[1]) - 1 : ExpenseManager.firstMonthOfYear,
                    ExpenseManager.firstDayOfMonth);
            startDate = calendar.getTimeInMillis();
            calendar.add(monthly ? Calendar.MONTH : Calendar.YEAR, 1);
            // One millisecond before the next period starts, so the inclusive <= bound never takes
            // in the following period's first instant.
            endDate = calendar.getTimeInMillis() - 1;
        }

        Intent intent = new Intent(this, ExpenseAccountExpandableList.class);
        intent.putExtra("title", getIntent().getStringExtra("title"));
        intent.putExtra("account", getIntent().getStringExtra("account"));
        // The range is appended to the caller's clause, so the list keeps its account and category
        // filters.
        intent.putExtra("whereClause", getIntent().getStringExtra("whereClause")
                + " and expensed>=" + startDate + " and expensed<=" + endDate);
        intent.putExtra("highlightId", 1);
        startActivity(intent);
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
