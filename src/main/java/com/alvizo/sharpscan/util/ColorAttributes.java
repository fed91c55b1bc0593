/*
 * Resolves color attributes against the context's theme and caches each result by attribute id, so
 * repeat lookups skip the TypedArray. Colors load eagerly through loadAttributes or lazily on a
 * getColor miss. getThemeDrawable is a separate, uncached helper for one drawable attribute.
 */
package com.alvizo.sharpscan.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class ColorAttributes {
    private final Context context;

    private final HashMap<Integer, Integer> colorCache;

    /**
     * Applied when the theme gives no color for an attribute. It is captured at load time, so
     * changing it later leaves colors already cached as they were.
     */
    public int defaultColor = Color.RED;

    public ColorAttributes(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        this.context = context;
        colorCache = new HashMap<>();
    }

    public ColorAttributes(Context context, int[] attributes) {
        this(context);
        loadAttributes(attributes);
    }

    public void loadAttributes(int[] attributes) {
        if (attributes == null) {
            throw new IllegalArgumentException("attributes");
        }

        final TypedArray a = context.obtainStyledAttributes(attributes);
        for (int i = 0; i < attributes.length; i++) {
            final int color = a.getColor(i, defaultColor);
            colorCache.put(attributes[i], color);
        }

        // Released only after every value has been copied into the cache.
        a.recycle();
    }

    public int getColor(int attribute) {
        Integer color = colorCache.get(attribute);
        if (color == null) {
            // A miss resolves just this attribute and stores it, so later calls for it are served
            // from the cache.
            loadAttributes(new int[]{attribute});
            color = colorCache.get(attribute);
        }

        if (color != null) {
            return color;
        } else {
            return defaultColor;
        }
    }

    public static Drawable getThemeDrawable(Context context, int attr) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final Drawable result = a.getDrawable(0);
        a.recycle();
        return result;
    }
}
