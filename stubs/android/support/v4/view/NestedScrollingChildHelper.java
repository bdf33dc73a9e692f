// Stand-in for the support library's NestedScrollingChildHelper: View's nested-scrolling child logic over the ViewParent callbacks.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

	/** Whether nested scrolling is enabled. */
	public boolean nestedScrollingEnabled;

	private final View view;

	private ViewParent parent;

	private int startX;

	private int startY;

	public NestedScrollingChildHelper(View view) {
		this.view = view;
	}

	public void setNestedScrollingEnabled(boolean enabled) {
		// Stops a running nested scroll only when disabling, whereas the support library's helper
		// stops it whenever scrolling was already enabled, so re-enabling there also ends the
		// scroll.
		if (!enabled) {
			stopNestedScroll();
		}
		nestedScrollingEnabled = enabled;
	}

	public boolean startNestedScroll(int axes) {
		if (parent != null) {
			return true;
		}
		if (nestedScrollingEnabled) {
			View child = view;
			for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
				if (p.onStartNestedScroll(child, view, axes)) {
					parent = p;
					p.onNestedScrollAccepted(child, view, axes);
					return true;
				}
				if (p instanceof View) {
					child = (View) p;
				}
			}
		}
		return false;
	}

	public void stopNestedScroll() {
		if (parent != null) {
			parent.onStopNestedScroll(view);
			parent = null;
		}
	}

	public boolean hasNestedScrollingParent() {
		return parent != null;
	}

	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
			int[] offsetInWindow) {
		if (!nestedScrollingEnabled || parent == null) {
			return false;
		}
		if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
			clear(offsetInWindow);
			return false;
		}
		markOffset(offsetInWindow);
		parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		measureOffset(offsetInWindow);
		return true;
	}

	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		if (!nestedScrollingEnabled || parent == null) {
			return false;
		}
		if (dx == 0 && dy == 0) {
			clear(offsetInWindow);
			return false;
		}
		if (consumed == null) {
			consumed = new int[2];
		}
		clear(consumed);
		markOffset(offsetInWindow);
		parent.onNestedPreScroll(view, dx, dy, consumed);
		measureOffset(offsetInWindow);
		return consumed[0] != 0 || consumed[1] != 0;
	}

	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
	}

	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
	}

	private void markOffset(int[] offsetInWindow) {
		if (offsetInWindow != null) {
			view.getLocationInWindow(offsetInWindow);
			startX = offsetInWindow[0];
			startY = offsetInWindow[1];
		}
	}

	private void measureOffset(int[] offsetInWindow) {
		if (offsetInWindow != null) {
			view.getLocationInWindow(offsetInWindow);
			offsetInWindow[0] -= startX;
			offsetInWindow[1] -= startY;
		}
	}

	private static void clear(int[] pair) {
		if (pair != null) {
			pair[0] = 0;
			pair[1] = 0;
		}
	}
}
