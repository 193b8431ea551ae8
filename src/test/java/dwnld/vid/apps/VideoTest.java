/*
 * Tests the Video tab and ViewActivity against a real folder. setUp creates three empty files,
 * a.mp4, b.mp4 and c.mp4, so in name order they become rows 0, 1 and 2. The viewer is built from
 * the intent MainActivity started, and its result is passed back by hand through receiveResult.
 */
package dwnld.vid.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import dwnld.vid.apps.common.Common;

/** The Video tab and the viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class VideoTest {

	Context app;
	File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Common.NOW_LOADING = false;
		dir = new File(Common.getVideoDir(app));
		dir.mkdirs();
		// Empty files are enough, because the tests check names, paths and intents, not playback.
		for (String name : new String[] { "a.mp4", "b.mp4", "c.mp4" })
			new FileOutputStream(new File(dir, name)).close();
	}

	ListView list(MainActivity main) throws Exception {
		ListView lv = (ListView) main.findViewById(R.id.lv);
		// ListView makes child views only for visible rows, so this wait needs a screen tall
		// enough to show every row.
		Ui.settle(() -> lv.getChildCount() == Common.videoList.size());
		return lv;
	}

	ViewActivity view(Intent intent) {
		return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
	}

	@Test
	public void videoTabListsPlaysOpensViewerAndRereadsAfterDelete() throws Exception {
		MainActivity main = Ui.launchAgain();
		ListView lv = list(main);
		assertEquals(3, lv.getChildCount());
		// Row 1 is b.mp4 because the folder is read in sorted order.
		assertEquals("b.mp4", ((TextView) lv.getChildAt(1).findViewById(R.id.item_name)).getText().toString());

		lv.getChildAt(1).findViewById(R.id.item_play).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(dir, "b.mp4")), play.getData());
		assertEquals("video/*", play.getType());

		// A tap on the row itself opens the viewer at position 1 instead.
		shadowOf(lv).performItemClick(1);
		Intent open = shadowOf(main).getNextStartedActivity();
		ViewActivity viewer = view(open);
		assertEquals("b.mp4", ((TextView) viewer.findViewById(R.id.title)).getText().toString());

		Ui.click(viewer.getWindow().getDecorView(), "Delete");
		// Confirming the delete removes the file and finishes the viewer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.settle(viewer::isFinishing);
		assertFalse(new File(dir, "b.mp4").exists());
		// receiveResult matches the request code of the intent open, so the result reaches
		// VideoFragment, which rereads the folder.
		shadowOf(main).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(2, list(main).getChildCount());
	}

	@Test
	public void viewerPlaysSharesRenamesAndGoesBack() throws Exception {
		Ui.launchAgain();
		// MainActivity is launched first so the Video tab has read the folder before the viewer
		// opens at position 2, which is c.mp4.
		ViewActivity viewer = view(new Intent(app, ViewActivity.class).putExtra("position", 2));
		View screen = viewer.getWindow().getDecorView();
		String c = new File(dir, "c.mp4").getPath();

		Ui.click(screen, "Play");
		Intent play = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(c, play.getData().getPath());
		Ui.click(screen, "Share");
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(c, ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		Ui.click(screen, "Edit");
		// Confirming with the name unchanged keeps the file where it is.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_edit).performClick();
		assertTrue(new File(c).exists());
		Ui.click(screen, "Edit");
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.edt_rename)).setText("party.mp4");
		edit.findViewById(R.id.layout_edit).performClick();
		assertFalse(edit.isShowing());
		assertFalse(new File(c).exists());
		assertTrue(new File(dir, "party.mp4").exists());

		Ui.click(screen, "Back");
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void viewerWithoutExtrasGoesToMain() {
		ViewActivity viewer = view(new Intent(app, ViewActivity.class));
		assertEquals(MainActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(viewer.isFinishing());
	}
}
