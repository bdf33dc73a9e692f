// Stand-in for the support library's PreferenceFragmentCompat: an android.app.Fragment listing its screen's preferences.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {

	/** Holds the current screen. */
	protected PreferenceManager a_4;

	/** Inflation context: the activity. */
	protected Context d_3;

	/** Set when a screen is installed. */
	protected boolean b;

	/** Set once the list view exists. */
	protected boolean c_3;

	/** Message 1 binds the current screen to the list. */
	protected Handler e;

	private ListView list;

	/** Builds the screen; called at the end of onCreate. */
	public abstract void a();

	public Preference a(CharSequence key) {
		return key == null ? null : a_4.b.b(key.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		d_3 = getActivity();
		a_4 = new PreferenceManager(d_3);
		e = new Handler(Looper.getMainLooper(), message -> {
			if (message.what == 1) {
				bind();
			}
			return true;
		});
		a();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(d_3);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		c_3 = true;
		if (b) {
			e.sendEmptyMessage(1);
		}
	}

	private void bind() {
		final PreferenceScreen screen = a_4.b;
		BaseAdapter rows = new BaseAdapter() {

			@Override
			public int getCount() {
				return screen.preferences.size();
			}

			@Override
			public Preference getItem(int position) {
				return screen.preferences.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : LayoutInflater.from(d_3)
						.inflate(android.R.layout.simple_list_item_2, parent, false);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).summary);
				return row;
			}
		};
		for (Preference preference : screen.preferences) {
			preference.host = rows;
		}
		list.setAdapter(rows);
		list.setOnItemClickListener((parent, view, position, id) -> screen.preferences.get(position).click());
	}
}
