// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.PieData), which no registry serves: slice labels and one pie series.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(String[] xVals, PieDataSet dataSet) {
        super(Arrays.asList(xVals), Collections.singletonList(dataSet));
    }
}
