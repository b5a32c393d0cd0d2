/*
 * Configures MPAndroidChart bar and pie charts from comma-separated category and amount strings,
 * and adds helpers to sort report rows, share a chart image, pick several items in a dialog and
 * list the distinct years in the expense table. Each chart setter styles the chart and its axes,
 * passes the two strings to a setBarData overload or parses them itself, then redraws; when the
 * text color is white it also sets a black background. Categories and amounts are paired by
 * position, so both strings should hold the same number of items. setPieData folds small slices
 * into one "Other" slice and returns the names it folded.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class ChartNewUtil {

  /**
   * setHorizontalBarChart
   * 
   * @param mChart
   * @param category
   * @param amount
   * @param fontColor
   * @param barColor
   * @param limitDisplay
   */
  public static void setHorizontalBarChart(BarChart mChart, String category, String amount,
      int fontColor, int barColor, String limitDisplay) {
    // horizontal bar chart

    mChart.setDrawValueAboveBar(true);
    mChart.setDescription("");
    mChart.setNoDataText("No Data Available.");

    // Returns before any axis, limit line or data is set when either string is null or empty, so
    // only the texts set above apply.
    if (category == null || "".equals(category) || amount == null || "".equals(amount)) {
      return;
    }

    // if more than 60 entries are displayed in the chart, no values will be
    // drawn
    mChart.setMaxVisibleValueCount(60);

    // scaling can now only be done on x- and y-axis separately
    mChart.setPinchZoom(false);

    mChart.setDrawBarShadow(false);

    mChart.setDrawGridBackground(false);

    mChart.setHorizontalScrollBarEnabled(true);

    XAxis xAxis = mChart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    xAxis.setDrawGridLines(true);
    xAxis.setGridLineWidth((float) 0.3);
    xAxis.setTextColor(fontColor);

    YAxis leftAxis = mChart.getAxisLeft();
    // Passing true forces exactly five evenly spaced labels, whatever the value range.
    leftAxis.setLabelCount(5, true); // force
    leftAxis.setTextColor(fontColor);
    leftAxis.setDrawAxisLine(true);

    leftAxis.setDrawGridLines(true);
    leftAxis.setGridLineWidth((float) 0.3);

    YAxis rightAxis = mChart.getAxisRight();
    rightAxis.setDrawGridLines(true);
    rightAxis.setLabelCount(5, true); // force
    rightAxis.setTextColor(fontColor);
    rightAxis.setDrawAxisLine(true);

    // limitDisplay is both the line's value, parsed with Util.convertStrToDouble, and its label,
    // so "500" draws a dashed line at 500 labelled "500"; the same LimitLine is added to both y
    // axes so they show matching lines.
    if (limitDisplay != null) {
      LimitLine limitBudget =
          new LimitLine((float) Util.convertStrToDouble(limitDisplay), limitDisplay);
      limitBudget.setLineWidth((float) 0.5);
      limitBudget.setLineColor(fontColor);
      float dashWidth = 20f;
      float dashSpace = 10f;
      float dashPhase = 0f;
      // Dashes are 20 long with 10-unit gaps, starting at phase 0.
      limitBudget.enableDashedLine(dashWidth, dashSpace, dashPhase);
      limitBudget.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
      limitBudget.setTextSize(10f);
      limitBudget.setTextColor(fontColor);

      leftAxis.addLimitLine(limitBudget);
      rightAxis.addLimitLine(limitBudget);
    }

    // Data is set after the axes are configured and before invalidate, so the redraw uses both.
    setBarData(mChart, category, amount, fontColor, barColor);

    Legend l = mChart.getLegend();
    l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
    l.setForm(Legend.LegendForm.SQUARE);
    l.setFormSize(9f);
    l.setTextSize(11f);
    l.setXEntrySpace(4f);
    l.setTextColor(fontColor);
    // The legend is styled but then disabled, so the settings above only matter if it is turned
    // back on.
    l.setEnabled(false);

    mChart.setHighlightPerDragEnabled(false);

    mChart.invalidate();

    // Only an exact Color.WHITE text color triggers the black background, which keeps the white
    // labels readable.
    if (fontColor == Color.WHITE) {
      mChart.setBackground(mChart.getResources().getDrawable(R.color.black));
    }
  }

  /**
   * setHorizontalBarChart
   * 
   * @param mChart
   * @param category
   * @param amount
   * @param description
   * @param fontColor
   * @param barColor
   * @param limitDisplay
   */
  public static void setHorizontalBarChart(BarChart mChart, String category, String amount,
      String description, int fontColor, int barColor, String limitDisplay) {
    // horizontal bar chart

    mChart.setDrawValueAboveBar(true);
    // Unlike the overload above, this one shows the given description in the font color; every
    // other step matches it.
    mChart.setDescription(description);
    mChart.setDescriptionColor(fontColor);
    mChart.setNoDataText("No Data Available.");

    // The same guard as above: null or empty input leaves only the description and no-data text
    // set.
    if (category == null || "".equals(category) || amount == null || "".equals(amount)) {
      return;
    }

    // if more than 60 entries are displayed in the chart, no values will be
    // drawn
    mChart.setMaxVisibleValueCount(60);

    // scaling can now only be done on x- and y-axis separately
    mChart.setPinchZoom(false);

    mChart.setDrawBarShadow(false);

    mChart.setDrawGridBackground(false);

    mChart.setHorizontalScrollBarEnabled(true);

    XAxis xAxis = mChart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    xAxis.setDrawGridLines(true);
    xAxis.setGridLineWidth((float) 0.3);
    xAxis.setTextColor(fontColor);

    YAxis leftAxis = mChart.getAxisLeft();
    leftAxis.setLabelCount(5, true); // force
    leftAxis.setTextColor(fontColor);
    leftAxis.setDrawAxisLine(true);

    leftAxis.setDrawGridLines(true);
    leftAxis.setGridLineWidth((float) 0.3);

    YAxis rightAxis = mChart.getAxisRight();
    rightAxis.setDrawGridLines(true);
    rightAxis.setLabelCount(5, true); // force
    rightAxis.setTextColor(fontColor);
    rightAxis.setDrawAxisLine(true);

    // As above, limitDisplay gives both the position and the label of the line on both y axes.
    if (limitDisplay != null) {
      LimitLine limitBudget =
          new LimitLine((float) Util.convertStrToDouble(limitDisplay), limitDisplay);
      limitBudget.setLineWidth((float) 0.5);
      limitBudget.setLineColor(fontColor);
      float dashWidth = 20f;
      float dashSpace = 10f;
      float dashPhase = 0f;
      limitBudget.enableDashedLine(dashWidth, dashSpace, dashPhase);
      limitBudget.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
      limitBudget.setTextSize(10f);
      limitBudget.setTextColor(fontColor);

      leftAxis.addLimitLine(limitBudget);
      rightAxis.addLimitLine(limitBudget);
    }

    setBarData(mChart, category, amount, fontColor, barColor);

    Legend l = mChart.getLegend();
    l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
    l.setForm(Legend.LegendForm.SQUARE);
    l.setFormSize(9f);
    l.setTextSize(11f);
    l.setXEntrySpace(4f);
    l.setTextColor(fontColor);
    l.setEnabled(false);

    mChart.setHighlightPerDragEnabled(false);

    mChart.invalidate();

    if (fontColor == Color.WHITE) {
      mChart.setBackground(mChart.getResources().getDrawable(R.color.black));
    }
  }


  /**
   * Both strings must be non-null because split is called on them directly; the i-th amount
   * becomes a BarEntry at x-index i, so it sits under the i-th category label.
   */
  public static void setBarData(BarChart mChart, String category, String amount, int fontColor,
      int barColor) {

    // set category on the x-axis
    String[] listXVals = category.split(",");

    ArrayList<String> xVals = new ArrayList<String>();
    for (int i = 0; i < listXVals.length; i++) {
      xVals.add(listXVals[i]);
    }

    // set data value on the y-axis
    String[] listYVals = amount.split(",");

    ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

    for (int i = 0; i < listYVals.length; i++) {
      float yValue = (float) Util.convertStrToDouble(listYVals[i]);
      yVals1.add(new BarEntry(yValue, i));
    }

    // A single set with no label; the callers here disable the legend anyway.
    BarDataSet set1 = new BarDataSet(yVals1, null);
    // Leaves 35 percent of each bar's slot as space between bars.
    set1.setBarSpacePercent(35f);
    set1.setColor(barColor);

    ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
    dataSets.add(set1);

    BarData data = new BarData(xVals, dataSets);
    data.setValueTextSize(9f);
    data.setValueTextColor(fontColor);

    // set data
    mChart.setData(data);

    // Drag highlighting is switched off here as well, so a caller that only sets data gets the
    // same touch behavior.
    mChart.setHighlightPerDragEnabled(false);

  }

  /**
   * setBarChart with an optional average limit line
   * 
   * @param mChart
   * @param category
   * @param amount
   * @param fontColor
   * @param barColor
   * @param displayZero
   * @param limitDisplay
   */
  public static void setBarChart(BarChart mChart, String category, String amount, int fontColor,
      int barColor, boolean displayZero, String limitDisplay) {

    // Unlike the horizontal setters, this one has no null or empty check, so category and amount
    // must be non-null.
    mChart.setDrawValueAboveBar(true);
    mChart.setDescription("");
    mChart.setNoDataText("No Data Available.");

    // if more than 60 entries are displayed in the chart, no values will be
    // drawn
    mChart.setMaxVisibleValueCount(60);

    // scaling can now only be done on x- and y-axis separately
    mChart.setPinchZoom(false);

    mChart.setDrawBarShadow(false);

    mChart.setDrawGridBackground(false);

    XAxis xAxis = mChart.getXAxis();
    // BOTH_SIDED draws the x-axis labels above and below the bars.
    xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
    xAxis.setDrawGridLines(false);

    xAxis.setTextColor(fontColor);
    xAxis.setDrawGridLines(true);

    YAxis leftAxis = mChart.getAxisLeft();
    leftAxis.setLabelCount(5, true); // force
    leftAxis.setTextColor(fontColor);
    // displayZero true pins the left axis at zero; false lets it fit the data range.
    leftAxis.setStartAtZero(displayZero);

    // A non-null limitDisplay only turns the line on and may give its label; the line's value is
    // always the mean of the amounts, e.g. "10,20,30" gives total 60, average 20 and a label of
    // "Avg:" plus 20 as currency, unless limitDisplay starts with "YTD", in which case it is the
    // label.
    if (limitDisplay != null) {

      String[] values = amount.split(",");
      double total = 0;

      // average of all values
      for (int i = 0; i < values.length; i++) {
        total = total + Util.convertStrToDouble(values[i]);
      }

      double average;
      // split drops trailing empty strings, so an amount of only commas such as ",," yields an
      // empty array; this guard avoids 0/0, which would be NaN for doubles.
      if (values.length > 0) {
        average = total / values.length;
      } else {
        average = 0;
      }

      String name = "Avg:" + ExpenseUtil.convertToCurrencyWithMinus(average);
      if (limitDisplay.startsWith("YTD")) {
        name = limitDisplay;
      }

      // add an average limit line
      LimitLine ytdAvg = new LimitLine((float) average, name);
      ytdAvg.setLineWidth((float) 0.5);

      float dashWidth = 20f;
      float dashSpace = 10f;
      float dashPhase = 0f;
      ytdAvg.enableDashedLine(dashWidth, dashSpace, dashPhase);
      ytdAvg.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
      ytdAvg.setTextSize(10f);
      ytdAvg.setTextColor(fontColor);
      ytdAvg.setLineColor(fontColor);

      // Removing earlier limit lines stops repeated calls on the same chart from stacking average
      // lines.
      leftAxis.removeAllLimitLines();
      leftAxis.addLimitLine(ytdAvg);

    }

    YAxis rightAxis = mChart.getAxisRight();
    // With the right axis off, only the left axis shows labels and the average line.
    rightAxis.setEnabled(false);

    // displayZero is also passed as the normal flag, so true gives one barColor and false colors
    // each bar by sign.
    setBarData(mChart, category, amount, fontColor, barColor, displayZero);

    mChart.setHighlightPerDragEnabled(false);

    Legend l = mChart.getLegend();
    l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
    l.setForm(Legend.LegendForm.SQUARE);
    l.setFormSize(9f);
    l.setTextSize(11f);
    l.setXEntrySpace(4f);
    l.setTextColor(fontColor);
    l.setEnabled(false);

    mChart.invalidate();

    if (fontColor == Color.WHITE) {
      mChart.setBackground(mChart.getResources().getDrawable(R.color.black));
    }

  }

  /**
   * build a single bar data set and set it into mChart
   * 
   * @param mChart
   * @param category field name
   * @param amount field value
   */
  public static void setBarData(BarChart mChart, String category, String amount, int fontColor,
      int barColor, boolean normal) {

    // set category on the x-axis
    String[] listXVals = category.split(",");
    // Unlike the five-argument overload, this one leaves drag highlighting alone.
    ArrayList<String> xVals = new ArrayList<String>();
    for (int i = 0; i < listXVals.length; i++) {
      xVals.add(listXVals[i]);
    }

    // set data value on the y-axis
    String[] listYVals1 = amount.split(",");
    ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

    // multi color
    int colors[] = new int[listYVals1.length];

    // Colors are worked out for every entry even when normal is true; they are used only when it
    // is false.
    for (int i = 0; i < listYVals1.length; i++) {
      float yValue = (float) Util.convertStrToDouble(listYVals1[i]);
      yVals1.add(new BarEntry(yValue, i));

      // Below zero is red, zero and above green, so "-5,0,10" gives RED, GREEN, GREEN.
      if (yValue < 0) {
        // set to negative color
        colors[i] = Constants.RED;
      } else {
        colors[i] = Constants.GREEN;
      }
    }

    BarDataSet set1 = new BarDataSet(yVals1, null);
    set1.setBarSpacePercent(35f);
    if (normal) {
      // one color
      set1.setColor(barColor);
    } else {
      // red for negative, green for positive
      set1.setColors(colors);
    }

    ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
    dataSets.add(set1);

    BarData data = new BarData(xVals, dataSets);
    data.setValueTextSize(9f);
    data.setValueTextColor(fontColor);

    // set data
    mChart.setData(data);
  }

  /**
   * setPieData
   * 
   * @param mChart
   * @param category
   * @param amount
   * @param expense
   * @param fontColor
   * @return the merged categories shown as "Other"
   */
  public static String setPieData(PieChart mChart, String category, String amount,
      String expense, int fontColor) {

    // Collects the comma-joined names folded into "Other"; stays empty on the early return.
    String mergeCategory = "";

    // Slices show their share of the total as a percentage, which PercentFormatter formats below.
    mChart.setUsePercentValues(true);
    // no description
    mChart.setDescription("");
    mChart.setNoDataText("");

    if (category == null || "".equals(category) || amount == null || "".equals(amount)) {
      return mergeCategory;
    }

    // draw transparent hole
    mChart.setDrawHoleEnabled(true);
    mChart.setHoleColorTransparent(true);
    // Hole at 58 percent and transparent circle at 60 percent of the radius leave a thin
    // see-through ring around the center text.
    mChart.setHoleRadius(58f);
    mChart.setTransparentCircleRadius(60f);

    mChart.setDrawCenterText(true);

    mChart.setRotationAngle(0);
    // enable rotation of the chart by touch
    mChart.setRotationEnabled(true);

    // display the total in the center
    mChart.setCenterText(expense);
    mChart.setCenterTextColor(fontColor);

    // set data for pie chart
    String[] listXVals = category.split(",");
    ArrayList<String> xVals = new ArrayList<String>();

    String[] listYVals1 = amount.split(",");
    ArrayList<Entry> yVals1 = new ArrayList<Entry>();

    // small categories are merged and displayed as other
    double otherAmount = 0;
    int otherCount = 0;
    // index counts only the slices actually added, so x-indices stay contiguous when categories
    // are merged or dropped.
    int index = 0; // treat as index for category size
    // The loop follows the category count; a category with no matching amount throws an index
    // error that the catch below logs, and that category is skipped.
    for (int i = 0; i < listXVals.length; i++) {

      try {

        String name = listXVals[i];
        String value = listYVals1[i];
        // A slice joins "Other" only when there are more than six categories, its absolute percent
        // is 3 or less and both value and expense are non-empty after Util.strUtil; with 8
        // categories, slices at 2 and 3 percent merge while one at 4 keeps its own slice.
        int percent = Math.abs(ExpenseUtil.calcPercent(expense, value));

        // merge categories of at most 3 percent when there are more than 6
        if (percent <= 3 && !Util.strUtil(value).equals("") && !Util.strUtil(expense).equals("")
            && listXVals.length > 6) {

          otherAmount = ExpenseUtil.calcTotal(otherAmount, value);
          otherCount++;

          if (!mergeCategory.equals("")) {
            mergeCategory = mergeCategory + "," + name;
          } else {
            mergeCategory = name;
          }

        } else {

          // Slices outside the merge rule whose percent is 0 are left out entirely, with no label
          // and no entry.
          if (percent != 0) {
            xVals.add(name);

            // BarEntry extends Entry, so it fits the pie entry list.
            yVals1.add(new BarEntry((float) Util.convertStrToDouble(value), index));
            index++;
          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The merged slice is added last, at the next free index, with a label such as "Other 3
    // items".
    if (otherCount > 0) {
      String otherName = "Other " + otherCount + " items";
      xVals.add(otherName);

      yVals1.add(new BarEntry((float) otherAmount, index));
    }

    PieDataSet dataSet = new PieDataSet(yVals1, null);
    dataSet.setSliceSpace(3f);
    dataSet.setSelectionShift(5f);

    // predefined colors first, random colors beyond them
    Random rnd = new Random();
    ArrayList<Integer> colors = new ArrayList<Integer>();
    // Slices take Constants.colors by position; any slice past that table gets a random RGB color,
    // so those colors differ between calls.
    for (int i = 0; i < xVals.size(); i++) {
      if (i >= Constants.colors.length) {
        colors.add(Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
      } else {
        colors.add(Constants.colors[i]);
      }
    }

    dataSet.setColors(colors);

    PieData data = new PieData(xVals, dataSet);
    data.setValueFormatter(new PercentFormatter());
    data.setValueTextSize(11f);
    data.setValueTextColor(fontColor);

    mChart.setData(data);

    // Clears any slice highlighted on the previous data.
    mChart.highlightValues(null);

    // add animation
    mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

    mChart.invalidate();
    if (fontColor == Color.WHITE) {
      mChart.setBackground(mChart.getResources().getDrawable(R.color.black));
    }

    Legend l = mChart.getLegend();
    // Legend sits right of the chart with word wrap on, so long category names wrap.
    l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
    l.setXEntrySpace(7f);
    l.setYEntrySpace(5f);
    l.setTextColor(fontColor);
    l.setWordWrapEnabled(true);

    return mergeCategory;
  }

  /**
   * sort the report rows by amount
   * 
   * @param mList
   * @param summaryBudget
   * @param tagkey
   * @param ascending
   * @return
   */
  public static List<Map<String, Object>> sortMyData(List<Map<String, Object>> mList,
      boolean summaryBudget, String tagkey, boolean ascending) {

    // A null or empty list is returned as is, not as a new list.
    if (mList == null || mList.size() == 0) {
      return mList;
    }

    List<Map<String, Object>> myReports = new ArrayList<Map<String, Object>>();

    Item sortItemList[] = new Item[mList.size()];

    for (int i = 0; i < mList.size(); i++) {

      // Commas, parentheses and colons are removed before parsing, so "(1,234.50)" becomes
      // "1234.50" and parses as positive.
      String amount = Util.strUtil((String) mList.get(i).get("amount"));

      amount = amount.replaceAll(",", "");
      amount = amount.replace("(", "");
      amount = amount.replace(")", "");
      amount = amount.replace(":", "");

      String account = (String) mList.get(i).get("account");

      // expense and income fall back to the cleaned amount when the row has no such key; values
      // taken from those keys are not stripped of commas.
      String expense;
      if ((String) mList.get(i).get("expense") != null) {
        expense = Util.strUtil((String) mList.get(i).get("expense"));
      } else {
        expense = amount;
      }

      String income;
      if ((String) mList.get(i).get("income") != null) {
        income = Util.strUtil((String) mList.get(i).get("income"));
      } else {
        income = amount;
      }

      double expenseD = 0;
      double incomeD = 0;
      if (expense != null && !"".equals(expense)) {
        expenseD = Util.convertStrToDouble(expense);
      }
      if (income != null && !"".equals(income)) {
        incomeD = Util.convertStrToDouble(income);
      }

      String sName = (String) mList.get(i).get(tagkey);
      sortItemList[i] = new Item(account, sName, expenseD, incomeD, summaryBudget);
    }

    // ascending false sorts with ItemComparator, true with ItemComparatorReverse; the copy loop
    // below walks the array from its last element to its first, so the output is in the reverse of
    // the comparator's order.
    if (!ascending) {
      Arrays.sort(sortItemList, new ItemComparator());
    } else {
      Arrays.sort(sortItemList, new ItemComparatorReverse());
    }

    // Each output row is a new map holding only tagkey, account, amount and either the expense or
    // the income keys; any other keys of the input rows are dropped.
    for (int j = mList.size(); j > 0; j--) {

      Item eachItem = sortItemList[j - 1];

      Map<String, Object> name_value = new HashMap<String, Object>();

      // for legend, format to currency

      String item_name = eachItem.getName();

      String sExpense = Util.toCurrency(eachItem.getExpense());
      String sIncome = Util.toCurrency(eachItem.getIncome());

      // summaryBudget picks income over expense, and "amount" copies the chosen formatted value.
      if (!summaryBudget) {
        name_value.put("expense", sExpense);
        name_value.put("expenseAmount", //
            Util.toCurrency(eachItem.getExpense()));
        name_value.put("amount", sExpense);
      }

      if (summaryBudget) {
        name_value.put("income", sIncome);
        name_value.put("incomeAmount", //
            Util.toCurrency(eachItem.getIncome()));
        name_value.put("amount", sIncome);
      }

      name_value.put(tagkey, item_name);
      name_value.put("account", eachItem.getAccount());

      myReports.add(name_value);

    }
    return myReports;
  }

  /**
   * Writes the bitmap as a PNG named fileName in the external cache dir, then opens a send chooser
   * with the app name plus ":" plus fileName as subject, content as body and the image attached.
   */
  public static void sendChart(Context context, Bitmap bitmap, String fileName, String content) {
    try {
      File path = new File(context.getExternalCacheDir().getPath(), fileName);
      FileOutputStream fOut = new FileOutputStream(path);
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
      fOut.close();

      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      // set the type to 'email'
      emailIntent.setType("plain/text");

      // A single empty recipient leaves the address for the user to fill in.
      String to[] = {""};
      emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

      // the mail subject
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, //
          context.getResources().getString(R.string.app_name) + ":" + fileName);

      emailIntent.putExtra(Intent.EXTRA_TEXT, content);

      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      StrictMode.setVmPolicy(builder.build());

      Intent x = Intent.createChooser(emailIntent, "Send mail...");

      // the attachment
      if (Build.VERSION.SDK_INT < 29) {
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));

      } else {

        try {
          Uri contentUri2 =
              FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", path);
          emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri2);
          // Each activity that can take the share intent is granted read access to the
          // attachment.
          List<ResolveInfo> resInfoList = context.getPackageManager()
              .queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
          // Each app that can handle the send intent gets read access to the attachment's content
          // Uri.
          for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, contentUri2,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }

        } catch (IllegalArgumentException e) {
          // getUriForFile throws IllegalArgumentException for a file outside the provider's
          // configured paths; it is logged and the chooser still opens, without an attachment.
          e.printStackTrace();
        }
      }

      context.startActivity(x);

    } catch (Exception e) {
      // Any other failure, such as a null external cache dir or a write error, is logged and
      // nothing is shown.
      e.printStackTrace();
    }
  }

  // pop up dialog
  public static void select(final Context context, final String[] items, final TextView tv) {

    // Boxes start checked for each comma-separated name in the TextView that exactly matches an
    // item: items {"A","B","C"} with text "C,A" gives checks {true,false,true}.
    boolean[] checks = new boolean[items.length];
    String toSelect = tv.getText().toString();

    if (toSelect != null && !"".equals(toSelect)) {
      List<String> itemList = new ArrayList<String>(Arrays.asList(items));

      String[] toSelectArray = toSelect.split(",");

      for (int i = 0; i < toSelectArray.length; i++) {
        int index = itemList.indexOf(toSelectArray[i]);
        // indexOf returns -1 for a name that is not an item, so such names are skipped.
        if (index < checks.length && index != -1) {
          checks[index] = true;
        }
      }
    }

    new AlertDialog.Builder(context)
        .setTitle(R.string.please_select)
        .setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {

          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Writes into the same array the dialog displays, so OK reads the current check
            // states.
            checks[which] = isChecked;
          }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            // Joins checked items in item order, not in the order they were typed, e.g. "A,C";
            // nothing checked sets empty text.
            String selected = "";
            for (int i = 0; i < checks.length; i++) {
              if (checks[i]) {
                if ("".equals(selected)) {
                  selected = items[i];
                } else {
                  selected = selected + "," + items[i];
                }
              }
            }
            tv.setText(selected);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

          // Cancel leaves the TextView unchanged.
          public void onClick(DialogInterface dialog, int which) {

          }
        }).setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            // Select all writes every item at once, joined by Util.arrayToString, without using
            // the check states.
            if (items.length > 0) {
              String selected = Util.arrayToString(items, ",");
              tv.setText(selected);
            }
          }
        }).show();
  }

  public static void retrieveYearList(ExpenseDbAdapter mDbHelper, ArrayList<String> year) {

    // Opens the database only if it is closed; it is closed at the end either way.
    if (!mDbHelper.isDbOpen()) {
      mDbHelper.open();
    }

    Cursor cur =
        mDbHelper.fetchColumnFromExpenseTable("expensed", null, "expensed ASC");

    if (cur != null) {

      // Any exception while reading is swallowed, keeping the years added so far.
      try {

        // moveToFirst is false for an empty cursor, so no years are added.
        if (cur.moveToFirst()) {

          int columnindex = cur.getColumnIndex("expensed");
          do {
            long expensed = cur.getLong(columnindex);
            // Rows come sorted by expensed ascending, so new years are appended in ascending order
            // after any already in the list.
            String convert = ExpenseUtil.covertDateLongToStr(expensed, "yyyy");

            // The contains check keeps the list free of duplicates, including against entries
            // passed in.
            if (!year.contains(convert)) {
              year.add(convert);
            }
          } while (cur.moveToNext());

        }
      } catch (Exception e) {

      }
    }

    if (cur != null) {
      cur.close();
    }

    mDbHelper.close();

  }

}
