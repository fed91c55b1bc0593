/*
 * Reads the theme accent color once at construction and applies it to the title view each time the
 * row is bound.
 */
package com.alvizo.sharpscan.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * PreferenceCategory that colors its title with the theme's accent color
 * on Android versions before 5.0.
 */
public class PreferenceCategory extends android.support.v7.preference.PreferenceCategory {
    /**
     * Stays false on API 21 and above, so the title keeps its theme color there.
     */
    private boolean hasAccent;
    private int accentColor;

    private static final int styleAttrs[] = {
            R.attr.colorAccent,
    };

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAccentColor();
    }

    private void readAccentColor()
    {
        if (Build.VERSION.SDK_INT < 21) {
            TypedArray a = getContext().obtainStyledAttributes(styleAttrs);
            // hasValue separates "no accent set" from an accent whose color value is 0.
            hasAccent = a.hasValue(0);
            if (hasAccent)
                accentColor = a.getColor(0, 0);
            // The styled attribute array must be recycled after use.
            a.recycle();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        if (hasAccent) {
            TextView title = (TextView)holder.findViewById(android.R.id.title);
            // A layout without a title view is skipped.
            if (title != null)
                title.setTextColor(accentColor);
        }
    }
}
