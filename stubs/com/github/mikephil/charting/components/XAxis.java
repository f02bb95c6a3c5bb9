// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.XAxis), which no registry serves: keeps the x axis position and label spacing.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    private XAxisPosition position;
    private int spaceBetweenLabels;
    private boolean labelsToSkipReset;

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition pos) {
        position = pos;
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public void resetLabelsToSkip() {
        labelsToSkipReset = true;
    }
}
