/*
 * Runs the app under Robolectric the way the system would launch it. The package's launch intent
 * is resolved, its activity class is built by name, the main looper is run so background loads can
 * post back, and the visible text and web content of the window are printed. The phone test
 * browses the launcher screen itself, while the tablet test expects the launcher to start another
 * activity and browses that one. Each test starts the content server first and stops it in a
 * finally block, so a failing test still stops it.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ContentServer;

/**
 * Starts the app as Android does, from its launcher, against the content server stand-in, on a
 * phone and on a tablet, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static Activity start(Intent intent) throws Exception {
		// The intent names its component only by class name, so the class is loaded by name;
		// asSubclass throws ClassCastException if it is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, resume and visible, so onCreate and its
		// fragment transactions have run by the time it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Shows the screen, opens its first entry and shows the screen again. */
	private static void browse(Activity activity) throws Exception {
		show(activity);
		((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		show(activity);
	}

	private static void show(Activity activity) throws Exception {
		// There is no early exit: 100 rounds of idling plus 20 ms sleeps give worker threads about
		// two seconds to post their results to the main thread.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with text is printed and not descended into; an empty one prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			// WebView is itself a ViewGroup, so this branch comes first; a web view with no
			// loadDataWithBaseURL call falls through to the child walk below.
			System.out.println("  [entry] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void phone() throws Exception {
		ContentServer.start();
		try {
			browse(start(launcher()));
		} finally {
			ContentServer.stop();
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void tablet() throws Exception {
		ContentServer.start();
		try {
			// getNextStartedActivity pops the intent the launcher activity started; it is null if
			// nothing was started.
			Intent next = shadowOf(start(launcher())).getNextStartedActivity();
			System.out.println("== the launcher went on to " + next.getComponent().getShortClassName());
			browse(start(next));
		} finally {
			ContentServer.stop();
		}
	}
}
