// Stand-in for the support library's ListPreference: picks one of its entries in a dialog and stores its value in the default SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

public class ListPreference extends Preference {

	private final CharSequence[] entries;

	private final CharSequence[] entryValues;

	private final CharSequence defaultValue;

	ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		entries = array(attrs, "entries");
		entryValues = array(attrs, "entryValues");
		defaultValue = text(attrs, "defaultValue");
	}

	/** The entry of the stored value, else that of the default value. */
	public CharSequence getEntry() {
		int index = current();
		return index < 0 ? "" : entries[index];
	}

	@Override
	void click() {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(entries, current(), (dialog, which) -> {
					preferences().edit().putString(key, entryValues[which].toString()).apply();
					dialog.dismiss();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private int current() {
		int index = indexOf(preferences().getString(key, null));
		return index < 0 ? indexOf(defaultValue) : index;
	}

	private int indexOf(CharSequence value) {
		for (int i = 0; value != null && i < entryValues.length; i++) {
			if (entryValues[i].toString().equals(value.toString())) {
				return i;
			}
		}
		return -1;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
