// Stand-in for the support library's AppCompatActivity, backed by android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

	/**
	 * Returns the framework FragmentManager, unlike the library's support FragmentManager.
	 */
	public android.app.FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
