/*
 * Shows DownManager's download queue in a list and keeps it in step with the manager's status
 * messages. init registers mDownloadHandler with the manager and binds an adapter over the shared
 * linkedList. Item messages update the matching DownItem and ask notiHandler to refresh the
 * adapter. A finished run switches the activity to its video screen in the download or video mode.
 * A cancel re-runs init, which shows the empty image because the manager has replaced its list.
 */
package dwnld.vid.apps.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dwnld.vid.apps.MainActivity;
import dwnld.vid.apps.R;
import dwnld.vid.apps.adapter.DownloadAdapter;
import dwnld.vid.apps.common.Common;
import dwnld.vid.apps.download.DownManager;

import java.util.List;

public class DownloadFragment extends Fragment {

	ListView lv;
	Button btnCancel;
	List<String> list;
	ProgressDialog mProgressDialog;
	MainActivity mFragActivity;
	DownloadAdapter downloadAdapter;
	InterstitialAd mInterstitialAd;
	
	RelativeLayout layoutLv;
	ImageView ivNoimage;
	
	/**
	 * Handler() with no looper binds to the thread that creates the fragment. arg1 is always an
	 * index into DownManager.linkedList.
	 */
	Handler mDownloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){		
			case DownManager.DOWNLOAD_ITEM_START:
				if(DownManager.linkedList != null && DownManager.linkedList.size() > 0){
					// Status 0 marks an item as started, 1 as in progress and 2 as done; arg2 here
					// is the reported content length. The null and empty check covers a list that
					// a cancel cleared before the message arrived.
					DownManager.linkedList.get(msg.arg1).setStatus(0);
					DownManager.linkedList.get(msg.arg1).setSize(msg.arg2);
				}
				notiHandler.sendEmptyMessage(0);
				
				// Scrolls so the item now starting is visible.
				lv.smoothScrollToPosition(msg.arg1);
				
				break;
				
			case DownManager.DOWNLOAD_ITEM_PROGRESS:
				
				if(DownManager.linkedList != null && DownManager.linkedList.size() > 0){
					DownManager.linkedList.get(msg.arg1).setStatus(1);
					// arg2 here is the percent from the manager, which arrives in steps of about
					// 2.
					DownManager.linkedList.get(msg.arg1).setProgress(msg.arg2);
				}
				notiHandler.sendEmptyMessage(0);
				
				break;
				
			case DownManager.DOWNLOAD_ITEM_SUCCESS:
				
				// The manager sends this even for a failed item, so the item is shown as done
				// either way.
				DownManager.linkedList.get(msg.arg1).setStatus(2);
				notiHandler.sendEmptyMessage(0);
				
				break;
			case DownManager.DOWNLOAD_SUCCESS:
				
				if(MainActivity.SELECTMODE == MainActivity.DOWNLOAD || MainActivity.SELECTMODE == MainActivity.VIDEO){
					mFragActivity.switchVideoAfterDownload();
				}
				
				break;
			case DownManager.DOWNLOAD_CANCEL:
				
				// The manager has swapped in an empty list, so init hides the list and shows the
				// empty image.
				init();				

				break;
			}
		}
	};
	
	/**
	 * Retaining the instance keeps this fragment, and the handler it gave DownManager, across
	 * activity re-creation.
	 */
	public DownloadFragment(){setRetainInstance(true);}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void loadInterstitialAd() {
		
		// A new ad object is built on each call, because an interstitial can be shown only once;
		// one is loaded again after each close.
		mInterstitialAd = new InterstitialAd(getContext());
		mInterstitialAd.setAdUnitId(getString(R.string.admob_full));
		
		AdRequest mAdRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(mAdRequest);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_download, container, false);

		layoutLv = (RelativeLayout)view.findViewById(R.id.layout_list);
		btnCancel = (Button)view.findViewById(R.id.btn_cancel);
		lv = (ListView)view.findViewById(R.id.lv);
		ivNoimage = (ImageView)view.findViewById(R.id.noimage);
		
		Common.NOW_LOADING = false;
		mFragActivity = (MainActivity)getActivity();
		
		// Admob FullScreen
		loadInterstitialAd();
		
		init();
		
		return view;
	}
	
	public void init(){
		
		// getInstance builds the manager with this activity if none exists, so linkedList is set
		// before it is read below.
		DownManager.getInstance(mFragActivity);
		DownManager.setHandler(mDownloadHandler);
		
		if(DownManager.linkedList == null || DownManager.linkedList.size() == 0){
			ivNoimage.setVisibility(View.VISIBLE);	
			layoutLv.setVisibility(View.INVISIBLE);
		} else {
			ivNoimage.setVisibility(View.INVISIBLE);	
			layoutLv.setVisibility(View.VISIBLE);
			
			// The adapter holds the manager's current list. After a run ends or is cancelled, the
			// manager uses a new list, so init must run again to show it.
			downloadAdapter = new DownloadAdapter(mFragActivity, DownManager.linkedList);			
			lv.setAdapter(downloadAdapter);
			
			// The cancel listener is set only when the queue has items.
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder b = new AlertDialog.Builder(mFragActivity);
					b.setMessage(mFragActivity.getResources().getString(R.string.ru_cancel));
					b.setPositiveButton(mFragActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							// If an ad is ready, the cancel waits until the ad is closed and the
							// next ad has been requested; otherwise the cancel happens at once.
							if (mInterstitialAd.isLoaded()) {
								   mInterstitialAd.setAdListener(new AdListener() {
								    @Override
								    public void onAdClosed() {
								     super.onAdClosed();
								     
								     // Load Next Ad
								     loadInterstitialAd();
								     
								     DownManager.cancelIndex();
								    }
								   });
								   mInterstitialAd.show();
								  }
								  else {
								   DownManager.cancelIndex();
								  }
						}
					});
					b.setNegativeButton(mFragActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {}
					});
					b.show();
				}
			});
		}		


	}
	
	/**
	 * Refreshes are posted as messages, so each status update only queues a redraw of the list on
	 * this handler's thread.
	 */
	Handler notiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
					
			if(downloadAdapter != null)
				downloadAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * The remaining lifecycle overrides only call through to the superclass.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
