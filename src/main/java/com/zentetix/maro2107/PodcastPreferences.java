/*
 * Activity that shows the preferences fragment in its content area under a toolbar with an up
 * arrow, and exposes a static helper that reads the saved play mode. Leaving through the up arrow
 * finishes it, and stopping it notifies AdManager.
 */
package com.zentetix.maro2107;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Hosts an instance of the PodcastPreferencesFragment that displays application preferences.
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns the play mode selected by the user.
     *
     * @return The default play mode.
     */
    public static PlayerType getPlayMode(Context context) {
        // Falls back to STREAM when no preferences are available or the key is unset; a stored
        // string naming no PlayerType constant makes valueOf throw IllegalArgumentException.
        PlayerType result = PlayerType.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
            result = PlayerType.valueOf(preferences.getString(
                    "DEFAULT_PLAY_MODE", PlayerType.STREAM.name()
            ));

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.podcast_preferences_layout);

        // Uses replace rather than add, so the container holds a single fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it, whatever support action bar exists is
        // configured instead.
        if (this.toolbar != null)
            this.setSupportActionBar(this.toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the activity instead of navigating to a parent, and the call
            // still falls through to super.
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }
}
