/*
 * Keeps an ordered list of short-lived console messages and shows each one in a row whose size and
 * text direction follow the current dock side. Messages are added, replaced or removed by a tag
 * object compared by identity. Each message with a finite duration schedules its own removal on a
 * Handler. Expiry, explicit removal and clearing therefore all edit the same list, and each must
 * tell the RecyclerView exactly which rows changed.
 */
package com.alvizo.sharpscan.widget.console;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.util.IntPair;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.console.ConsoleView.Console;
import com.alvizo.sharpscan.widget.console.ConsoleView.ConsoleMessage;

import java.util.ArrayList;
import java.util.Arrays;

public class ConsoleAdapter extends RecyclerView.Adapter<ConsoleAdapter.ConsoleViewHolder> implements Console {

    @Override
    public ConsoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ConsoleViewHolder holder, int position) {
        bindHolder(holder, position);
    }
    /**
     * Holds messages in display order. Each ExpiringMessage is also its own pending Handler
     * callback, so this list and the Handler queue must stay in step.
     */
    private final ArrayList<ExpiringMessage> messages = new ArrayList<>();
    private final Context context;
    /**
     * -1 matches no side, so the first setDockSide call with any real side takes effect.
     */
    private int dockSide = -1;
    private final Handler handler = new Handler();

    public ConsoleAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public ConsoleViewHolder createHolder(ViewGroup parent, int viewType) {
        ConsoleViewHolder holder = new ConsoleViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_console, parent, false));
        return holder;
    }

    public void bindHolder(ConsoleViewHolder holder, int position) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // On a vertical side the rows sit side by side, so each row fills the height and wraps its
        // width. Otherwise rows fill the width and wrap their height.
        if (ConsoleView.isVerticalSide(dockSide)) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        holder.itemView.setLayoutParams(layoutParams);

        ConsoleMessage message = messages.get(position);
        holder.textView.setText(message.text);
        holder.textView.setDockSide(dockSide);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Removes positions in the order given. Both index finders produce them from high to low, so
     * an earlier removal never shifts an index still to come. When dontNotify is true, the pending
     * expiry callback is also cancelled. The expiry path passes false because that callback is the
     * one already running.
     */
    private void removeIndices(int[] indices, boolean dontNotify) {
        for (int index: indices) {
            ExpiringMessage message = messages.remove(index);
            if (dontNotify) {
                handler.removeCallbacks(message);
            }
        }
    }

    /**
     * Scans from last to first, collecting every position whose tag is the same object as data.
     * For example, tags [A, B, A] give [2, 0], and a null tag matches only null tags.
     */
    private int[] indicesOfTag(Object data) {
        int[] indices = new int[messages.size()];
        int count = 0;
        for (int index = messages.size() - 1; index >= 0; index--) {
            if (messages.get(index).data == data) {
                indices[count++] = index;
            }
        }

        return Arrays.copyOf(indices, count);
    }

    /**
     * Uses the same scan matched by message identity, so it yields one index, or none if the
     * message was already removed.
     */
    private int[] indicesOfMessage(ExpiringMessage message) {
        int[] indices = new int[messages.size()];
        int count = 0;
        for (int index = messages.size() - 1; index >= 0; index--) {
            if (message == messages.get(index)) {
                indices[count++] = index;
            }
        }

        return Arrays.copyOf(indices, count);
    }

    public void addResource(Object data, int Id, long duration) {
        add(data, getContext().getString(Id), duration);
    }

    /**
     * Earlier messages with this tag are dropped and their expiry is cancelled before the new one
     * is appended, so adding keeps at most one message per tag.
     */
    public void add(Object data, CharSequence text, long duration) {
        int[] existing = indicesOfTag(data);
        removeIndices(existing, true);

        final ExpiringMessage message = new ExpiringMessage(data, text, duration);
        messages.add(message);

        // A replacement may have removed rows anywhere, so the whole list is refreshed. A plain
        // append only inserts the last row.
        if (existing.length > 0) {
            notifyDataSetChanged();
        } else {
            notifyItemInserted(messages.size() - 1);
        }

        // A duration of Long.MAX_VALUE keeps the message until it is removed or cleared.
        if (duration != Long.MAX_VALUE) {
            handler.postDelayed(message, duration);
        }
    }

    public void remove(Object data) {
        final int[] indices = indicesOfTag(data);
        removeIndices(indices, true);
        notifyRemoved(indices);
    }

    /**
     * Reports a single run of removed positions as one range removal, treating first and second as
     * inclusive ends. For example, run 3..5 removes 3 items starting at 3. Several runs fall back
     * to a full refresh, and no runs send nothing.
     */
    private void notifyRemoved(int[] indices) {
        final IntPair[] ranges = Utils.consecutiveRanges(indices, indices.length);

        if (ranges.length == 1) {
            final IntPair range = ranges[0];
            notifyItemRangeRemoved(range.first, range.second - range.first + 1);
        } else if (ranges.length > 1) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        // Passing null cancels every pending expiry on this Handler before the list is emptied.
        handler.removeCallbacksAndMessages(null);
        messages.clear();
        notifyDataSetChanged();
    }

    public void setDockSide(int dockSide) {
        if (this.dockSide != dockSide) {
            this.dockSide = dockSide;
            // Rebinds every row so bindHolder reapplies the size rules and text direction.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    public class ExpiringMessage extends ConsoleMessage implements Runnable {

        public ExpiringMessage(Object data, CharSequence text, long duration) {
            super(data, text, duration);
        }

        /**
         * Fires after the posted delay, finds this message by identity and removes its row. If
         * clear already ran, the scan finds nothing and no row changes.
         */
        @Override
        public void run() {
            final int[] indices = indicesOfMessage(this);
            removeIndices(indices, false);
            notifyRemoved(indices);
        }
    }

    class ConsoleViewHolder extends RecyclerView.ViewHolder {
        final ConsoleTextView textView;

        ConsoleViewHolder(View itemView) {
            super(itemView);
            // The row layout must hold a ConsoleTextView with id text1, or this cast fails.
            textView = (ConsoleTextView) itemView.findViewById(android.R.id.text1);
        }
    }

}
