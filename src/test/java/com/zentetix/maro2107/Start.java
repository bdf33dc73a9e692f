/*
 * A command-line entry point that runs the show test through JUnit. Robolectric then builds one
 * activity by class name and prints its visible text, the player state, any stored playlist status
 * and the latest toast. The class name reaches the test through the start.activity system
 * property, because the runner creates the test instance itself.
 */
package com.zentetix.maro2107;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one activity of the app under Robolectric and prints what it shows:
 * mvn -q test-compile exec:exec -Dstart=Radio189194
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Falls back to Radio189194 when no argument is given. It must be set before runClasses,
		// since open reads it.
		System.setProperty("start.activity", args.length > 0 ? args[0] : "Radio189194");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.mediaInfo();
		AudioService audio = Host.bindAudioService(app);
		Host.startHttp();
		// The finally block stops the HTTP host even if opening the activity throws.
		try {
			open(app, audio);
		} finally {
			Host.stopHttp();
		}
	}

	private void open(Application app, AudioService audio) throws Exception {
		String name = getClass().getPackage().getName() + "." + System.getProperty("start.activity");
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type).setup().get();
		Host.deliverStartedServices(app);
		Host.idle();
		System.out.println(activity.getTitle());
		print(activity.getWindow().getDecorView());
		System.out.println("Player: " + audio.getState() + ", " + audio.getTrackTitle());
		// The status is read from a preferences file named after the activity class plus
		// ".PlaylistManager", and it is printed only if stored.
		String status = app.getSharedPreferences(name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
		if (status != null) {
			System.out.println("Playlist: " + status);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view) {
		// Views that are not visible are skipped together with their children, as are empty texts,
		// so the output matches what is on screen.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
