/*
 * Inflates preference XML with an extra widget package prefix added to the inflater's defaults.
 * While inflating, it routes every preference write through one shared editor that is applied once
 * at the end, instead of being committed per preference. The base class's editor is reached by
 * reflection, through the first declared PreferenceManager field of type SharedPreferences.Editor,
 * which the static block finds. inflateFromResource sets mInflateInProgress and mNoCommit, and
 * getEditor and shouldCommit read those flags, falling back to base behaviour when no inflation is
 * running. Any Throwable on the styled path is logged and the base inflation runs instead.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;
import android.util.Log;

import java.lang.reflect.Field;

public class PreferenceManagerStyled extends PreferenceManager {
    public PreferenceManagerStyled(Context context) {
        super(context);
    }

    @Override
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        try {
            // Set before setNoCommit so that getEditor and shouldCommit already see an inflation
            // in progress; the finally block clears it on every exit path.
            mInflateInProgress = true;
            setNoCommit(true);

            PreferenceInflater inflater = new PreferenceInflater(context, this);

            String[] defaultPackages = inflater.getDefaultPackages();
            // Own prefix first, defaults after it: with one own prefix and two defaults, the array
            // has length 3 and the defaults sit at indexes 1 and 2.
            String[] preferencePackages = new String[PreferencePackages.length + defaultPackages.length];
            System.arraycopy(PreferencePackages, 0, preferencePackages, 0, PreferencePackages.length);
            System.arraycopy(defaultPackages, 0, preferencePackages, PreferencePackages.length, defaultPackages.length);

            inflater.setDefaultPackages(preferencePackages);

            rootPreferences = (PreferenceScreen)inflater.inflate(resId, rootPreferences);
            rootPreferences.onAttachedToHierarchy(this);

            // Applies the shared editor built up during inflation once, before the root is
            // returned.
            setNoCommit(false);
            return rootPreferences;
        } catch (Throwable e) {
            Log.e("SharpScan", "Cannot style preference manager", e);
        } finally {
            mInflateInProgress = false;
        }

        // Reached only when the styled path threw, for example when the static block found no
        // editor field and sEditorField.get is called on a null reference.
        return super.inflateFromResource(context, resId, rootPreferences);
    }

    @Override
    SharedPreferences.Editor getEditor() {
        if (!mInflateInProgress || sEditorField == null)
            return super.getEditor();

        if (mNoCommit) {
            SharedPreferences.Editor editor = null;
            try {
                // Reuses the editor held in the base class's field, creating and storing one on
                // first use, so every preference inflated shares it until setNoCommit(false).
                editor = (SharedPreferences.Editor)sEditorField.get(this);
                if (editor == null) {
                    editor = getSharedPreferences().edit();
                    sEditorField.set(this, editor);
                }
            } catch (IllegalAccessException e) {
                if (editor != null)
                    editor = getSharedPreferences().edit();
            }
            return editor;
        } else {
            return getSharedPreferences().edit();
        }
    }

    @Override
    boolean shouldCommit() {
        if (!mInflateInProgress)
            return super.shouldCommit();

        // During inflation, commits are suppressed exactly while mNoCommit is set.
        return !mNoCommit;
    }

    private void setNoCommit(boolean value) throws IllegalAccessException {
        SharedPreferences.Editor editor = (SharedPreferences.Editor)sEditorField.get(this);
        // Only switching the flag off applies pending edits; switching it on just records the
        // flag.
        if (!value && editor != null)
            SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
        mNoCommit = value;
    }

    private boolean mInflateInProgress;
    private boolean mNoCommit;

    private final static String[] PreferencePackages = {"com.alvizo.sharpscan.widget.preference."};
    private static Field sEditorField;
    static {
        for (Field field : PreferenceManager.class.getDeclaredFields()) {
            if (field.getType() == SharedPreferences.Editor.class) {
                sEditorField = field;
                sEditorField.setAccessible(true);
                break;
            }
        }
    }
}
