/*
 * Holds a named page format with width, height, a unit code and a fixed flag, and derives size and
 * aspect ratio from them. getSize converts to the unit-0 scale, and aspectRatioOf gives the longer
 * side over the shorter.
 */
package com.alvizo.sharpscan.doc;

import android.graphics.PointF;

public class PageSize {
    private String key;
    private String displayName;
    private int unit;
    private float width;
    private float height;
    private boolean fixed;

    public PageSize(String key, String displayName, int unit, float width, float height, boolean fixed) {
        this.key = key;
        this.displayName = displayName;
        this.unit = unit;
        this.width = width;
        this.height = height;
        this.fixed = fixed;
    }

    public String getKey() {
        return this.key;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getUnit() {
        return this.unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public boolean isFixed() {
        return this.fixed;
    }

    /**
     * Zero counts as having a size; only negative values fail, so 0 x 0 passes.
     */
    public boolean hasSize() {
        return this.width >= 0 && this.height >= 0;
    }

    /**
     * Exclusive or: true when exactly one side is positive, such as 210 x 0, and false for 210 x
     * 297 or 0 x 0.
     */
    public boolean isSingleAxis() {
        boolean valid = this.width > 0;
        valid ^= this.height > 0;
        return valid;
    }

    public PointF getSize() {
        if (this.unit == 0) {
            return new PointF(this.width, this.height);
        }
        // Unit 1 is inches, converted to millimetres
        if (this.unit == 1) {
            // For example, 8.5 x 11 becomes 215.9 x 279.4.
            return new PointF(this.width * 25.4F, this.height * 25.4F);
        }
        throw new IllegalStateException("Unknown metric unit " + Integer.toString(this.unit));
    }

    public double getAspectRatio() {
        return this.aspectRatioOf(this.width, this.height);
    }

    /**
     * Always at least 1 for positive sides: 210 x 297 gives 297 / 210, about 1.414. Both sides
     * non-positive give 0, and one non-positive side gives Float.MAX_VALUE.
     */
    public static double aspectRatioOf(double w, double h) {
        if (w <= 0 && h <= 0) {
            return 0;
        }

        if (w <= 0 || h <= 0) {
            return Float.MAX_VALUE;
        }

        return h > w
                ? h / w
                : w / h;
    }

    public static String keyOf(PageSize pageSize) {
        return pageSize != null ? pageSize.getKey() : null;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
