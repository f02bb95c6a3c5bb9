// Stand-in for MPAndroidChart (com.github.mikephil.charting.utils.Highlight), which no registry serves: a highlighted value, used only as a listener parameter type.
package com.github.mikephil.charting.utils;

public class Highlight {
}
