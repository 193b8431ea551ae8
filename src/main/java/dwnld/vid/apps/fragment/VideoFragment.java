/*
 * Keeps Common.videoList, a static list that other screens can read, in step with the files in the
 * download folder, and binds it to the ListView. A row tap sends only the row position to
 * ViewActivity. When the viewer returns, init runs again, so deletes and renames made there
 * appear.
 */
package dwnld.vid.apps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import dwnld.vid.apps.ViewActivity;
import dwnld.vid.apps.adapter.VideoAdapter;
import dwnld.vid.apps.common.Common;
import dwnld.vid.apps.data.MyListItem;
import dwnld.vid.apps.R;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Lists the videos in the download folder, making the folder when it is missing. A tapped row opens
 * ViewActivity at that row, and the folder is read again when the viewer returns.
 */
public class VideoFragment extends Fragment {

	/**
	 * The request code onActivityResult checks to know that the viewer has returned.
	 */
	static final int REQUEST_VIEW = 1;

	ListView lv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_video, container, false);
		lv = (ListView) view.findViewById(R.id.lv);

		Common.NOW_LOADING = false;

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), ViewActivity.class);
				intent.putExtra("position", position);
				startActivityForResult(intent, REQUEST_VIEW);
			}
		});
		// init needs lv to be set above, because it ends by setting lv's adapter.
		init();

		return view;
	}

	/**
	 * Reads the folder into Common.videoList, sorted by name, and rebinds the list.
	 */
	public void init() {
		File dir = new File(Common.getVideoDir(getActivity()));
		// Creates the folder and any missing parents. If that fails, listFiles below returns null
		// and the list stays empty.
		dir.mkdirs();

		// A new list on every call, so a reread never keeps rows for files that have since been
		// deleted or renamed.
		Common.videoList = new LinkedList<MyListItem>();
		File[] files = dir.listFiles();
		if (files != null) {
			// File compares by path, and all paths share one folder, so this is name order: a.mp4,
			// b.mp4 and c.mp4 become rows 0, 1 and 2.
			Arrays.sort(files);
			for (File file : files) {
				// Subfolders are skipped, so only plain files become rows.
				if (file.isFile())
					Common.videoList.add(new MyListItem(file.getName(), file.getPath()));
			}
		}
		lv.setAdapter(new VideoAdapter(getActivity(), Common.videoList, 0));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code triggers a reread, so backing out of the viewer also refreshes the list.
		if (requestCode == REQUEST_VIEW)
			init();
	}
}
