// Stand-in for MPAndroidChart's PieDataSet (stubs/, see README): keeps its entries, label,
// colours, slice space and value text settings.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    /**
     * Starts empty here, while the library's data set starts with one default colour, so onDraw
     * needs setColors to have been called.
     */
    private final List<Integer> colors = new ArrayList<>();
    private float sliceSpace;
    private int valueTextColor;
    private float valueTextSize;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<PieEntry> getValues() { return entries; }
    public String getLabel() { return label; }
    public List<Integer> getColors() { return colors; }

    public void setColors(int... colors) {
        this.colors.clear();
        for (int color : colors) this.colors.add(color);
    }

    public float getSliceSpace() { return sliceSpace; }
    public void setSliceSpace(float space) { sliceSpace = space; }
    public int getValueTextColor() { return valueTextColor; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) { valueTextSize = size; }
}
