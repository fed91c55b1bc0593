package com.alvizo.sharpscan.widget.preference;

import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.Preference;
import android.support.v7.preference.R;
import android.util.AttributeSet;

/**
 * Holds the summary attribute as a format string. When set, the summary shows the value formatted
 * with it, otherwise none: the preference's own summary is then null too.
 */
public class SummaryFormatter {
    private final Preference preference;
    private String format;

    SummaryFormatter(Preference context) {
        this.preference = context;
    }

    public void loadAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = preference.getContext().obtainStyledAttributes(attrs,
                R.styleable.Preference, defStyleAttr, defStyleRes);
        format = TypedArrayUtils.getString(a, R.styleable.Preference_summary, R.styleable.Preference_android_summary);
        a.recycle();
    }

    public CharSequence formatSummary(Object value) {
        CharSequence summary;
        if (format == null)
            summary = null;
        else
            summary = String.format(format, value != null ? value : "");
        return summary;
    }

    /**
     * The preference stores the summary itself, in its own setSummary.
     */
    public void updateSummary(CharSequence summary) {
        // A null summary clears the format, and any other text becomes the new format.
        if (summary == null && format != null)
            format = null;
        else if (summary != null && !summary.equals(format))
            format = summary.toString();
    }
}
