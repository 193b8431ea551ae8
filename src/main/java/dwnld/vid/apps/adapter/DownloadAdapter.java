/*
 * Binds the static DownManager.linkedList to list rows that show each download's name, size,
 * progress bar and status text. getCount, getItem and getView all read that static list rather
 * than anything passed to the constructor, so the owner calls refresh after the list changes to
 * redraw. getView reuses recycled rows through ViewHolder and picks the bar and text from the
 * item's status code, while sizeConverter turns the byte count into KB, MB or GB.
 */
package dwnld.vid.apps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dwnld.vid.apps.R;
import dwnld.vid.apps.download.DownItem;
import dwnld.vid.apps.download.DownManager;

import java.util.LinkedList;

public class DownloadAdapter extends BaseAdapter {

    Context mContext;
    private LayoutInflater mInflater;
    private DownManager mDownManager;

    /**
     * The list argument is not stored; rows always come from DownManager.linkedList.
     */
    public DownloadAdapter(Context c, LinkedList<DownItem> linkedList) {
        mContext = c;
        mInflater = LayoutInflater.from(c);
    }

    /**
     * Redraws every visible row from the current contents of the static list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public int getCount() {
        return DownManager.linkedList.size();
    }

    public Object getItem(int position) {
        return DownManager.linkedList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView iv;
        ImageView ivRight;
        TextView name;
        TextView size;
        TextView percent;
        ProgressBar prg;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Allocate holder
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_download, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.iv);
            holder.ivRight = (ImageView) convertView.findViewById(R.id.iv_right);
            holder.name = (TextView) convertView.findViewById(R.id.txt_name);
            holder.size = (TextView) convertView.findViewById(R.id.txt_size);
            holder.percent = (TextView) convertView.findViewById(R.id.txt_percent);
            holder.prg = (ProgressBar) convertView.findViewById(R.id.prg);

            // The tag carries the holder to later calls that receive this view as convertView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DownItem mItem;
        // If position is no longer in the list, get throws and a placeholder named "Now
        // downloading.." with status 3 is drawn instead.
        try {
            mItem = DownManager.linkedList.get(position);
        } catch (Exception e) {
            mItem = new DownItem();
            mItem.setName("Now downloading..");
            mItem.setStatus(3);
        }

        holder.name.setText(mItem.getName());
        // Status 0 shows READY with an empty bar; 1 shows "n/100", or COMPLETE at 100; 2 shows
        // COMPLETE and 3 shows DOWNLOADING, both with a full bar; any other code leaves the
        // recycled row's old size, bar and text.
        switch (mItem.getStatus()) {

            case 0:
                holder.prg.setProgress(0);
                holder.size.setText(sizeConverter(String.valueOf(mItem.getSize())));
                holder.percent.setText("READY");
                break;
            case 1:
                holder.prg.setProgress(mItem.getProgress());
                holder.size.setText(sizeConverter(String.valueOf(mItem.getSize())));
                if (mItem.getProgress() != 100)
                    holder.percent.setText(mItem.getProgress() + "/100");
                else
                    holder.percent.setText("COMPLETE");
                break;
            case 2:
                holder.size.setText(sizeConverter(String.valueOf(mItem.getSize())));
                holder.prg.setProgress(100);
                holder.percent.setText("COMPLETE");
                break;
            case 3:
                holder.size.setText(sizeConverter(String.valueOf(mItem.getSize())));
                holder.prg.setProgress(100);
                holder.percent.setText("DOWNLOADING");
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * Parses the byte count as a float, so non-numeric input throws NumberFormatException; 524288
     * gives "512KB" and 1572864 gives "1.50MB", with the decimal separator taken from the default
     * locale.
     */
    public String sizeConverter(String bytes) {
        float size = Float.parseFloat(bytes);
        if (size < 1024 * 1024) {
            return String.format("%.0fKB", size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2fMB", size / 1024 / 1024);
        } else {
            return String.format("%.2fGB", size / 1024 / 1024 / 1024);
        }
    }

}
