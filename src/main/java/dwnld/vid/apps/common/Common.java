/*
 * Holds static state shared across the app and builds the download folder path under external
 * storage, or under the app's internal files folder if that lookup throws.
 */
package dwnld.vid.apps.common;

import android.content.Context;
import android.os.Environment;

import dwnld.vid.apps.data.MyListItem;

import java.util.LinkedList;

public class Common {

	public static LinkedList<MyListItem> videoList;
	
	public static boolean NOW_LOADING = false;
	/**
	 * Every download notification is posted under this id, so each new one replaces the last.
	 */
	public static int NOTI_ID = 153153;

	public static String getVideoDir(Context mContext){
		String path = "";
		try{
			 path = Environment.getExternalStorageDirectory()+"/Video Downloader/";	
		}catch(Exception e){
			path = mContext.getFilesDir().getPath()+"/Video Downloader/";
		}
		return path;
	}
}
