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
	protected PreferenceManager preferenceManager;

	/** Inflation context: the activity. */
	protected Context styledContext;

	/** Set when a screen is installed. */
	protected boolean havePreferences;

	/** Set once the list view exists. */
	protected boolean initDone;

	/** Message 1 binds the current screen to the list. */
	protected Handler handler;

	private ListView list;

	/** Builds the screen; called at the end of onCreate. */
	public abstract void onCreatePreferences();

	/**
	 * With no screen installed this throws NullPointerException, while the support library returns
	 * null.
	 */
	public Preference findPreference(CharSequence key) {
		return key == null ? null : preferenceManager.preferenceScreen.findPreference(key.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		styledContext = getActivity();
		preferenceManager = new PreferenceManager(styledContext);
		handler = new Handler(Looper.getMainLooper(), message -> {
			if (message.what == 1) {
				bind();
			}
			return true;
		});
		// Takes no arguments here, while the support library passes the saved-state Bundle and a
		// root key.
		onCreatePreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(styledContext);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initDone = true;
		if (havePreferences) {
			handler.sendEmptyMessage(1);
		}
	}

	private void bind() {
		final PreferenceScreen screen = preferenceManager.preferenceScreen;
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
				View row = convertView != null ? convertView : LayoutInflater.from(styledContext)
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
