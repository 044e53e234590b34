/*
 * Adapts a list of "appshare" objects to grid cells, each showing the "appname" text and the
 * "icon" file loaded by URL through Universal Image Loader. It keeps the list it was given,
 * without copying it. getItem and getItemId return nothing useful, so callers look up entries in
 * their own list by position, as ProfileAppActivity does.
 */
package com.cylero.proxsocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;

public class ProfileAppGridAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ParseObject>	postList;
    
    private	int					nWidth = 100;
    
    DisplayImageOptions thumbnailOptions;
    public ProfileAppGridAdapter(Context c, ArrayList<ParseObject> list, int nWidth) {
        mContext 	= c;
        // The caller's list is kept by reference, so getCount and getView see the caller's later
        // changes to it.
        postList	= list;
        
        this.nWidth	= nWidth;
        thumbnailOptions = new DisplayImageOptions.Builder()
        					.showImageOnLoading(R.drawable.defalult_desktop)
        					.showImageForEmptyUri(R.drawable.defalult_desktop)
        					.showImageOnFail(R.drawable.defalult_desktop)
        					.cacheInMemory(true)
            				.cacheOnDisk(true)
            				.considerExifParams(true)
            				.build();
    }

    public int getCount() {
        return postList.size();
    }

    public Object getItem(int position) {
        // Always null. Entries must be read from the caller's list at the same position.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // inflate a grid item showing the app name and icon
    public View getView(int position, View view, ViewGroup parent) {
    	LayoutInflater	inflater			= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	View							itemView;
    	// A recycled cell is reused as it is. Otherwise a fresh cell is inflated from the tablet
    	// or phone layout.
    	if (view == null) {
    		
    		view							= new View(mContext);
    		if (DataManager.isTablet) {
    			itemView						= inflater.inflate(R.layout.app_grid_item_tablet, null);
    		} else
    			itemView						= inflater.inflate(R.layout.app_grid_item, null);
    	} else {
    		itemView = view;
    	}

    	TextView				textViewUserName	= (TextView) itemView.findViewById(R.id.grid_text);
    	ImageView		       imageViewUser		= (ImageView) itemView.findViewById(R.id.grid_image);

    	ParseObject	messageObject		= postList.get(position);
    	
		textViewUserName.setText(messageObject.getString("appname")); 
		
		ParseFile thumbFile = messageObject.getParseFile("icon");
		// A null URI makes the loader show the empty-URI drawable, so a recycled cell does not
		// keep the previous app's icon.
		if (thumbFile != null) {
			
			ImageLoader.getInstance().displayImage(thumbFile.getUrl(), imageViewUser , thumbnailOptions);
		}
		else
			ImageLoader.getInstance().displayImage(null, imageViewUser , thumbnailOptions);

    	return itemView;
    }
    
}
