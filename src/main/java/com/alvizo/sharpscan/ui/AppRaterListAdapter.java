/*
 * Adds an optional rating-prompt row at adapter position 0, ahead of the documents of the base
 * list adapter. The adapter follows the app-wide AppRater through a level listener. Level 0 hides
 * the row, and any other level shows it. raterShown (0 or 1) is the offset used in every
 * conversion between adapter positions and document indexes. The rater holder sets its message and
 * button text from the current level and sends button clicks back to the rater. Call release()
 * once the adapter is no longer needed, or the rater keeps a reference to it.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvizo.sharpscan.AppRater;
import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.util.Utils;

public class AppRaterListAdapter extends BaseDocumentListAdapter {
    /**
     * The application's startupHelper, shared with the rest of the app, so button answers and
     * level changes go to the same object.
     */
    final AppRater appState;

    public AppRaterListAdapter(Context context) {
        super(context);
        this.appState = SharpScanApp.getInstance().startupHelper;
        // Registered for the adapter's whole life; until the first callback raterShown stays 0, so
        // no rater row is shown.
        this.appState.addListener(this.stateListener);
    }

    /**
     * Stops following the app-wide rater, which outlives this adapter.
     */
    void release() {
        this.appState.removeListener(this.stateListener);
    }

    // 0 means no rating state
    int ratingState = 0;

    /**
     * Example: level 0 to 1 leaves changedFromActive false, sets raterShown to 1 and does a full
     * refresh that inserts the row; 1 to 2 only rebinds row 0; 2 to 0 sets raterShown back to 0
     * and a full refresh removes the row.
     */
    private final AppRater.LevelListener stateListener = new AppRater.LevelListener() {
        @Override
        public void onLevelChanged(int level) {
            // Here we set state of AppRate be active or not
            final int active = level != 0 ? 1 : 0;
            // True only when moving between two nonzero levels; the row count stays the same then,
            // so rebinding row 0 is enough.
            final boolean changedFromActive = level != ratingState && ratingState != 0 && level != 0;
            if (level != ratingState) {
                ratingState = level;
                if (changedFromActive) {
                    // Refresh state of AppRate at given position
                    notifyItemChanged(0);
                }
            }
            if (active != raterShown) {
                // Update all list
                raterShown = active;
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Number of rows in front of the first document, either 0 or 1, derived from whether the last
     * level was nonzero.
     */
    private int raterShown;

    @Override
    public boolean isDocumentPosition(int position) {
        // With raterShown 1, position 0 is the rater row and positions 1 and up are documents;
        // with 0, every position is a document.
        return position >= this.raterShown;
    }

    @Override
    public int toDocumentIndex(int position) {
        // Example: with the rater shown, adapter position 3 maps to document index 2.
        return position - this.raterShown;
    }

    @Override
    public int toAdapterPosition(int index) {
        return index + this.raterShown;
    }

    @Override
    public int getItemCount() {
        // Rating menu fakes as document
        return getDataCount() + this.raterShown;
    }

    @Override
    public int getItemViewType(int position) {
        return isDocumentPosition(position) ? SCANDOC_VIEW : RATER_VIEW;
    }

    private static final int SCANDOC_VIEW = 0;
    private static final int RATER_VIEW = 1;

    @Override
    public DocumentViewHolder createDocumentViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SCANDOC_VIEW) return super.createDocumentViewHolder(parent, viewType);
        else if (viewType == RATER_VIEW) {
            // Inflate the rater view with the alert dialog theme
            final Context context = parent.getContext();
            final TypedValue outValue = new TypedValue();
            // Resolves the theme's alertDialogTheme so the inflated row is styled like an alert
            // dialog, which matches the standard dialog ids looked up in the holder.
            context.getTheme().resolveAttribute(android.support.v7.preference.R.attr.alertDialogTheme, outValue, true);
            final View ratingView;
            ratingView = LayoutInflater.from(new ContextThemeWrapper(context, outValue.resourceId))
                    .inflate(R.layout.fragment_app_rater, parent, false);
            return new AppRaterViewHolder(ratingView);
        } else throw new IllegalArgumentException("Unknown viewType " + viewType);
    }

    @Override
    public void bindViewHolder(DocumentViewHolder holder, int position) {
        if (isDocumentPosition(position)) {
            super.bindViewHolder(holder, position);
        }
        else {
            // The rater holder ignores the document argument and reads the adapter's ratingState
            // instead.
            holder.bind(null);
        }
    }

    /**
     * Row holding the rating prompt; the buttons answer the shared rater directly, which then
     * reports a new level back to the adapter.
     */
    class AppRaterViewHolder extends DocumentViewHolder implements AppRater.LevelListener {
        final TextView messageView;
        final Button positiveButton, negativeButton;

        AppRaterViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView)itemView.findViewById(android.R.id.message);
            positiveButton = (Button)itemView.findViewById(android.R.id.button1);
            negativeButton = (Button)itemView.findViewById(android.R.id.button2);
            // Each button is optional; a layout that lacks one simply gets no text or click
            // handler for it.
            if (positiveButton != null) {
                positiveButton.setText(R.string.app_rater_default_yes);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appState.onEnjoyYes();
                    }
                });
            }
            if (negativeButton != null) {
                negativeButton.setText(R.string.app_rater_default_no);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appState.onAnswerNo();
                    }
                });
            }
        }

        @Override
        void bind(ScanDocument document) {
            // Reads the adapter's current ratingState, so the notifyItemChanged(0) from the level
            // listener shows the latest level.
            updateState(ratingState);
        }

        @Override
        void unbind() {
        }

        @Override
        public void onLevelChanged(int level) {
            updateState(level);
        }

        /**
         * Levels 1 to 3 set both the message and the negative button text, and level 0 passes 0 as
         * the message. The positive button keeps the text set in the constructor, and any level
         * outside 0 to 3 leaves the views unchanged.
         */
        void updateState(int state) {
            switch (state) {
                case 2: {
                    Utils.setTextOrClear(this.messageView, R.string.app_rater_rate);
                    Utils.setTextOrClear(this.negativeButton, R.string.app_rater_rate_no);
                    break;
                }

                case 1: {
                    Utils.setTextOrClear(this.messageView, R.string.app_rater_enjoy);
                    Utils.setTextOrClear(this.negativeButton, R.string.app_rater_default_no);
                    break;
                }

                case 3: {
                    Utils.setTextOrClear(this.messageView, R.string.app_rater_support);
                    Utils.setTextOrClear(this.negativeButton, R.string.app_rater_support_no);
                    break;
                }

                case 0: {
                    Utils.setTextOrClear(this.messageView, 0);
                    Utils.setTextOrClear(this.negativeButton, R.string.app_rater_default_no);
                    break;
                }
            }
        }
    }
}
