/*
 * Supplies a grid with one cell per AppInfo in the caller's list. getView reuses the recycled cell
 * or inflates app_grid_item, writes the app's name into grid_text, and forces grid_image to a
 * square nWidth by nWidth before setting the icon drawable.
 */
package com.cylero.proxsocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid adapter for the installed apps: each cell shows an app's icon, nWidth wide, and its name.
 */
public class AppGridAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<AppInfo> appList;

	/**
	 * Side of the square icon, in the pixels that layout params use; the constructor always
	 * overwrites this default of 100.
	 */
	private int nWidth = 100;

	public AppGridAdapter(Context c, ArrayList<AppInfo> list, int nWidth) {
		mContext = c;
		// The reference is stored, not copied, so the grid reflects later changes to the caller's
		// list once the grid is told the data changed.
		appList = list;

		this.nWidth = nWidth;
	}

	public int getCount() {
		return appList.size();
	}

	public Object getItem(int position) {
		return appList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// inflate a grid item showing the app icon and name
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView;
		if (view == null) {
			itemView = inflater.inflate(R.layout.app_grid_item, null);
		} else {
			itemView = view;
		}

		TextView textViewName = (TextView) itemView.findViewById(R.id.grid_text);
		ImageView imageViewIcon = (ImageView) itemView.findViewById(R.id.grid_image);

		AppInfo item = appList.get(position);

		textViewName.setText(item.appname);
		// The params are changed in place on recycled cells too, so every icon gets the same size;
		// with nWidth 100 each icon is 100 by 100.
		imageViewIcon.getLayoutParams().width = nWidth;
		imageViewIcon.getLayoutParams().height = nWidth;
		imageViewIcon.setImageDrawable(item.icon);

		return itemView;
	}
}
