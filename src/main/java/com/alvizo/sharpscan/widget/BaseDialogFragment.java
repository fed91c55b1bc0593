/*
 * Builds a dialog fragment's dialog in one of two ways. If createDialogBuilder returns a builder,
 * the subclass's content is inflated and passed to setupContent with that builder, and an
 * AlertDialog is created from it. If it returns null, the platform dialog is used, and the content
 * is instead inflated and returned from onCreateView. The contentCreated flag records which path
 * ran, and setDialogTitle, onCreateView and getDialogContext all branch on it. onCreate reads
 * titleVisible from the theme before the dialog is built, and the title is saved to and restored
 * from the instance bundle.
 */
package com.alvizo.sharpscan.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;

public abstract class BaseDialogFragment extends DialogFragment {
    private CharSequence title;
    private boolean titleVisible;
    private boolean contentCreated;
    protected final SharpScanApp app = SharpScanApp.getInstance();
    /**
     * Called once on whichever path runs: from onCreateDialog with a real builder, or from
     * onCreateView with builder null. content is whatever createContentView returned and may be
     * null.
     */
    protected abstract void setupContent(Bundle savedInstanceState, View content, AlertDialog.Builder builder);

    /**
     * setThemeRes only changes this field; the theme takes effect only when applyStyle runs again,
     * which onCreate does only when there is no saved state.
     */
    private int themeResId;
    private View contentView;
    private Context dialogContext;


    protected BaseDialogFragment()
    {
        // Applied at construction so that getTheme already holds this style before onCreate or
        // onCreateDialog read it.
        this.themeResId = R.style.AppDialogTheme_Fragment;
        applyStyle();
    }

    protected void applyStyle() {
        setStyle(DialogFragment.STYLE_NORMAL, this.themeResId);
    }

    /**
     * AlertDialog dismisses itself after any button listener. Once the dialog is shown, the button
     * calls the listener alone, which dismisses the dialog when it should.
     */
    protected void keepOpenOnClick(final int which, final DialogInterface.OnClickListener listener) {
        // Only valid on the builder path, where the fragment's dialog is an AlertDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, which);
            }
        });
    }

    public void setThemeRes(int resId) {
        this.themeResId = resId;
    }

    public void setDialogTitle(CharSequence title) {
        this.title = title;

        // Before the dialog exists, only the field is set, and onCreateDialog or onCreateView
        // applies it later.
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (this.contentCreated) {
                if (this.titleVisible) {
                    // Builder path: the window title is changed only when the theme shows one.
                    // Both the window title and its layout parameters' title are set.
                    dialog.getWindow().setTitle(this.title);
                    dialog.getWindow().getAttributes().setTitle(this.title);
                }
            }
            else {
                // Platform path: the dialog sets its own title directly.
                dialog.setTitle(this.title);
            }
        }
    }

    public CharSequence getDialogTitle() {
        return this.title;
    }

    protected AlertDialog.Builder createDialogBuilder() {
        return new AlertDialog.Builder(getActivity(), getTheme());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            applyStyle();
        }

        // Wraps the application context with the fragment's theme, so windowNoTitle is read from
        // this dialog's style rather than the activity's.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity().getApplicationContext(), getTheme());

        int[] attrs = { android.R.attr.windowNoTitle };
        TypedArray typedArray = themedContext.obtainStyledAttributes(attrs);
        // A theme with windowNoTitle true gives titleVisible false. A theme that does not set it
        // falls back to false, so titleVisible is true.
        this.titleVisible = !typedArray.getBoolean(0, false);
        // The TypedArray must be recycled once it has been read.
        typedArray.recycle();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is restored first, because the builder branch below reads this.title.
        restoreTitle(savedInstanceState);

        AlertDialog.Builder builder = createDialogBuilder();
        // A null builder selects the platform dialog path, and this flag carries that choice to
        // onCreateView, setDialogTitle and getDialogContext.
        this.contentCreated = (builder != null);
        if (this.contentCreated) {
            // Keeps the builder's themed context so that getDialogContext returns the same context
            // the content was inflated with.
            this.dialogContext = builder.getContext();
            // The container is null because the builder attaches the view itself through setView.
            this.contentView = createContentView(LayoutInflater.from(this.dialogContext), null);
            setupContent(savedInstanceState, this.contentView, builder);
            if (this.contentView != null) {
                builder.setView(this.contentView);
            }

            // With a visible title the builder gets null here, and setDialogTitle from
            // onCreateView sets the real title on the window afterwards.
            if (this.titleVisible) {
                builder.setTitle(null);
            }
            else if (this.title != null) {
                builder.setTitle(this.title);
            }

            return builder.create();
        }

        // Platform path: the base DialogFragment creates a plain Dialog, and the content comes
        // from onCreateView.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the builder path the content already lives inside the AlertDialog, so the fragment
        // returns no view and only reapplies the title.
        if (this.contentCreated) {
            this.setDialogTitle(this.title);

            return null;
        }

        // Platform path: content is inflated into the fragment's own view, then handed to
        // setupContent with no builder.
        View contentView = createContentView(inflater, container);

        if (this.titleVisible) {
            getDialog().setTitle(this.title);
        }

        setupContent(savedInstanceState, contentView, null);

        return contentView;
    }

    protected Context getDialogContext() {
        // On the platform path the dialog must exist, which holds from onCreateDialog onward.
        if (this.contentCreated) {
            return this.dialogContext;
        }

        Dialog dialog = getDialog();
        if (dialog == null) {
            throw new IllegalStateException("Dialog for fragment was not created");
        }

        return dialog.getContext();
    }

    /**
     * The default null means no content view: setView is skipped and onCreateView returns null.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected void restoreTitle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the key keeps the current title.
            this.title = savedInstanceState.getCharSequence("dialog-title", this.title);
        }
        else {
            this.title = getDialogTitle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("dialog-title", this.title);
    }
}
