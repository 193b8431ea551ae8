/*
 * Checks the main screen and what surrounds it: behaviour on launch, the help pager, the Menu tab,
 * tab switching and the exit prompt. Most tests start with Ui.launchAgain so that the first-launch
 * help screen is out of the way. Fragment swaps are awaited with Ui.settle, because the new
 * fragment appears only after the main looper has run.
 */
package dwnld.vid.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dwnld.vid.apps.common.Common;
import dwnld.vid.apps.common.RateDialog;
import dwnld.vid.apps.fragment.DownloadFragment;
import dwnld.vid.apps.fragment.MenuFragment;
import dwnld.vid.apps.fragment.VideoFragment;

/** Launch, help, menu, tabs and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A static flag shared by all tests, cleared so that no earlier test's value carries over.
		Common.NOW_LOADING = false;
	}

	@Test
	public void launcherShowsVideoTabClearsNotificationAndHelpOnFirstLaunchOnly() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification under the app's id first, so the test can see the launch cancel it.
		nm.notify(Common.NOTI_ID, new Notification());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

		MainActivity main = Ui.launch(launcher);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VideoFragment);
		assertNull(shadowOf(nm).getNotification(Common.NOTI_ID));
		// With the preference unset, the first launch starts HelpActivity. The second launch below
		// does not, so the first launch must have recorded that help was shown.
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		MainActivity second = Ui.launch(launcher);
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void helpPagesOnToDoneAndSkipCloses() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		TextView next = (TextView) help.findViewById(R.id.txt_next);
		// The help screen has three pages. Two taps reach the last page, where the label turns to
		// DONE, and a third tap finishes the activity.
		next.performClick();
		assertEquals("NEXT", next.getText().toString());
		next.performClick();
		assertEquals("DONE", next.getText().toString());
		assertFalse(help.isFinishing());
		next.performClick();
		assertTrue(help.isFinishing());

		HelpActivity skipped = Robolectric.buildActivity(HelpActivity.class).setup().get();
		skipped.findViewById(R.id.txt_next).performClick();
		// After one tap, the SKIP text can be found by Ui.click, and tapping it closes the help at
		// once.
		Ui.click(skipped.getWindow().getDecorView(), "SKIP");
		assertTrue(skipped.isFinishing());
	}

	@Test
	public void menuTabOpensHelpAndRate() throws Exception {
		MainActivity main = Ui.launchAgain();
		main.findViewById(R.id.layout_menu).performClick();
		Ui.settle(() -> shown(main) instanceof MenuFragment);

		Ui.click(main.getWindow().getDecorView(), "Help");
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Ui.click matches the whole text exactly, so the labels must read exactly Help and Rate.
		Ui.click(main.getWindow().getDecorView(), "Rate");
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateDialog && rate.isShowing());
	}

	@Test
	public void everyTabTapShowsItsFragmentAndHighlight() throws Exception {
		MainActivity main = Ui.launchAgain();
		// Video and Menu come twice to check switching back to a tab already used. The first tap
		// lands on the Video tab that is already showing.
		int[] tabs = { R.id.layout_video, R.id.layout_download, R.id.layout_menu, R.id.layout_video, R.id.layout_menu };
		Class<?>[] fragments = { VideoFragment.class, DownloadFragment.class, MenuFragment.class, VideoFragment.class, MenuFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			Class<?> expected = fragments[i];
			Fragment before = shown(main);
			// Waits for a new fragment instance, not only the right class, so even the first tap
			// on the Video tab already shown must replace the fragment.
			Ui.settle(() -> shown(main) != before && expected.isInstance(shown(main)));
			// Only the tapped tab has the red pressed background; the other two show tab_none.
			for (int tab : new int[] { R.id.layout_video, R.id.layout_download, R.id.layout_menu })
				assertEquals(tab == tabs[i] ? R.drawable.tab_press_red : R.drawable.tab_none,
						shadowOf(main.findViewById(tab).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void backAsksBeforeExitAndOtherKeysPassOn() throws Exception {
		MainActivity main = Ui.launchAgain();
		// Keys other than back are not consumed: onKeyDown returns false for volume up.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		// No closes the dialog and keeps the activity open.
		exit.findViewById(R.id.layout_no).performClick();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// This still uses the first dialog's reference, so it relies on back showing that same
		// dialog object again.
		exit.findViewById(R.id.layout_yes).performClick();
		assertTrue(main.isFinishing());
	}

	/**
	 * The fragment now in content_frame; DownloadTest uses this too.
	 */
	static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
