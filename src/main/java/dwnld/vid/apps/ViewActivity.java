/*
 * Shows the videos in the shared Common.videoList as swipeable thumbnail pages, starting at the
 * "position" extra of the launching intent, and lets the user play, share, rename or delete the
 * video on screen. mPosition is the state all of this shares: init sets it from the intent, the
 * pager's page listener updates it, and every button and tap reads it. Delete removes the file on
 * a worker thread, then posts message 0 to handler, which asks for a media rescan, returns "dir"
 * and "saved" to the caller and closes. A banner and an interstitial ad are requested in onCreate,
 * and back shows the interstitial only when the "fun" extra is 1.
 */
package dwnld.vid.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import dwnld.vid.apps.common.Common;
import dwnld.vid.apps.data.MyListItem;

import java.io.File;
import java.util.LinkedList;

public class ViewActivity extends Activity {


    /**
     * Pager with one page per entry of videoList, filled by AlbumPagerAdapter.
     */
    ViewPager mPager;
    /**
     * Index into videoList of the page being shown; play, share, rename and delete all act on this
     * entry.
     */
    int mPosition;
    /**
     * Value of the launching intent's "fun" extra; onBackPressed shows the interstitial first only
     * when it equals 1.
     */
    int fun;
    TextView tvTitle;
    AlbumPagerAdapter albumPagerAdapter;
    LinkedList<MyListItem> videoList;
    private AdView mAdView;
    /**
     * Video folder from Common.getVideoDir, handed back to the caller under "dir".
     */
    String saveDir;
    /**
     * Handed back to the caller as the "saved" extra; it starts false.
     */
    boolean SAVED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_view);


        // Requested at startup so the ad has time to load before a back press may want to show it.
        loadInterstitialAd();
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is switched to VISIBLE only after an ad has actually loaded.
        mAdView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);

        // Without extras there is no position to show, so the user goes back to MainActivity; the
        // return skips init, which reads those extras.
        if (getIntent().getExtras() == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;

        }
        init();
    }

    @Override
    public void onPause() {
        // The banner is paused, resumed and destroyed along with the activity, so it does not keep
        // working while the screen is hidden or gone.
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
     * Closes with the exit animation but sets no result, unlike the back-key path in onKeyDown.
     */
    public void clickEventBack(View view) {
        finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Builds a rename dialog whose hint is the current file name; any exception while building it
     * is swallowed, so the dialog simply does not appear.
     */
    public void clickEventEdit(View view) {

        try {
            final Dialog dlg = new Dialog(ViewActivity.this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the inflated dialog_edit layout visible.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            RelativeLayout dia = (RelativeLayout) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_edit, null);
            final EditText edt = (EditText) dia.findViewById(R.id.edt_rename);
            edt.setHint(videoList.get(mPosition).getName());
            RelativeLayout cancel = (RelativeLayout) dia
                    .findViewById(R.id.layout_cancel);
            RelativeLayout ok = (RelativeLayout) dia
                    .findViewById(R.id.layout_edit);
            dlg.setContentView(dia);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Empty input is ignored. getPath() is the file itself, so the new name is
                    // resolved in its parent folder and the file stays in the same directory.
                    if (!edt.getText().toString().equals("")
                            && Environment.getExternalStorageDirectory()
                            .exists()) {
                        File from = new File(videoList.get(mPosition)
                                .getPath());
                        File to = new File(from.getParentFile(), edt.getText().toString());
                        // The list item and title follow the file, so play, share and delete use
                        // its new path.
                        if (from.exists() && from.renameTo(to)) {
                            videoList.set(mPosition, new MyListItem(to.getName(), to.getPath()));
                            tvTitle.setText(to.getName());
                        }
                    }
                    dlg.dismiss();
                }

            });
            dlg.show();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for confirmation; on "yes" the file is deleted on a new thread, and handler then closes
     * the activity whether or not delete returned true.
     */
    public void clickEventDelete(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.ru_del));
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {

                            public void run() {

                                File file = new File(videoList.get(
                                        mPosition).getPath());
                                file.delete();
                                // Broadcasting, setResult and finish are done on the main thread,
                                // so the worker thread only posts message 0.
                                handler.sendEmptyMessage(0);
                            }
                        }).start();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.show();
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; only what == 0 does anything.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {
                    // The rescan of the deleted path lets the media store drop its entry; a
                    // failure here is ignored so the result is still returned.
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                            + videoList.get(mPosition).getPath())));
                } catch (Exception e) {
                }
                // The caller receives RESULT_OK with the save folder and the SAVED flag.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("dir", saveDir);
                returnIntent.putExtra("saved", SAVED);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }

        }
    };

    /**
     * Plays the entry at mPosition, which follows the selected page.
     */
    public void clickEventPlay(View view) {
        openFile(videoList.get(mPosition).getPath());
    }

    public void clickEventShare(View view) {
        // The MIME type is always looked up for "mp4", whatever the shared file's own extension
        // is.
        String extension = "mp4";
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension);
        File fileToShare = new File(videoList.get(
                mPosition).getPath());
        Uri uri = Uri.fromFile(fileToShare);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(share);
    }

    InterstitialAd mInterstitialAd;

    /**
     * Each call builds a new InterstitialAd and starts loading it; onBackPressed calls it again
     * when a shown ad is closed.
     */
    private void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_full));

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * super.onBackPressed runs first, and Activity's default version already finishes the
     * activity; the branch then shows a loaded interstitial when fun is 1, finishing on close, or
     * finishes with the exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (fun == 1) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd
                        .setAdListener(new AdListener() {
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInterstitialAd();
                                finish();

                            }
                        });
                mInterstitialAd.show();
            } else {
                finish();
            }
        } else {
            finish();
            overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        }

    }

    /**
     * Needs setContentView to have run, since it looks up views; getInt returns 0 for a missing
     * extra, so a missing "position" opens the first video.
     */
    void init() {
        mPosition = getIntent().getExtras().getInt("position");
        fun = getIntent().getExtras().getInt("fun");
        tvTitle = (TextView) findViewById(R.id.title);
        // Same list object as Common.videoList, so a rename's set() also changes the shared list.
        videoList = Common.videoList;
        // The try also covers a null list or an out-of-range position, showing "Video" as the
        // title instead.
        try {
            tvTitle.setText(videoList.get(mPosition).getName());
        } catch (Exception e) {
            tvTitle.setText("Video");
        }
        saveDir = Common.getVideoDir(this);
        mPager = (ViewPager) findViewById(R.id.pager);
        // With no list there is nothing to page through, so the user is sent back to MainActivity.
        if (videoList == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        albumPagerAdapter = new AlbumPagerAdapter(ViewActivity.this, videoList);
        mPager.setAdapter(albumPagerAdapter);
        // Only onPageSelected matters: it keeps mPosition on the page that is on screen.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // Called after setAdapter so the pager opens on the chosen video; position 3 shows the
        // fourth entry.
        mPager.setCurrentItem(mPosition);
    }

    /**
     * For the back key the result is set before finish so the caller receives "dir" and "saved";
     * the event is still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("dir", saveDir);
            returnIntent.putExtra("saved", SAVED);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void openFile(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
        Log.println(Log.ASSERT, "ViewActivity", "" + new File(path));
        startActivity(intent);
    }

    /**
     * Pager adapter that builds one page per video: a micro-size thumbnail with a play icon.
     */
    private class AlbumPagerAdapter extends PagerAdapter {

        @SuppressWarnings("unused")
        private Context mContext;

        public AlbumPagerAdapter(Context c,
                                 LinkedList<MyListItem> list) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // This counts the activity's videoList field. The constructor's list argument is not
            // kept.
            return videoList.size();
        }

        /**
         * Builds the page for position and adds it to the pager at child index 0; the returned
         * layout is also the key that isViewFromObject compares.
         */
        @Override
        public Object instantiateItem(View pager, final int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(
                    R.layout.view, null);
            final ImageView iv = (ImageView) layout
                    .findViewById(R.id.iv_video);
            ImageView play = (ImageView) layout.findViewById(R.id.play);
            // With no list, the user goes back to MainActivity and the page is returned without
            // being added.
            if (videoList == null) {
                startActivity(new Intent(getBaseContext(), MainActivity.class));
                finish();
            } else {
                // The title and the tap target use mPosition, not position, because the pager also
                // builds neighbouring pages that are not on screen.
                tvTitle.setText(videoList.get(mPosition).getName());
                play.setVisibility(View.VISIBLE);
                // ThumbnailUtils decodes a frame on the calling thread and returns null if it
                // cannot, which leaves the image empty.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
                        videoList.get(position).getPath(),
                        MediaStore.Video.Thumbnails.MICRO_KIND);
                iv.setImageBitmap(thumb);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openFile(videoList.get(mPosition).getPath());
                    }
                });
                ((ViewPager) pager).addView(layout, 0);

            }
            return layout;
        }

        /**
         * Removes the view that instantiateItem added for this page.
         */
        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        /**
         * Each page's view is its own key, so identity is the test.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        /**
         * No pager state is saved, and restoreState ignores what it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

    }
}
