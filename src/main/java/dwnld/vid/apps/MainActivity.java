/*
 * Hosts the app's three tabs (video, download, menu) in one content frame, and turns an incoming
 * data URI into a queued download. onCreate clears the app notification and loads the banner and
 * interstitial ads. It then runs init, which prepares preferences, handles the intent, binds the
 * tab views and shows the help screen on first launch, and only after that initAds, which builds
 * the exit dialog and reads the stored count from those preferences. Tab changes set the static
 * SELECTMODE and go through uiChange, which posts to mHandler. The handler styles the tab bar and
 * swaps in a new fragment for the chosen mode.
 */
package dwnld.vid.apps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import dwnld.vid.apps.common.Common;
import dwnld.vid.apps.common.RateDialog;
import dwnld.vid.apps.download.DownItem;
import dwnld.vid.apps.download.DownManager;
import dwnld.vid.apps.fragment.DownloadFragment;
import dwnld.vid.apps.fragment.MenuFragment;
import dwnld.vid.apps.fragment.VideoFragment;

public class MainActivity extends FragmentActivity {
	
	public static final int	VIDEO		= 1;
	public static final int	DOWNLOAD	= 2;
	public static final int	MENU	= 3;
	
	/**
	 * Static, and holds VIDEO, DOWNLOAD or MENU; mHandler reads it to decide which tab to
	 * highlight and which fragment to show.
	 */
	public static int		SELECTMODE;
	
	SharedPreferences		sp;
	SharedPreferences.Editor ed;
	
	RelativeLayout			layoutVideo, layoutDownload, layoutMenu;
	TextView				txtVideo, txtDownload, txtMenu;
	FrameLayout				contentFrame;
	ImageView				ivSearchWeb;
	Dialog					exitDialog;
	FragmentManager			mFragmentManager;
	Uri						URI;
	String					fileName;
	String					fileExt;
	
	private AdView mAdView;
	
	InterstitialAd mInterstitialAd;
    
