/*
 * Adapts a list of Parse post objects to grid cells, each with a thumbnail and a description.
 * Cells are recycled through a ViewHolder stored in the view's tag. Every image is forced to the
 * width passed in, with a height 1.2 times that width. Thumbnails come from the post's "thumb"
 * file and load through Universal Image Loader with a placeholder and caching.
 */
package com.cylero.proxsocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;

public class HistoryGridAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ParseObject> postList;
    /**
     * The default is replaced by the width passed to the constructor.
     */
    private int nWidth = 100;

    public HistoryGridAdapter(Context context, ArrayList<ParseObject> list, int width) {
        mContext = context;
        // Keeps the caller's list itself, so the adapter sees later changes made through that
        // reference.
        postList = list;
        nWidth = width;
    }

    @Override
    public int getCount() {
        return postList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item, so click handlers must index their own list by position, as
        // HistoryActivity does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View vi = convertView;

        // Only new cells are inflated. Recycled ones reuse the holder saved in their tag, which
        // avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = vi1.inflate(R.layout.grid_item, null);
            holder.textView = (TextView) vi.findViewById(R.id.grid_text);
            holder.imageView = (ImageView) vi.findViewById(R.id.grid_image);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.width = nWidth;
        // Keeps a 5:6 width-to-height ratio; a 360 px width gives a 432 px height.
        params.height = (int) ((double) params.width * 1.2);
        holder.imageView.setLayoutParams(params);

        ParseObject obj = postList.get(position);

        ParseFile thumbFile = obj.getParseFile("thumb");
        if (thumbFile != null) {
            // Loading, an empty URL and failure all show the same placeholder. Decoded images are
            // cached in memory and on disk.
            DisplayImageOptions thumbnailOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.defalult_desktop)
                    .showImageForEmptyUri(R.drawable.defalult_desktop)
                    .showImageOnFail(R.drawable.defalult_desktop)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            ImageLoader.getInstance().displayImage(thumbFile.getUrl(), holder.imageView, thumbnailOptions);
        } else {
            // A recycled cell drops the image, and any load, of the post it showed before.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }

        holder.textView.setText(obj.getString("description"));
        return vi;
    }
}
