/*
 * Before API 21, swaps the fragment's private PreferenceManager for a PreferenceManagerStyled by
 * reflection, logging instead of failing if that cannot be done. Preference dialogs for
 * NumberPickerPreference are opened with its own dialog fragment, and all other preferences are
 * left to the base class.
 */
package com.alvizo.sharpscan.widget.preference;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceManagerStyled;
import android.util.Log;

import java.lang.reflect.Field;

public class StyledPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * The first declared field of type PreferenceManager; it stays null if none is found, and the
     * set call below then fails into the logged catch.
     */
    private static Field preferenceManagerField;

    static
    {
        // Find the PreferenceManager field of PreferenceFragmentCompat, so it can be replaced on older Android versions
        for(Field field : PreferenceFragmentCompat.class.getDeclaredFields()) {
            if (field.getType() == PreferenceManager.class) {
                preferenceManagerField = field;
                preferenceManagerField.setAccessible(true);
                break;
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Subclasses should call this before adding preferences, since getPreferenceManager
        // afterwards returns the replaced manager.
        if (Build.VERSION.SDK_INT < 21) {
            // Override resources for older SDK
            try {
                final Context context = getPreferenceManager().getContext();
                final PreferenceManagerStyled styled = new PreferenceManagerStyled(context);
                preferenceManagerField.set(this, styled);
            }
            catch (Exception e) {
                Log.w("SharpScan", "Cannot style preference screen", e);
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment f = null;
        if (preference instanceof NumberPickerPreference) {
            f = NumberPickerPreference.NumberPickerFragment.newInstance(preference);
            // The dialog fragment finds its preference by key through this target fragment, so the
            // target must be set before it is shown.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "NumberPickerPreference.NumberPickerFragment");
        }
        else
            super.onDisplayPreferenceDialog(preference);
    }
}
