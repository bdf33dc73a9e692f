// Stand-in for the support library's Preference: a titled row with a summary.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

public class Preference {

	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	final Context context;

	final String key;

	final CharSequence title;

	CharSequence summary;

	/** The list showing this preference, refreshed when the summary changes. */
	BaseAdapter host;

	Preference(Context context, AttributeSet attrs) {
		this.context = context;
		key = attrs.getAttributeValue(ANDROID, "key");
		title = text(attrs, "title");
		summary = text(attrs, "summary");
	}

	public void setSummary(CharSequence summary) {
		this.summary = summary;
		if (host != null) {
			host.notifyDataSetChanged();
		}
	}

	/** Runs when its row is clicked. */
	void click() {
	}

	/** An android: attribute as text, resolving a resource reference. */
	CharSequence text(AttributeSet attrs, String name) {
		int resId = attrs.getAttributeResourceValue(ANDROID, name, 0);
		return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID, name);
	}

	/** An android: attribute naming an array resource. */
	CharSequence[] array(AttributeSet attrs, String name) {
		return context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, name, 0));
	}
}
