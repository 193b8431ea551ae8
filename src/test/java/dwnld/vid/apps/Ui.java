/*
 * Helpers shared by the Robolectric tests. settle alternates real sleeps, which let the app's own
 * threads work, with 20 ms steps of the main looper, which run what those threads posted. launch
 * builds and lays out MainActivity and then settles once. click finds a view by its exact text,
 * depth first, and taps it.
 */
package dwnld.vid.apps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do as Android and as the user: start, wait for the app to settle, tap a text. */
final class Ui {

	/** Runs the main looper, with the app's threads between, until done holds. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// Gives up after 10 s of wall time by failing the test.
		long end = System.currentTimeMillis() + 10000;
		for (int round = 0; System.currentTimeMillis() < end; round++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// At least four rounds run even when done already holds, so a check made before the
			// app has reacted cannot pass too early.
			if (round >= 3 && done.getAsBoolean())
				return;
		}
		fail("the app did not settle");
	}

	static MainActivity launch(Intent intent) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// () -> true still runs the four minimum rounds, about 80 ms of posted work.
		settle(() -> true);
		return main;
	}

	/** Launches as the launcher does, past the first launch's help screen. */
	static MainActivity launchAgain() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("show_help_act", true).commit();
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static View withText(View view, String text) {
		// A parent is tested before its children, and the first match in tree order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void click(View root, String text) {
		// When no view has the text, withText gives null and this line throws a
		// NullPointerException, which fails the test.
		withText(root, text).performClick();
	}
}
