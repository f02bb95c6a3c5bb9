// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.LineData), which no registry serves: x labels and one line series.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class LineData extends ChartData<LineDataSet> {

    public LineData(List<String> xVals, LineDataSet dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }
}
