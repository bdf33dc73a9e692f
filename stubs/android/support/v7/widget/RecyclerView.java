// Stand-in for the support library's RecyclerView: a FrameLayout hosting a vertical ListView that shows an Adapter's rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends FrameLayout {

	public static final int NO_POSITION = -1;

	final ListView list;

	private Adapter adapter;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		list = new ListView(context);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		// Only links the manager back to this view; rows always stay in the inner vertical
		// ListView, whereas the library lets the manager lay them out.
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		list.setAdapter(adapter == null ? null : adapter.rows);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/** Creates and binds the rows the list asks for; each row keeps its holder. */
	public static abstract class Adapter<VH extends ViewHolder> {

		private final Map<View, VH> holders = new HashMap<>();

		final BaseAdapter rows = new BaseAdapter() {

			@Override
			public int getCount() {
				return getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				VH holder = holders.get(convertView);
				if (holder == null) {
					// View type is always 0, whereas the library passes getItemViewType(position).
					holder = onCreateViewHolder(parent, 0);
					holders.put(holder.itemView, holder);
				}
				onBindViewHolder(holder, position);
				return holder.itemView;
			}
		};

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			rows.notifyDataSetChanged();
		}
	}

	/** One row's view. */
	public static abstract class ViewHolder {

		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	/** Places the rows of the RecyclerView it is attached to. */
	public static abstract class LayoutManager {

		RecyclerView recyclerView;
	}
}
