/*
 * Follows the chain of screens one activity at a time. Each activity is built with the intent the
 * previous one started. The looper then runs for about a second of real and simulated time so that
 * background work can post its results, and show renders the screen. Dialogs are found as extra
 * window roots added after the activity was built, which is why the root count is taken before
 * each build. The loop stops when an activity starts nothing, or starts an intent with no explicit
 * component.
 */
package dwnld.vid.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.io.FileOutputStream;

/**
 * The start, not a test: does Android's part. It launches MainActivity as the launcher does, or,
 * with -Dlink=URL, as a browser hands over a video link; then each screen of this app that was
 * started in turn. For each it prints the texts on screen and saves target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// An empty property means no link, so the launcher intent is used.
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Class<? extends Activity> screen = MainActivity.class;
		while (screen != null) {
			// Window roots that already exist, from earlier screens, are skipped by show.
			int first = WindowManagerGlobal.getInstance().getViewRootNames().length;
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Twenty rounds of a 50 ms sleep plus 20 ms of looper time. This gives the app's
			// threads real time and lets the main thread run what they posted.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
			show(activity, first);
			// The next screen is whatever this one started; getNextStartedActivity also takes that
			// intent off the shadow's queue.
			intent = shadowOf(activity).getNextStartedActivity();
			// An implicit intent, such as a VIEW to play a video, has no component and ends the
			// walk.
			screen = intent == null || intent.getComponent() == null ? null
					: Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
	}

	/** Draws the activity, then its dialogs centred on it, and prints their texts. */
	static void show(Activity activity, int first) throws Exception {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		System.out.println("== " + activity.getClass().getSimpleName());
		decor.draw(canvas);
		print(decor);
		String[] roots = wm.getViewRootNames();
		for (int i = first; i < roots.length; i++) {
			View view = wm.getRootView(roots[i]);
			if (view == decor)
				continue;
			// Dims what has been drawn so far with black at alpha 0x99 (60%) before each dialog is
			// drawn.
			canvas.drawColor(0x99000000);
			canvas.save();
			// Centres the dialog. For example, a 600x400 dialog on a 720x1280 bitmap is offset by
			// (60, 440).
			canvas.translate((bitmap.getWidth() - view.getWidth()) / 2, (bitmap.getHeight() - view.getHeight()) / 2);
			view.draw(canvas);
			canvas.restore();
			print(view);
		}
		// The path is relative to the working directory, and the target folder must already exist
		// or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen-" + activity.getClass().getSimpleName() + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void print(View view) {
		// Hidden and gone views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint in brackets; other empty texts print nothing.
			String s = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
					: "[" + text.getHint() + "]";
			if (!s.isEmpty())
				System.out.println("  " + s);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
