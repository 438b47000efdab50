package com.melvovio.app.modules.voting;

/**
 * A slice of a pie chart: its value (its share is value / sum of values) and colour.
 */
public class PieSlice {
    /**
     * Only relative sizes count: 3 and 1 draw the same as 75 and 25.
     */
    final float value;
    final int color;

    public PieSlice(float value, int color) {
        this.value = value;
        this.color = color;
    }
}
