// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.ComponentBase), which no registry serves: keeps a chart part's enabled state and text colour.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
