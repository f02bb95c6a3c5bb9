// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.Legend), which no registry serves: a chart legend that is only switched on or off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
