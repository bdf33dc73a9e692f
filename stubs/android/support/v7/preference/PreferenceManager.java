// Stand-in for the support library's PreferenceManager: inflates preference XML and gives the default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

	/** The current screen. */
	public PreferenceScreen preferenceScreen;

	PreferenceManager(Context context) {
	}

	/** Inflates a PreferenceScreen of ListPreferences, filling root if given. */
	public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
		PreferenceScreen screen = root != null ? root : new PreferenceScreen();
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG || parser.getDepth() == 1) {
					continue;
				}
				String name = parser.getName();
				// Only ListPreference elements are accepted and any other throws, while the
				// support library inflates every Preference type.
				if (!name.equals("ListPreference") && !name.equals(ListPreference.class.getName())) {
					throw new InflateException("Unknown preference " + name);
				}
				screen.preferences.add(new ListPreference(context, Xml.asAttributeSet(parser)));
			}
		} catch (XmlPullParserException | IOException e) {
			throw new InflateException(e);
		} finally {
			parser.close();
		}
		return screen;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}
}
