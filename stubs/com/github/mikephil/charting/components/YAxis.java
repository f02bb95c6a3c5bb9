// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.YAxis), which no registry serves: keeps the y axis minimum.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private float axisMinValue;

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }
}
