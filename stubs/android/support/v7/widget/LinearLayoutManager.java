// Stand-in for the support library's LinearLayoutManager: a vertical list position over RecyclerView's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		ListView list = recyclerView.list;
		if (list.getCount() > 0) {
			// Clamps a position past the end to the last row, where the library ignores it.
			list.setSelection(Math.min(position, list.getCount() - 1));
		}
	}

	public int findFirstCompletelyVisibleItemPosition() {
		ListView list = recyclerView.list;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getTop() >= list.getPaddingTop()
					&& row.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
