// Stand-in for the support library's PreferenceScreen: the preferences of one settings screen.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {

	final List<Preference> preferences = new ArrayList<>();

	public Preference findPreference(String key) {
		for (Preference preference : preferences) {
			if (preference.key != null && preference.key.equals(key)) {
				return preference;
			}
		}
		return null;
	}

	public void onDetached() {
	}
}
