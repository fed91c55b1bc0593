/*
 * Draws one console message either horizontally or turned a quarter turn, depending on the dock
 * side. For vertical sides it measures with width and height swapped, then draws its text layout
 * onto a rotated canvas. A horizontal reversed side instead rotates the whole view half a turn.
 */
package com.alvizo.sharpscan.widget.console;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

public class ConsoleTextView extends AppCompatTextView {

    /**
     * -1 is neither vertical nor reversed, so text is drawn normally until a side is set.
     */
    private int dockSide = -1;

    public ConsoleTextView(Context context) {
        super(context);
    }

    public ConsoleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsoleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean isVertical() {
        return ConsoleView.isVerticalSide(dockSide);
    }

    private boolean isReversed() {
        return ConsoleView.isReversedSide(dockSide);
    }

    public void setDockSide(int dockSide) {
        if (this.dockSide != dockSide) {
            this.dockSide = dockSide;
            // Horizontal text on a reversed side is turned upside down
            this.setRotation(isVertical() || !isReversed()? 0: 180);
            // The orientation changes the measured size, so layout has to run again.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: offered a width of 40 and a height of 300, the text is measured as 300 wide and
        // 40 high, and the result is then swapped back.
        if (isVertical()) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            // Swap dimension to rotated
            final int measuredWith = getMeasuredWidth();
            final int measuredHeight = getMeasuredHeight();
            setMeasuredDimension(measuredHeight, measuredWith);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isVertical()) {
            // super.onDraw is bypassed here, so the paint colour and drawable state are set by
            // hand before the layout is drawn directly.
            TextPaint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            paint.drawableState = getDrawableState();

            canvas.save();

            if (isReversed()) {
                // Text runs top to bottom
                canvas.translate(getWidth(), 0);
                canvas.rotate(90);
            } else {
                // Text runs bottom to top
                canvas.translate(0, getHeight());
                canvas.rotate(-90);
            }

            // Offsets the layout by the text padding inside the rotated frame.
            canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop());
            getLayout().draw(canvas);

            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
