/*
 * Binds a list of MyListItem files to rows that each show a square thumbnail, the file name and a
 * play button. The thumbnail size and sample value come from the default SharedPreferences when
 * the adapter is built, and every thumbnail is requested from ImageLoader with them and the type
 * passed in. The play button opens the row's file in a video app, with a toast if no app can
 * handle it.
 */
package dwnld.vid.apps.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dwnld.vid.apps.R;
import dwnld.vid.apps.data.MyListItem;
import dwnld.vid.apps.image.ImageLoader;

import java.io.File;
import java.util.LinkedList;

public class VideoAdapter extends BaseAdapter {
    Context mContext;
    LinkedList<MyListItem> itemlists;
    private LayoutInflater mInflater;
    ImageLoader imageLoader;
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    /**
     * Sample value passed to ImageLoader, read from the "bmp" preference, default 4.
     */
    int bmpsample = 4;

    /**
     * Passed through to ImageLoader unchanged for every row.
     */
    int TYPE = 0;

    public VideoAdapter(Context context, LinkedList<MyListItem> itemlists,
                        int type) {
        mContext = context;
        this.itemlists = itemlists;
        mInflater = LayoutInflater.from(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        ed = sp.edit();
        TYPE = type;
        // Half the stored "width" preference; with the default 720, thumbnails are 360 by 360
        // pixels.
        imagesize = sp.getInt("width", 720) / 2;
        imageLoader = new ImageLoader(context);
        bmpsample = sp.getInt("bmp", 4);
    }

    public int getCount() {
        return itemlists.size();
    }

    public MyListItem getItem(int position) {
        return itemlists.get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    int imagesize;

    public View getView(final int position, View itemView, ViewGroup parent) {
        Holder holder;
        if (itemView == null) {
            holder = new Holder();
            itemView = mInflater.inflate(R.layout.list_file_video, null);
            holder.play = (ImageView) itemView.findViewById(R.id.item_play);
            holder.view = (ImageView) itemView.findViewById(R.id.item_img);
            holder.text = (TextView) itemView.findViewById(R.id.item_name);
            // The square size is set only when a row is first inflated; recycled rows keep it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imagesize, imagesize);
            holder.view.setLayoutParams(params);
            holder.view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemView.setTag(holder);
        } else {
            holder = (Holder) itemView.getTag();
        }

        // The listener is set again on every bind so a recycled row opens the item at its current
        // position.
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile(itemlists.get(position).getPath());
            }
        });

        holder.text.setText(itemlists.get(position).getName());
        // The thumbnail request goes through ImageLoader with the row's path and the size, sample
        // and type fixed at construction.
        imageLoader.displayImage(holder.view,
                itemlists.get(position).getPath(), imagesize,
                bmpsample, TYPE);
        return itemView;
    }

    private void openFile(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        // NEW_TASK is needed because mContext may not be an Activity, and starting an activity
        // from a non-Activity context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "Failed...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Caches a row's thumbnail, play button and name views, stored as the row's tag.
     */
    public class Holder {

        ImageView view;
        ImageView play;
        TextView text;

    }
}