    /**
     * Creates a fresh interstitial and starts loading it; it is called at startup and again each
     * time a shown interstitial closes, so a later tab switch can show another.
     */
    private void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_full));

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);	
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flag);
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted under Common.NOTI_ID whenever this activity is created.
		nm.cancel(Common.NOTI_ID);
		
		loadInterstitialAd();

		mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Set an AdListener for the AdView, so the Activity can take action when an ad has finished
	    // loading.
	    mAdView.setAdListener(new AdListener() {
	      @Override
	      public void onAdLoaded() {
	        super.onAdLoaded();
	        // The banner is made visible only once an ad has loaded.
	        mAdView.setVisibility(View.VISIBLE);
	      }
	    });
	    mAdView.loadAd(adRequest);
	    
		// init must run before initAds, because initAds reads download_count from sp, which init
		// assigns.
		init();
		initAds();
	}
	
	protected void initAds() {
		exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout dialog = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
        RelativeLayout layoutNo = (RelativeLayout)dialog.findViewById(R.id.layout_no);
        RelativeLayout layoutYes = (RelativeLayout)dialog.findViewById(R.id.layout_yes);

        exitDialog.setContentView(dialog);

        exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        layoutNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        layoutYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finish();
            }
        });

        // Restores the count saved in earlier sessions.
        downloadCount = sp.getInt("download_count", 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
                // Back never leaves directly: it shows the exit dialog and consumes the key, and
                // only the dialog's Yes choice calls finish().
                exitDialog.show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onPause() {
      // Pause, resume and destroy are forwarded to the banner so it follows the activity's
      // lifecycle.
      if (mAdView != null) {
        mAdView.pause();
      }
      super.onPause();
    }

    @Override
    public void onResume() {
      super.onResume();
      if (mAdView != null) {
        mAdView.resume();
      }
    }

    @Override
    public void onDestroy() {
      if (mAdView != null) {
        mAdView.destroy();
      }
      super.onDestroy();
    }
    
    /**
     * Number of downloads started, mirrored in the download_count preference; it decides when the
     * rate dialog appears.
     */
    int downloadCount;

	void init() {

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		ed = sp.edit();

		// A data URI in the launching intent selects the download tab and offers a save dialog for
		// that URI.
		if (getIntent().getData() != null) {
			SELECTMODE = DOWNLOAD;
			URI = getIntent().getData();
			// A content URI is replaced by a file URI built from the provider's _data path; if the
			// lookup throws, the original URI is kept.
			if (URI.toString().matches("content:.*")) {
				try {
					URI = Uri.parse("file://" + getPathFromUri(URI));
				} catch (Exception e) {
				}
			}
			// The checks run in order and the first pattern that matches anywhere in the URI
			// string picks the extension, so a URI containing both 3gp and mp4 gets .3gp; when
			// nothing matches, the extension falls back to .mp4.
			if (URI.toString().matches(".*.3gp.*"))
				fileExt = ".3gp";
			else if (URI.toString().matches(".*.mp4.*"))
				fileExt = ".mp4";
			else if (URI.toString().matches(".*.avi.*"))
				fileExt = ".avi";
			else if (URI.toString().matches(".*.mp3.*"))
				fileExt = ".mp3";
			else if (URI.toString().matches(".*.wmv.*"))
				fileExt = ".wmv";
			else if (URI.toString().matches(".*.wma.*"))
				fileExt = ".wma";
			else if (URI.toString().matches(".*.mpg.*"))
				fileExt = ".mpg";
			else if (URI.toString().matches(".*.mpeg.*"))
				fileExt = ".mpeg";
			else if (URI.toString().matches(".*.flv.*"))
				fileExt = ".flv";
			else if (URI.toString().matches(".*.f4v.*"))
				fileExt = ".f4v";
			else if (URI.toString().matches(".*.mts.*"))
				fileExt = ".mts";
			else if (URI.toString().matches(".*.mkv.*"))
				fileExt = ".mkv";
			else if (URI.toString().matches(".*.swf.*"))
				fileExt = ".swf";
			else if (URI.toString().matches(".*.mov.*"))
				fileExt = ".mov";
			else
				fileExt = ".mp4";
			// Default name from the current time, e.g. Video_12345.mp4; it is shown only as a hint
			// and is used when the text field is left empty.
			fileName = "Video_" + System.currentTimeMillis() + fileExt;
			
			try {
				final Dialog dlg = new Dialog(this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
				RelativeLayout dialog = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.dialog_download,null);
				
				final EditText edt = (EditText) dialog.findViewById(R.id.edt_save);
				edt.setHint(fileName);
				RelativeLayout layoutCancel = (RelativeLayout) dialog.findViewById(R.id.layout_cancel);
				RelativeLayout layoutDownload = (RelativeLayout) dialog.findViewById(R.id.layout_download);
				
				dlg.setContentView(dialog);
				
				layoutCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				layoutDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final DownItem item = new DownItem();
						// Typed text replaces only the base name and the detected extension is
						// appended, e.g. clip becomes clip.mp4.
						if (!edt.getText().toString().equals("")) {
							fileName = edt.getText().toString() + fileExt;
						}
						item.setName(fileName);
						item.setURL(URI.toString());
						item.setStatus(0);
						DownManager.addItem(item);
						DownManager.requestDownload();
						
						// The count is reread from preferences and committed before the check: the
						// rate dialog appears on the third download, and on the seventh only while
						// rate_complete is false.
						downloadCount = sp.getInt("download_count", 0) + 1;
						boolean rateComplete = sp.getBoolean("rate_complete", false);
						ed.putInt("download_count", downloadCount);
						ed.commit();
						if(downloadCount == 3 || (!rateComplete && downloadCount == 7)) {
							new RateDialog(MainActivity.this).show();
						}
						
						dlg.dismiss();
						// Refreshes the tabs for SELECTMODE, which init set to DOWNLOAD.
						uiChange();
					}
				});
				dlg.show();
				
			} catch (Exception e) {
				// If building the dialog throws, the file is queued at once under the generated
				// name, with no prompt and no change to the rate counter.
				final DownItem item = new DownItem();
				item.setName(fileName);
				item.setURL(URI.toString());
				item.setStatus(0);
				DownManager.addItem(item);
				DownManager.requestDownload();
			}

		} else {
			SELECTMODE = VIDEO;
		}

		contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		layoutVideo = (RelativeLayout) findViewById(R.id.layout_video);
		layoutDownload = (RelativeLayout) findViewById(R.id.layout_download);
		layoutMenu = (RelativeLayout) findViewById(R.id.layout_menu);
		txtVideo = (TextView) findViewById(R.id.txt_video);
		txtDownload = (TextView) findViewById(R.id.txt_download);
		txtMenu = (TextView) findViewById(R.id.txt_menu);
		ivSearchWeb = (ImageView) findViewById(R.id.iv_search_web);
		ivSearchWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Opens the search page in a browser; any failure, such as no app handling the
					// intent, is ignored.
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.google.com")));
				}catch(Exception e){
				}
			}
		});

		// The video fragment is placed first, then the message posted by uiChange replaces it with
		// the fragment for SELECTMODE.
		VideoFragment vf = new VideoFragment();
		mFragmentManager = getSupportFragmentManager();
		mFragmentManager.beginTransaction()
				.replace(R.id.content_frame, vf).commitAllowingStateLoss();

		// UI 변경
		uiChange();
		
		// The show_help_act flag is written before the help screen starts, so it appears on the
		// first launch only.
		showHelpActivity();
	}

	private void showHelpActivity() {
		boolean show = sp.getBoolean("show_help_act", false);

		if (!show) {
			ed.putBoolean("show_help_act", true);
			ed.commit();

			Intent intent = new Intent(this,HelpActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Reads "_data" from the first row. This throws if the query gives no cursor or no row, so the
	 * caller wraps it in try; a cursor it got is closed either way.
	 */
	public String getPathFromUri(Uri uri){
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		try {
			c.moveToNext();
			return c.getString(c.getColumnIndex("_data"));
		} finally {
			c.close();
		}
	}
	
	private void showHelpDialog() {
	
		// One-time help alert, marked as seen in show_help before it is shown; its tutorial button
		// opens a video page in another app and ignores failures.
		boolean show = sp.getBoolean("show_help", false);
		
		if(!show) {
			ed.putBoolean("show_help", true);
			ed.commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.help_title));
			builder.setMessage(getResources().getString(R.string.help_msg));
			builder.setNegativeButton(getResources().getString(R.string.help_close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setPositiveButton(getResources().getString(R.string.help_tutorial), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.youtube.com/watch?v=kjfR0jS49cc&feature=youtu.be")));
					}catch(Exception e){
					}
				}
			});
			builder.show();
		}
	}

	public void switchVideoAfterDownload(){
		SELECTMODE = VIDEO;
		// While Common.NOW_LOADING is true, the mode is changed but the view is not redrawn; the
		// new mode shows on the next uiChange.
		if (Common.NOW_LOADING == false){
			uiChange();
		}
	}
	
	public void clickEventVideo(View v){
		SELECTMODE = VIDEO;
		if (Common.NOW_LOADING == false){
			uiChange();
		}
	}
	
	public void clickEventMenu(View v){
		SELECTMODE = MENU;
		if (Common.NOW_LOADING == false){
			uiChange();
		}
	}

	public void clickEventDownload(View v) {
		SELECTMODE = DOWNLOAD;
		if (Common.NOW_LOADING == false) {
			uiChange();
		}
	}

	/**
	 * Sends the redraw request from a short-lived background thread; mHandler was created on the
	 * main thread with that thread's looper, so handleMessage runs there and may touch views and
	 * fragments.
	 */
	void uiChange() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				// Marks a tab change in progress; the click handlers skip uiChange while this flag
				// is true.
				Common.NOW_LOADING = true;

				if (SELECTMODE == VIDEO) {
					 // Video and menu switches show the interstitial only if one has finished
					 // loading, and closing it starts loading the next; the download branch shows
					 // none.
					 if (mInterstitialAd.isLoaded()) {
	                        mInterstitialAd.setAdListener(new AdListener() {

	                            @Override
	                            public void onAdClosed() {
	                                super.onAdClosed();
	                                loadInterstitialAd();
	                            }

	                        });
	                        mInterstitialAd.show();
	                    }
					ivSearchWeb.setVisibility(View.INVISIBLE);
					layoutVideo.setBackgroundResource(R.drawable.tab_press_red);
					layoutMenu.setBackgroundResource(R.drawable.tab_none);
					layoutDownload.setBackgroundResource(R.drawable.tab_none);
					txtVideo.setTextColor(Color.WHITE);
					// Unselected tab labels use a light grey.
					txtDownload.setTextColor(0xFFBFBFBF);
					txtMenu.setTextColor(0xFFBFBFBF);
					// commitAllowingStateLoss lets the swap go ahead even if the message arrives
					// after the activity has saved its state.
					mFragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, new VideoFragment())
							.commitAllowingStateLoss();
				} else if (SELECTMODE == MENU) {
					 if (mInterstitialAd.isLoaded()) {
	                        mInterstitialAd.setAdListener(new AdListener() {

	                            @Override
	                            public void onAdClosed() {
	                                super.onAdClosed();
	                                loadInterstitialAd();
	                            }

	                        });
	                        mInterstitialAd.show();
	                    }		
					ivSearchWeb.setVisibility(View.INVISIBLE);
					layoutVideo.setBackgroundResource(R.drawable.tab_none);
					layoutMenu.setBackgroundResource(R.drawable.tab_press_red);
					layoutDownload.setBackgroundResource(R.drawable.tab_none);
					txtVideo.setTextColor(0xFFBFBFBF);
					txtDownload.setTextColor(0xFFBFBFBF);
					txtMenu.setTextColor(Color.WHITE);
					mFragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, new MenuFragment())
							.commitAllowingStateLoss();
				} else {
					ivSearchWeb.setVisibility(View.INVISIBLE);
					layoutVideo.setBackgroundResource(R.drawable.tab_none);
					layoutMenu.setBackgroundResource(R.drawable.tab_none);
					layoutDownload.setBackgroundResource(R.drawable.tab_press_red);
					txtVideo.setTextColor(0xFFBFBFBF);
					txtDownload.setTextColor(Color.WHITE);
					txtMenu.setTextColor(0xFFBFBFBF);
					mFragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, new DownloadFragment())
							.commitAllowingStateLoss();
				}
			}catch(Exception e){
			}
		}
	};
}
