/*
 * Lets a WebView scroll together with an enclosing nested-scrolling parent. Every
 * NestedScrollingChild method forwards to one NestedScrollingChildHelper, and onTouchEvent drives
 * the protocol. A down event starts a vertical nested scroll, and each move offers the finger's
 * vertical delta to the parent both before and after the web view's own scroll. An up, a cancel,
 * or a second pointer going down or up stops it. lastY and nestedOffsetY carry gesture state
 * between events, so events must arrive in the usual down, move, up order.
 */
package com.zentetix.maro2107;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Web view that takes part in nested scrolling as a nested scrolling child.
 */
@SuppressWarnings("unused")
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Finger y of the last handled event, corrected by how far the parent moved this view, so move
     * deltas are measured in a fixed frame.
     */
    private int lastY;

    /**
     * Reused out-parameters for the helper calls; index 1 holds the vertical value, and each
     * dispatch overwrites them.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total window shift caused by the parent during the current gesture; it is reset on each down
     * event and added to the copied event so the WebView sees steady coordinates.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    private void initChildHelper() {
        // The helper must exist before setNestedScrollingEnabled runs, since that method and every
        // other nested-scrolling method forward to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(
            int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow
    ) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.nestedScrollingEnabled;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // Works on a copy so the offsets below do not alter the caller's event; the copy is
        // recycled before returning.
        MotionEvent offsetEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();
        offsetEvent.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;

                // start NestedScroll
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(offsetEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, meaning the content should scroll down.
                int deltaY = lastY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Keep only the part the parent left unconsumed, and shift the event by how
                    // far the parent moved this view.
                    deltaY -= scrollConsumed[1];
                    offsetEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                lastY = y - scrollOffset[1];
                // Clamps at the top: with scrollY 10 and deltaY -30, newScrollY is 0, dyConsumed
                // is -10 and dyUnconsumed is -20, which is then offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    offsetEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // WebView performs the page scroll itself from the shifted event; the consumed
                // values above are computed here, not read back from it.
                returnValue = super.onTouchEvent(offsetEvent);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A second pointer going down or up ends the nested scroll just as a release or
                // cancel does.
                stopNestedScroll();
                returnValue = super.onTouchEvent(offsetEvent);
                break;
        }
        offsetEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }

}
