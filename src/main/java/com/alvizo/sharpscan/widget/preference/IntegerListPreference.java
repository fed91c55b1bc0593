/*
 * Persists a list preference's selected value as an int in SharedPreferences and turns it back
 * into a string when read, so the entry values must be integer strings. A value that is not a
 * number is not written. Any other failure while writing or reading logs a warning and removes the
 * key, so the next read falls back to the default.
 */
package com.alvizo.sharpscan.widget.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

public class IntegerListPreference extends ListPreference {
    public IntegerListPreference(Context context) {
        super(context);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean persistString(String value) {
        try {
            // Persist as integer
            return persistInt(Integer.parseInt(value));
        }
        catch (NumberFormatException e) {
            // A non-numeric entry value is rejected without touching what is already stored.
            return false;
        }
        catch (Throwable e) {
            // If we cannot store the value, we will lose it
            Log.w("SharpScan", "Cannot store integer preference", e);
            // Removing the key means the next read returns the caller's default instead of failing
            // again.
            SharedPreferences.Editor edit = getSharedPreferences().edit();
            edit.remove(getKey());
            edit.apply();
        }

        return false;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Without persistence, the value is never looked up in SharedPreferences.
        if (!shouldPersist())
            return defaultReturnValue;

        try {
            // Retrieve as integer
            int defaultValue = 0;
            try {
                // A null or non-numeric default throws here and leaves the fallback at 0.
                defaultValue = Integer.parseInt(defaultReturnValue);
            } catch (NumberFormatException e) {
            }
            try {
                // Return as string
                return Integer.toString(getPersistedInt(defaultValue));
            } catch (NumberFormatException e) {
            }
        }
        catch (Exception e) {
            // If we cannot read values, we will lose it
            Log.w("SharpScan", "Cannot read integer preference", e);
            SharedPreferences.Editor edit = getSharedPreferences().edit();
            edit.remove(getKey());
            edit.apply();
        }

        // Reached only after a read failure or when the value cannot be converted.
        return defaultReturnValue;
    }
}
