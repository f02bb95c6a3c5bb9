// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.AxisBase), which no registry serves: keeps an axis's line and grid settings.
package com.github.mikephil.charting.components;

/**
 * Stores axis line, grid and limit-line settings that nothing reads; unlike MPAndroidChart, they
 * never affect the drawn chart.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int axisLineColor;
    private int gridColor;
    private float gridLineWidth;
    private float[] gridDash;
    private boolean limitLinesBehindData;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setGridLineWidth(float width) {
        gridLineWidth = width;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[] {lineLength, spaceLength, phase};
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        limitLinesBehindData = enabled;
    }
}
