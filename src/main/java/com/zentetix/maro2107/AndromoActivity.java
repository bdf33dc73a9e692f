package com.zentetix.maro2107;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the station screens: sets the content view, installs the toolbar as the action bar and
 * handles Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity has a parent screen to go up to.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		public boolean isReachable(AndromoActivity activity, String style) {
			return activity.getParentClassName() != null;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	protected void onToolbarSwatchReady(int bgColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			View toolbar = findViewById(R.id.toolbar);
			if (toolbar instanceof Toolbar) {
				setActionBar((Toolbar) toolbar);
			}
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isParentReachable()) {
				startActivity(new Intent().setClassName(this, getParentClassName()));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent class named that is not this activity's, or null. */
	private String getParentClassName() {
		for (String name : getParentClassNamesArray()) {
			if (!name.equals(getClass().getName())) {
				return name;
			}
		}
		return null;
	}
}
