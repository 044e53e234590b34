/*
 * Fills a grid with one cell per ParseUser, showing a round photo and the user's "name". Cells are
 * recycled through a ViewHolder kept in the view's tag. Each call to getView decodes the user's
 * "user_photo" file into a bitmap, falling back to a bundled default image. The photo is forced to
 * a square of the width given to the constructor.
 */
package com.cylero.proxsocial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;

public class UserGridAdapter  extends BaseAdapter {
	
	private Context mContext;
    private ArrayList<ParseUser> userList;
    /**
     * The default of 100 is always overwritten by the constructor argument.
     */
    private int nWidth = 100;
    
    /**
     * The list is kept by reference, so changes the caller makes show up in later getCount and
     * getView calls.
     */
    public UserGridAdapter(Context c, ArrayList<ParseUser> userData, int nLayoutWidth) {
      mContext = c;
      userList = userData;
      nWidth = nLayoutWidth;
    }
    
    public static class ViewHolder {
        public CircularImageView userImgView;
        public TextView usernameTextView;
      
    }
	
	@Override
	public int getCount() {
		return userList.size();
	}

	/**
	 * Returns null and 0 for every position, so callers have to index the user list themselves.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
	      ViewHolder holder;
	      // A new cell is inflated and its holder attached only when no recycled view is passed
	      // in. Otherwise the holder is read back from the tag.
	      if(convertView==null) {
	      	holder = new ViewHolder();
	          
	        LayoutInflater vi2 = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        vi=vi2.inflate(R.layout.user_grid_item, null);
	        
	        holder.userImgView = (CircularImageView) vi.findViewById(R.id.imgUserPhoto);
	        holder.usernameTextView = (TextView) vi.findViewById(R.id.txtUserName);
	        
	        vi.setTag(holder);
	      } else {
	        holder = (ViewHolder) vi.getTag();
	      }

	      ParseUser obj = userList.get(position);
	       
	     
	      // Decoding happens on every getView call, including for recycled cells. A missing file
	      // or any exception during getData or decoding falls back to the default profile
	      // drawable.
	      ParseFile currentUserImgFile = obj.getParseFile("user_photo");
	      Bitmap bmp;
	      if (currentUserImgFile != null)
	      {
	    	  try {
	    		  bmp = BitmapFactory.decodeByteArray(
	    				  currentUserImgFile.getData(), 0, currentUserImgFile.getData().length);
	    		  				
			} catch (Exception e) {
				bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.userprofile);
			}
					      
	      }
	      else
	    	  bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.userprofile);
	      
	      holder.userImgView.setImageBitmap(bmp);
	      
	      holder.usernameTextView.setText(obj.getString("name"));
	        

	      // Width and height are both set to nWidth so the circular image stays square. For
	      // example, a width of 355 gives a 355 by 355 image.
	      ViewGroup.LayoutParams lp = holder.userImgView.getLayoutParams();
	      lp.width = nWidth;
	      lp.height = nWidth;
	      holder.userImgView.setLayoutParams(lp);
	          
	      return vi;
	}
}
