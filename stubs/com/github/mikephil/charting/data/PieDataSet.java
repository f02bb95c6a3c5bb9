// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.PieDataSet), which no registry serves: a pie series keeping its selection shift.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {

    private float selectionShift;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }
}
