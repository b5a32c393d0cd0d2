package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's CombinedData (the library is not served here): bar and line data
 * over the same x labels. Its data sets are the bar sets followed by the line sets.
 */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {

    private BarData barData;
    private LineData lineData;

    public CombinedData(List<String> xVals) {
        super(xVals, new ArrayList<DataSet<? extends Entry>>());
    }

    public void setData(BarData data) {
        barData = data;
        joinDataSets();
    }

    public void setData(LineData data) {
        lineData = data;
        joinDataSets();
    }

    private void joinDataSets() {
        dataSets = new ArrayList<DataSet<? extends Entry>>();
        if (barData != null) {
            dataSets.addAll(barData.getDataSets());
        }
        if (lineData != null) {
            dataSets.addAll(lineData.getDataSets());
        }
    }
}
