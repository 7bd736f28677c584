// Stand-in for MPAndroidChart's Legend (stubs/, see README): keeps its orientation, text colour
// and enabled flag; draws nothing.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    /**
     * Starts at 0 (transparent) here. The library's legend text starts black.
     */
    private int textColor;
    private boolean enabled = true;

    public LegendOrientation getOrientation() { return orientation; }
    public void setOrientation(LegendOrientation orientation) { this.orientation = orientation; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int color) { textColor = color; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
