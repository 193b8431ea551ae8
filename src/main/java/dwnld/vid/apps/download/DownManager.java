/*
 * Runs a queue of video downloads one at a time and reports on them through a Handler and
 * status-bar notifications. Items are appended to the static linkedList. requestDownload starts
 * the first one in a DownloadFileAsync, and each task's onPostExecute starts the next until
 * downloadCount reaches the list size; the queue then resets. All state is static and shared with
 * the UI, which reads linkedList directly. The constructor, via init or getInstance, must run
 * before addItem or any notification, and setHandler must run before requestDownload for statuses
 * to arrive.
 */
package dwnld.vid.apps.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import dwnld.vid.apps.MainActivity;
import dwnld.vid.apps.R;
import dwnld.vid.apps.common.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class DownManager {
	
	/**
	 * Status codes are sent as Message.what. The item codes carry the item index in arg1 and a
	 * size or percent in arg2.
	 */
	public static final int DOWNLOAD_START = 0;
	public static final int DOWNLOAD_SUCCESS = 1;
	public static final int DOWNLOAD_FAIL = 2;
	public static final int DOWNLOAD_CANCEL = 3;
	public static final int DOWNLOAD_ITEM_START = 11;
	public static final int DOWNLOAD_ITEM_PROGRESS = 12;
	public static final int DOWNLOAD_ITEM_SUCCESS = 13;
	public static final int DOWNLOAD_ITEM_FAIL = 14;
	
	public static DownManager downloadManager;	
	public static AsyncHttpClient mAsyncHttpClient;
	/**
	 * The pending queue is replaced by a fresh list when a run ends or is cancelled, so anything
	 * holding the old reference keeps the old items.
	 */
	public static LinkedList<DownItem> linkedList;
	
	static Handler mHandler;
	static DownloadFileAsync downloadAsync;
	private static Context mContext;
	/**
	 * True from a task's onPreExecute until the run ends or is cancelled. requestDownload checks
	 * it so a second chain is not started.
	 */
	public static boolean NOW_DOWNLOAD = false;
	
	/**
	 * Checked after each chunk is written, so a cancel ends the copy loop.
	 */
	static boolean isStop;
	static boolean isComplete;
	static String downloadFileName = "VID";
	/**
	 * downloadCount counts items started in this run, including the one in progress, and itemIndex
	 * is the list position of the current item. In a three-item queue on its second item they are
	 * 2 and 1.
	 */
	static int downloadCount = 0;
	static int itemIndex = 0;
	
	/**
	 * Each construction starts an empty queue and a new HTTP client and becomes the shared
	 * instance. init and getInstance construct only when no instance exists.
	 */
	public DownManager(Context context){
		linkedList = new LinkedList<DownItem>();
		mAsyncHttpClient = new AsyncHttpClient();
		downloadManager = this;
		mContext = context;
	}
	
	public static void init(Context context){
		if(downloadManager == null)
			downloadManager = new DownManager(context);
	}
	
	public static DownManager getInstance(Context context){
		if(downloadManager == null)
			downloadManager = new DownManager(context);
		
		return downloadManager;
	}
	
	public static void setHandler(Handler handler){
		mHandler = handler;
	}

	public static void addItem(DownItem item){		
		linkedList.addLast(item);
	}

	/**
	 * While a run is active, only the notification is refreshed. An item added mid-run is still
	 * reached because onPostExecute compares downloadCount with the current list size. With an
	 * empty list, get(0) throws; otherwise the method returns true.
	 */
	public static boolean requestDownload(){
		
		if(!NOW_DOWNLOAD){
			sendStatus(DOWNLOAD_START, 0, 0);	
			DownItem item = linkedList.get(0);
			downloadAsync = new DownloadFileAsync();
			downloadAsync.execute(item.getName(),item.getURL());
			downloadFileName = item.getName();
		}	
		
		try{		
			startNotification();	
		}catch(Exception e){}

		return true;
	}

	/**
	 * Sets isStop so the copy loop breaks at its next chunk, then cancels the task with
	 * interruption. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the queue
	 * reset and the DOWNLOAD_CANCEL message happen here rather than in the chain.
	 */
	public static void cancelIndex(){
		isStop = true;
		boolean isCancel = downloadAsync.cancel(true);
		if(isCancel){
			
			NOW_DOWNLOAD = false;
			
			cancelNotification();
			
			linkedList = new LinkedList<DownItem>();
			downloadCount = 0;
			itemIndex = 0;
			sendStatus(DOWNLOAD_CANCEL, 0, 0);
		}
	}

	/**
	 * Without a handler, statuses are dropped. Progress calls come from the background thread, and
	 * the Handler delivers them on its own thread.
	 */
	public static void sendStatus(int status,int index,int size){
		if(mHandler != null){
			Message msg = new Message();
			msg.what = status;
			msg.arg1 = index;
			msg.arg2 = size;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * All four notification builders open MainActivity with the frag_video extra and share one id,
	 * so each replaces the previous one.
	 */
	public static void startNotification(){
		String strNoti = mContext.getResources().getString(R.string.noti_start_download);
		Notification mNoti = new Notification(R.drawable.icon_download,strNoti,System.currentTimeMillis());
		Intent intent = new Intent(mContext,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("frag_video", true);
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNoti.setLatestEventInfo(mContext, strNoti, linkedList.size()+" videos..", PendingIntent.getActivity(mContext,0,intent,0));
		nm.notify(Common.NOTI_ID, mNoti);
	}

	public static void endNotification(){
		String strNoti = mContext.getResources().getString(R.string.noti_download_complete);
		Notification mNoti = new Notification(R.drawable.icon_download_complete,strNoti,System.currentTimeMillis());
		Intent intent = new Intent(mContext,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("frag_video", true);
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNoti.setLatestEventInfo(mContext, strNoti, downloadCount+" videos download", PendingIntent.getActivity(mContext,0,intent,0));
		nm.notify(Common.NOTI_ID, mNoti);
	}
	
	public static void cancelNotification(){
		String strNoti = mContext.getResources().getString(R.string.noti_download_cancel);
		Notification mNoti = new Notification(R.drawable.icon_fail,strNoti,System.currentTimeMillis());
		Intent intent = new Intent(mContext,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("frag_video", true);
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// downloadCount includes the item that was in progress, so subtracting one counts those
		// finished before it: a cancel during the third item shows 2.
		mNoti.setLatestEventInfo(mContext, strNoti, (downloadCount-1)+" videos download", PendingIntent.getActivity(mContext,0,intent,0));
		nm.notify(Common.NOTI_ID, mNoti);
	}
	
	public static void failNotification(){
		String strNoti = mContext.getResources().getString(R.string.noti_download_fail);
		Notification mNoti = new Notification(R.drawable.icon_fail,strNoti,System.currentTimeMillis());
		Intent intent = new Intent(mContext,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("frag_video", true);
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNoti.setLatestEventInfo(mContext, strNoti, (downloadCount-1)+" videos download", PendingIntent.getActivity(mContext,0,intent,0));
		nm.notify(Common.NOTI_ID, mNoti);
	}
	
	static class DownloadFileAsync extends AsyncTask<String, String, String>{
		
		/**
		 * The next percentage to report. It starts at 0 for each task, so each item's first chunk
		 * is reported.
		 */
		int compare = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NOW_DOWNLOAD = true;
			isStop = false;
			// A run starts complete; a failed or existing item earlier in the queue keeps it false.
			if(itemIndex == 0)
				isComplete = true;
		}

		@Override
		protected String doInBackground(String... arg) {

			downloadCount++;
			
			// The name is appended to the video folder. The canonical-path check below rejects
			// names that resolve outside that folder, such as ones containing "..", and such an
			// item then fails through the catch.
			String path = Common.getVideoDir(mContext)+arg[0];
			InputStream input = null;
			OutputStream output = null;

			try {					
				File file = new File(path);
				String baseDir = new File(Common.getVideoDir(mContext)).getCanonicalPath() + File.separator;
				if(!file.getCanonicalPath().startsWith(baseDir)){
					throw new IOException("Invalid file name: " + arg[0]);
				}
				// An existing file is deleted before the new one is written. isComplete goes false, so
				// the run ends with the fail notification.
				if(file.exists()){
					file.delete();
					isComplete = false;
				}

				URL url = new URL(arg[1]);
				URLConnection connection = url.openConnection();
				connection.connect();

				// The server reports -1 when the length is unknown. The percentages then come out
				// negative and never reach compare, so no progress is sent. A reported length of 0
				// makes the division throw once data arrives, which fails the item.
				int lengthOfFile = connection.getContentLength();
				sendStatus(DOWNLOAD_ITEM_START, itemIndex, lengthOfFile);
				// The length came from the first connection; openStream opens a second connection
				// for the body.
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(path);

				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;

					// For example, 250 bytes read of a 1000-byte file gives 250*100/1000 = 25.
					onProgressUpdate((int)(total*100/lengthOfFile));

					output.write(data, 0, count);
					
					// Breaking here leaves a partial file on disk; the flush and closes below
					// still run.
					if(isStop){
						break;
					}
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				isComplete = false;
			} finally {
				try {
					if(output != null) output.close();
					if(input != null) input.close();
				} catch (IOException e) {}
			}
			// A failed item makes the run end with the fail notification; onPostExecute still runs
			// and the chain goes on to the next item.
			return null;
		}

		// Called directly from the download loop; reports every 2 percent, or the next one reached
		protected void onProgressUpdate(int currentProgress) {
			if(currentProgress >= compare){
				compare = currentProgress+2;
				sendStatus(DOWNLOAD_ITEM_PROGRESS, itemIndex, currentProgress);
			}
		}

		@Override
		protected void onPostExecute(String unused) {
			
			// Asks the media scanner to index the file so gallery apps can see it. This also runs
			// for failed items.
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+ Common.getVideoDir(mContext)+downloadFileName)));
			
			// The list size is read at this moment, so items added during the run extend it.
			if(linkedList.size() == downloadCount){
				
				Log.d("DownManager", "isComplete:"+isComplete);
				if(isComplete)
					try{ endNotification(); }catch(Exception e){}
				else
					try{ failNotification(); }catch(Exception e){ e.printStackTrace(); }
				
				// DOWNLOAD_SUCCESS ends the run whether or not items failed; the notification
				// chosen above tells the two cases apart.
				sendStatus(DOWNLOAD_SUCCESS, 0, 0);				
				NOW_DOWNLOAD = false;
				linkedList = new LinkedList<DownItem>();
				downloadCount = 0;
				itemIndex = 0;
			}else {

				// This is sent for the finished item even when it failed. The next entry then
				// starts in a new task, because an AsyncTask runs only once.
				sendStatus(DOWNLOAD_ITEM_SUCCESS, itemIndex, 0);
				
				itemIndex++;
				DownItem item = linkedList.get(itemIndex);
				downloadAsync = new DownloadFileAsync();
				downloadAsync.execute(item.getName(),item.getURL());
				downloadFileName = item.getName();
			}
		}
	}
}
