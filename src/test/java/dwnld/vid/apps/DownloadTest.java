/*
 * Drives the download flow end to end against a local HTTP server. Each test opens MainActivity
 * with a VIEW link, as a browser would, fills the save dialog, then waits through Ui.settle for
 * the app's download thread. The server sends 30000 of VIDEO's 300000 bytes and then blocks on the
 * release latch, so a test can look at a download halfway through before counting the latch down.
 * Paths starting with /gone wait on the same latch and then answer 404. setUp clears the static
 * state in DownManager and Common so that no test sees another test's queue.
 */
package dwnld.vid.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import dwnld.vid.apps.adapter.DownloadAdapter;
import dwnld.vid.apps.common.Common;
import dwnld.vid.apps.common.RateDialog;
import dwnld.vid.apps.download.DownItem;
import dwnld.vid.apps.download.DownManager;
import dwnld.vid.apps.fragment.DownloadFragment;
import dwnld.vid.apps.fragment.VideoFragment;

/** Take a link, download it, the Download tab and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Every byte is set to 7 in setUp; the tests compare saved files with this array byte for
	 * byte.
	 */
	static final byte[] VIDEO = new byte[300000];

	Context app;
	HttpServer server;
	/**
	 * A latch with count 0 never blocks, so by default the whole body is sent at once. Tests that
	 * need a pause replace it with a count-1 latch before opening a link, and the handler reads
	 * the field afresh on each request.
	 */
	CountDownLatch release = new CountDownLatch(0);
	String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Arrays.fill(VIDEO, (byte) 7);
		DownManager.downloadManager = null;
		Common.NOW_LOADING = false;
		// Marks the help screen as already seen, so the launch does not start HelpActivity over
		// the test.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_help_act", true).commit();
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().startsWith("/gone")) {
				try {
					// Holds the 404 until release, so another item can be queued while this one is
					// still pending.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// Declares the full 300000-byte length up front, so after the first 30000 bytes the
			// app can show a partial percentage such as 10/100.
			exchange.sendResponseHeaders(200, VIDEO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(VIDEO, 0, 30000);
				out.flush();
				// Waits at most 10 s. The result of the wait is ignored, so an unreleased latch
				// still ends with the rest of the body being sent.
				release.await(10, TimeUnit.SECONDS);
				out.write(VIDEO, 30000, VIDEO.length - 30000);
			} catch (InterruptedException e) {
			}
		});
		// One thread per request, so a blocked response does not hold up the next one.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// Frees any response still waiting before the server stops, so no handler thread sits out
		// its 10 s.
		release.countDown();
		server.stop(0);
	}

	MainActivity open(String link) throws Exception {
		return Ui.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	/** Types name into the save dialog and taps Download. */
	void save(String name) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edt_save)).setText(name);
		dlg.findViewById(R.id.layout_download).performClick();
	}

	Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Common.NOTI_ID);
	}

	/**
	 * DownManager.NOW_DOWNLOAD going false means the whole queue has finished.
	 */
	void settleDownloads() throws Exception {
		Ui.settle(() -> !DownManager.NOW_DOWNLOAD);
	}

	File videoDir() {
		return new File(Common.getVideoDir(app));
	}

	@Test
	public void linkIsDownloadedIntoTheFolderAndListedOnTheVideoTab() throws Exception {
		release = new CountDownLatch(1);
		MainActivity main = open(base + "clip.avi?x=1");
		// A VIEW link opens on the Download tab with the save dialog on top.
		assertTrue(MainScreensTest.shown(main) instanceof DownloadFragment);
		save("holiday");
		assertEquals(app.getString(R.string.noti_start_download), notification().tickerText);
		Ui.settle(() -> ((ListView) main.findViewById(R.id.lv)).getChildCount() == 1);
		TextView name = (TextView) main.findViewById(R.id.txt_name);
		// The typed name gets the link's extension, and the query string ?x=1 is not part of that
		// extension.
		assertEquals("holiday.avi", name.getText().toString());
		TextView percent = (TextView) main.findViewById(R.id.txt_percent);
		// Only the first 30000 bytes have arrived at this point, so the row must show a non-zero
		// partial percentage.
		Ui.settle(() -> percent.getText().toString().matches("[1-9]\\d*/100"));

		release.countDown();
		// When the download is done the app switches to the Video tab, and its reread finds the
		// one new file.
		Ui.settle(() -> MainScreensTest.shown(main) instanceof VideoFragment && Common.videoList.size() == 1);
		File saved = new File(videoDir(), "holiday.avi");
		assertArrayEquals(VIDEO, Files.readAllBytes(saved.toPath()));
		assertEquals(app.getString(R.string.noti_download_complete), notification().tickerText);
		assertEquals(saved.getPath(), Common.videoList.get(0).getPath());
		// The finished file is handed to the media scanner as the first broadcast.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
	}

	@Test
	public void failedItemEndsTheWholeRunInFail() throws Exception {
		release = new CountDownLatch(1);
		open(base + "gone.mp4");
		save("gone");
		open(base + "fine.mp4");
		save("fine");
		release.countDown();
		settleDownloads();
		// The 404 item came first in the queue, yet the next item is still fetched in full; the
		// final notice below still reports the run as failed.
		assertArrayEquals(VIDEO, Files.readAllBytes(new File(videoDir(), "fine.mp4").toPath()));
		assertEquals(app.getString(R.string.noti_download_fail), notification().tickerText);
	}

	@Test
	public void existingNameEndsInFailAndNameOutsideTheFolderIsRefused() throws Exception {
		videoDir().mkdirs();
		new FileOutputStream(new File(videoDir(), "dup.mp4")).close();
		open(base + "a.mp4");
		// A name that already exists in the folder is accepted by the dialog but fails when the
		// download runs.
		save("dup");
		settleDownloads();
		assertEquals(app.getString(R.string.noti_download_fail), notification().tickerText);

		open(base + "b.mp4");
		// A name that climbs out of the folder must not create a file in its parent.
		save("../x");
		settleDownloads();
		assertFalse(new File(videoDir().getParentFile(), "x.mp4").exists());
	}

	@Test
	public void confirmedCancelStopsAndEmptiesTheQueue() throws Exception {
		release = new CountDownLatch(1);
		MainActivity main = open(base + "slow.mp4");
		// The hint is the suggested name, which is used when the field is left empty, as on the
		// next line.
		String hint = ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_save)).getHint().toString();
		save("");
		Ui.settle(() -> main.findViewById(R.id.layout_list).getVisibility() == View.VISIBLE
				&& ((ListView) main.findViewById(R.id.lv)).getChildCount() == 1);
		assertEquals(hint, ((TextView) main.findViewById(R.id.txt_name)).getText().toString());
		main.findViewById(R.id.btn_cancel).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ru_cancel), shadowOf(ask).getMessage().toString());
		// Only the positive answer cancels.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// noimage becoming visible means the download list has no rows left.
		Ui.settle(() -> main.findViewById(R.id.noimage).getVisibility() == View.VISIBLE);

		assertFalse(DownManager.NOW_DOWNLOAD);
		assertTrue(DownManager.linkedList.isEmpty());
		assertEquals(app.getString(R.string.noti_download_cancel), notification().tickerText);
	}

	@Test
	public void thirdDownloadAsksToRate() throws Exception {
		// The stored count is 2, so this save is the third download.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("download_count", 2).commit();
		open(base + "c.mp4");
		save("c");
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateDialog && rate.isShowing());
		// Rating stores rate_complete, starts a VIEW intent and closes the dialog.
		rate.findViewById(R.id.layout_rate).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rate_complete", false));
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertFalse(rate.isShowing());

		// A RateDialog built directly also closes through its back button.
		RateDialog again = new RateDialog(app);
		again.show();
		again.findViewById(R.id.layout_back).performClick();
		assertFalse(again.isShowing());
		// Lets the queued c.mp4 finish, so no download thread is still running when the next test
		// starts.
		settleDownloads();
	}

	@Test
	public void extensionIsTakenFromTheLinkFirstMatchFirstAndCancelCloses() throws Exception {
		// Registers VideoProvider under the authority media.test, so content links there resolve
		// to a path ending in .flv.
		Robolectric.setupContentProvider(VideoProvider.class, "media.test");
		// Each pair is a link and the extension its hint must end with. The first .ext in the link
		// wins, even one in the query. A link with none falls back to .mp4. A content link takes
		// its extension from the provider's _data path, or gets .mp4 when no provider answers.
		String[][] cases = { { base + "a.3gp?alt=b.mp4", ".3gp" }, { base + "film.mov", ".mov" },
				{ base + "watch?v=1", ".mp4" },
				{ "content://media.test/video/5", ".flv" }, { "content://nowhere/video/5", ".mp4" } };
		for (String[] c : cases) {
			open(c[0]);
			Dialog dlg = ShadowDialog.getLatestDialog();
			CharSequence hint = ((EditText) dlg.findViewById(R.id.edt_save)).getHint();
			// The hint has the form Video_, then digits, then the extension.
			assertTrue(c[0] + " gave " + hint, hint.toString().matches("Video_\\d+\\" + c[1]));
			dlg.findViewById(R.id.layout_cancel).performClick();
			assertFalse(dlg.isShowing());
		}
	}

	/** Answers a video's content: link with its file path in the _data column. */
	public static class VideoProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets this one row whatever its URI or projection, so any video id
			// resolves to clip.flv.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { "/storage/videos/clip.flv" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void rateShowsOnThirdAlwaysAndSeventhOnlyUnrated() throws Exception {
		// Each row gives the stored count before this save, rate_complete, and whether the rate
		// dialog must show. Count 3 makes this the fourth download, which never asks. Count 6
		// makes it the seventh, which asks only when the app has not been rated yet.
		Object[][] cases = { { 3, false, false }, { 6, false, true }, { 6, true, false } };
		for (Object[] c : cases) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("download_count", (Integer) c[0])
					.putBoolean("rate_complete", (Boolean) c[1]).commit();
			open(base + "r.mp4");
			save("r" + c[0] + c[1]);
			Dialog latest = ShadowDialog.getLatestDialog();
			assertEquals(Arrays.toString(c), c[2], latest instanceof RateDialog && latest.isShowing());
			settleDownloads();
		}
	}

	@Test
	public void downloadRowsShowStatusAndSize() {
		// Each row gives status, progress and size in bytes.
		int[][] items = { { 0, 0, 1536 }, { 1, 50, 5242880 }, { 1, 100, 5242880 }, { 2, 100, 0 } };
		// 1536 bytes (1.5 KB) shows as 2KB, so KB is rounded with no decimals, while 5242880 bytes
		// shows as 5.00MB, with two. Status 1 at progress 100 already reads COMPLETE, and size 0
		// reads 0KB.
		String[][] shown = { { "READY", "2KB" }, { "50/100", "5.00MB" }, { "COMPLETE", "5.00MB" }, { "COMPLETE", "0KB" } };
		DownManager.linkedList = new LinkedList<DownItem>();
		for (int[] i : items) {
			DownItem item = new DownItem();
			item.setStatus(i[0]);
			item.setProgress(i[1]);
			item.setSize(i[2]);
			DownManager.linkedList.add(item);
		}
		DownloadAdapter adapter = new DownloadAdapter(app, DownManager.linkedList);
		for (int i = 0; i < items.length; i++) {
			View row = adapter.getView(i, null, new ListView(app));
			assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.txt_percent)).getText().toString());
			assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.txt_size)).getText().toString());
		}
		// 3221225472 is 3 x 1024^3, so GB also uses base 1024.
		assertEquals("3.00GB", adapter.sizeConverter("3221225472"));
	}
}
