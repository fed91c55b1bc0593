/*
 * Shows console messages in a list that never scrolls, docked to one of four sides read as 0 to 3
 * from a styled attribute. Each constructor reads the side, installs a linear layout manager and a
 * ConsoleAdapter, then applies the side. setDockSide passes orientation and reverse order to the
 * layout manager and the side to the adapter, which hands it on to each row's text view. Callers
 * post messages through the Console that getConsole returns.
 */
package com.alvizo.sharpscan.widget.console;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvizo.sharpscan.camera.CameraStyleables;

public class ConsoleView extends RecyclerView {

    private int dockSide = -1;

    public ConsoleView(Context context) {
        super(context);
        applyAttributes(null, 0, 0);
    }

    public ConsoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0, 0);
    }

    public ConsoleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConsoleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, CameraStyleables.ConsoleView, defStyleAttr, defStyleRes);
        // Index 0 of the styleable is the dock side. It defaults to 0, a horizontal side in normal
        // order.
        int dockSide = a.getInt(0, 0);
        a.recycle();

        setLayoutManager(new ConsoleLayoutManager(getContext(), dockSide));
        setAdapter(new ConsoleAdapter(getContext()));
        // The field starts at -1, so this call passes any side other than -1 on to the layout
        // manager and adapter.
        setDockSide(dockSide);
    }

    public Console getConsole() {
        // The cast holds while the adapter installed in applyAttributes stays in place.
        // setDockSide likewise casts the adapter and layout manager to these classes.
        return (Console) getAdapter();
    }

    public void setDockSide(int dockSide) {
        if (dockSide != this.dockSide) {
            this.dockSide = dockSide;
            ConsoleLayoutManager layoutManager = (ConsoleLayoutManager) getLayoutManager();
            layoutManager.setOrientation(orientationFor(this.dockSide));
            layoutManager.setReverseLayout(isReversedSide(this.dockSide));
            ((ConsoleAdapter) getAdapter()).setDockSide(this.dockSide);
        }
    }

    private static int orientationFor(int dockSide) {
        // Messages on a vertical side sit side by side, so the list runs horizontally. For
        // example, side 2 gives a horizontal, reversed list.
        return isVerticalSide(dockSide)? LinearLayout.HORIZONTAL: LinearLayout.VERTICAL;
    }

    // Sides 1 and 2 show messages with rotated, vertical text
    static boolean isVerticalSide(int dockSide) {
        return (dockSide == 1 || dockSide == 2);
    }

    // Sides 2 and 3 lay messages out in reverse order
    static boolean isReversedSide(int dockSide) {
        return (dockSide == 3 || dockSide == 2);
    }

    /**
     * Both scroll directions are disabled, so the list never scrolls.
     */
    private static class ConsoleLayoutManager extends LinearLayoutManager {
        public ConsoleLayoutManager(Context context, int dockSide) {
            super(context, orientationFor(dockSide), isReversedSide(dockSide));
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    /**
     * Bundles a tag, text and lifetime. createdAt is the wall-clock time in milliseconds at
     * construction.
     */
    public static abstract class ConsoleMessage {
        public final Object data;
        public final long createdAt;
        public final CharSequence text;
        public final long duration;

        public ConsoleMessage(Object data, CharSequence text, long duration) {
            this.createdAt = System.currentTimeMillis();
            this.data = data;
            this.text = text;
            this.duration = duration;
        }
    }

    /**
     * In ConsoleAdapter, data is a tag compared by identity, and adding with a tag already in use
     * replaces that message.
     */
    public interface Console {
        public void clear();

        public void add(Object data, CharSequence text, long duration);

        public void addResource(Object data, int Id, long duration);

        public void remove(Object data);
    }

}
