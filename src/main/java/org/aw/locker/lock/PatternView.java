/*
 * Touch events build an ordered list of distinct cell indices. A down starts a new stroke, moves
 * add each cell the finger passes near, and an up reports the stroke to the listener, which reads
 * it with getPatternString. onDraw paints every dot and joins the chosen cells in the colour of
 * the display mode. A wrong stroke can stay visible and be cleared later through a posted
 * runnable, which a new stroke cancels.
 */
package org.aw.locker.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A size x size grid of cells that the user joins with one stroke. The pattern is the cell
 * indices (row * size + column) in the order they were touched.
 */
public class PatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCellAdded();

        void onPatternCleared();

        void onPatternDetected();
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    private int size = 3;
    /**
     * Each index appears once, in the order it was touched.
     */
    private final List<Integer> cells = new ArrayList<>();
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    /**
     * True between a down and its up or cancel; moves outside a stroke add nothing.
     */
    private boolean drawing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
        // Old indices would be wrong on a grid of another size, so they are dropped.
        cells.clear();
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * In stealth mode the touched cells and the stroke are not drawn.
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public String getPatternString() {
        // Indices are joined with no separator: cells 0, 4 and 8 give "048", and on grids of size
        // 4 or more an index of 10 or more adds two digits.
        StringBuilder builder = new StringBuilder();
        for (int cell : cells) {
            builder.append(cell);
        }
        return builder.toString();
    }

    public void clearPattern() {
        cancelClearDelay();
        cells.clear();
        // Clearing also turns a red wrong display back to green.
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    public void clearPatternDelayed(long delay) {
        // At most one delayed clear is pending, and a new request replaces the old one.
        cancelClearDelay();
        postDelayed(clearRunnable, delay);
    }

    public void cancelClearDelay() {
        removeCallbacks(clearRunnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a fresh stroke and drops any cells left from the last one.
                cells.clear();
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addCellAt(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    addCellAt(event.getX(), event.getY());
                    // A stroke that touched no cell is not reported.
                    if (!cells.isEmpty() && listener != null) {
                        listener.onPatternDetected();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                // A cancelled stroke is cleared and never reported.
                clearPattern();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A touch within a third of a cell's width from its centre selects that cell once.
     */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / (float) size;
        float cellHeight = getHeight() / (float) size;
        // For example, on a 300 by 300 view of size 3 each cell is 100 wide, so a touch at (160,
        // 40) is column 1, row 0, with centre (150, 50). There dx is 10 and dy is -10, giving 200,
        // which is under the radius squared of about 1111 (radius 33.3), so cell 1 is added.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // Points just left of or above the view cast to index 0, but they then lie too far from
        // the centre to pass the radius test below.
        if (column < 0 || row < 0 || column >= size || row >= size) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) / 3;
        int cell = row * size + column;
        if (dx * dx + dy * dy > radius * radius || cells.contains(cell)) {
            return;
        }
        cells.add(cell);
        invalidate();
        if (listener != null) {
            listener.onPatternCellAdded();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) size;
        float cellHeight = getHeight() / (float) size;
        // Each dot's radius is an eighth of the smaller cell side, smaller than the third that the
        // touch test allows.
        float radius = Math.min(cellWidth, cellHeight) / 8;
        int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN;
        paint.setStrokeWidth(radius / 2);
        for (int i = 0; i < size * size; i++) {
            // In stealth mode every dot stays grey and no lines are drawn.
            boolean shown = !inStealthMode && cells.contains(i);
            paint.setColor(shown ? color : Color.LTGRAY);
            canvas.drawCircle((i % size + 0.5f) * cellWidth, (i / size + 0.5f) * cellHeight, radius, paint);
        }
        if (inStealthMode) {
            return;
        }
        paint.setColor(color);
        // Each pair of neighbours in touch order is joined by a line.
        for (int i = 1; i < cells.size(); i++) {
            int from = cells.get(i - 1);
            int to = cells.get(i);
            canvas.drawLine((from % size + 0.5f) * cellWidth, (from / size + 0.5f) * cellHeight,
                    (to % size + 0.5f) * cellWidth, (to / size + 0.5f) * cellHeight, paint);
        }
    }
}
