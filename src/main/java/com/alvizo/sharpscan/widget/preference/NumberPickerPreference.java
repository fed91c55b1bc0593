/*
 * Keeps an integer setting in memory in currentValue, persists it as an int, and shows it in a
 * NumberPicker dialog. The summary is not stored text but the summary attribute used as a format
 * string for the current value. updateValue is the single place values are persisted and listeners
 * notified. It is called both at initialisation and when the nested dialog fragment closes with a
 * positive result.
 */
package com.alvizo.sharpscan.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {
    private final SummaryFormatter summaryHelper = new SummaryFormatter(this);
    private int currentValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        summaryHelper.loadAttributes(attrs, 0, 0);
        initialize();
    }

    @Override
    public CharSequence getSummary() {
        // With a format such as "%d items" and value 5 this gives "5 items"; without a format the
        // summary is null.
        return summaryHelper.formatSummary(currentValue);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // A new summary becomes the new format string, and a null summary clears it, so later
        // summaries come out null.
        summaryHelper.updateSummary(summary);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the fallback is the current in-memory value, which is 0 before anything is
        // loaded.
        updateValue(restoreValue ? getPersistedInt(currentValue) : (Integer)defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Gives 0 when the default attribute has no value.
        return a.getInt(index, 0);
    }

    private void updateValue(int newValue) {
        if (shouldPersist())
            persistInt(newValue);
        // The value is written even if unchanged, but the preference is only notified (and its
        // summary rebound) when it actually changed.
        if (newValue != currentValue) {
            currentValue = newValue;
            notifyChanged();
        }
    }

    private void initialize() {
    }

    /**
     * Dialog for NumberPickerPreference; it finds its preference by key through the target
     * fragment.
     */
    public static class NumberPickerFragment extends PreferenceDialogFragmentCompat {
        public static NumberPickerFragment newInstance(Preference pref) {
            final NumberPickerFragment fragment = new NumberPickerFragment();
            Bundle args = new Bundle();
            // The only we need is key
            args.putString(ARG_KEY, pref.getKey());
            fragment.setArguments(args);
            return fragment;
        }

        private NumberPicker picker;

        @Override
        protected View onCreateDialogView(Context context) {
            final NumberPickerPreference preference = (NumberPickerPreference)getPreference();
            picker = new NumberPicker(context);
            picker.setMinValue(0);
            // The picker accepts 0 up to Integer.MAX_VALUE, so negative values cannot be chosen.
            picker.setMaxValue(Integer.MAX_VALUE);
            picker.setValue(preference.currentValue);
            return picker;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Cancelling the dialog leaves the stored value untouched.
            if (positiveResult) {
                final NumberPickerPreference preference = (NumberPickerPreference) getPreference();
                // Clearing focus commits any number still being typed in the picker's text field
                // before getValue reads it.
                picker.clearFocus();
                preference.updateValue(picker.getValue());
            }
        }
    }
}
