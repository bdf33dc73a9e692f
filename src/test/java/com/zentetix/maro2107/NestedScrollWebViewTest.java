/*
 * Robolectric tests that feed touch events straight to NestedScrollWebView inside a recording
 * Parent and check which nested-scroll calls reach it. A 40 px downward drag at the top of the
 * page is expected to arrive first as a pre-scroll of -40 and then as an unconsumed scroll of the
 * whole -40. With nested scrolling off, the same drag is expected to send nothing. The second test
 * lets the parent take each pre-scroll by moving the view, then checks the deltas it receives and
 * that the caller's MotionEvent keeps its coordinates.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {

	/** A nested-scrolling parent that accepts vertical scrolls and records what reaches it. */
	static class Parent extends FrameLayout {

		final List<String> calls = new ArrayList<>();

		/** Whether the parent takes the whole pre-scroll by moving the view. */
		boolean shifts;

		Parent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			// Accepts only vertical nested scrolls, so a vertical drag reaches the callbacks
			// below.
			return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			calls.add("pre " + dy);
			if (shifts) {
				// Takes all of dy and moves the view by -dy, e.g. dy -40 shifts the view 40 px
				// down.
				consumed[1] = dy;
				target.offsetTopAndBottom(-dy);
			}
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
		}
	}

	@Test
	public void verticalDragReachesTheNestedScrollingParent() {
		// Moving from y 100 to 140 gives dy = 100 - 140 = -40; the page is at its top, so the view
		// consumes 0 and passes all -40 on.
		assertEquals(Arrays.asList("pre -40", "scroll 0 -40"), drag(true));
		assertEquals(Arrays.asList(), drag(false));
	}

	@Test
	public void aShiftByTheParentStaysOffTheCallersEvent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Parent parent = new Parent(activity);
		parent.shifts = true;
		NestedScrollWebView view = new NestedScrollWebView(activity, null);
		parent.addView(view);
		// Here the view is placed in an activity's content view, unlike drag(), which uses the
		// application context.
		activity.setContentView(parent);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 140, 0));
		MotionEvent next = MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 150, 0);
		view.onTouchEvent(next);
		// No scroll entries appear because the parent consumes each pre-scroll whole. The second
		// dy is expected as -50 (100 - 150) rather than -10, because the 40 px the view was moved
		// count against its last touch position.
		assertEquals(Arrays.asList("pre -40", "pre -50"), parent.calls);
		// The test expects the view to leave the caller's event at y 150, whatever offset it
		// applies while handling it.
		assertEquals(150f, next.getY(), 0f);
	}

	/** Drags 40 px down at the top of the page and returns what the parent saw. */
	private static List<String> drag(boolean nestedScrolling) {
		Context context = RuntimeEnvironment.getApplication();
		Parent parent = new Parent(context);
		NestedScrollWebView view = new NestedScrollWebView(context, null);
		parent.addView(view);
		// With nested scrolling disabled, the same drag must not reach the parent at all.
		view.setNestedScrollingEnabled(nestedScrolling);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 140, 0));
		return parent.calls;
	}
}
