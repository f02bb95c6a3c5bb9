// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.BarData), which no registry serves: x labels and bar series.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
