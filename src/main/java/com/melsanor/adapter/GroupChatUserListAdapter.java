package com.melsanor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylero.proxsocial.R;
import com.melsanor.model.GroupChatUserListInfo;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Lists group chat members, each with a photo, a name and a mute marker.
 */
public class GroupChatUserListAdapter extends BaseAdapter {
    
    private Context context;
    
    private ArrayList<GroupChatUserListInfo> serverList = null;
    private int nCount = 0;
    
    /**
     * The inflater is static, so each new adapter replaces it for every instance.
     */
    private static LayoutInflater inflater = null;
    private int selectItem = -1;
    int[] imageId;
    
    public GroupChatUserListAdapter(Context pContext, ArrayList<GroupChatUserListInfo> pServerList) {
    	
    	context = pContext;
    	serverList = pServerList;
    	// getCount returns this snapshot, so later changes to serverList do not change the row
    	// count.
    	nCount = serverList.size();
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setSelectItem(int selectItem) {
		
    	this.selectItem = selectItem;
    }
    
    @Override
    public int getCount() {
       
    	return nCount;
    }
 
    @Override
    public Object getItem(int position) {
   
    	return position;
    }
  
    @Override
    public long getItemId(int position) {
        
    	return position;
    }
 
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        View vi=convertView;
        if(convertView==null)
        	
            vi = inflater.inflate(R.layout.groupchat_user_list_item, null);
 
		TextView txtUserName = (TextView)vi.findViewById(R.id.txtUserName);
		CircularImageView imgUserPhoto = (CircularImageView)vi.findViewById(R.id.imgUserPhoto);
		
		TextView txtMute = (TextView)vi.findViewById(R.id.txtMute);
		
		GroupChatUserListInfo item = serverList.get(position);
		
		ParseUser obj = item.getParseUser();
		
		Bitmap bmp;
		
		ParseFile currentUserImgFile = obj.getParseFile("user_photo");
		
		// A missing file or a failed fetch both fall back to the default profile picture.
		if (currentUserImgFile != null) {
			try {
				bmp = BitmapFactory.decodeByteArray(currentUserImgFile.getData(), 0, currentUserImgFile.getData().length);
			} 
			catch (Exception e) {
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.userprofile);
			}
		}
		else {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.userprofile);
		}
		
		imgUserPhoto.setImageBitmap(bmp);
		
		txtUserName.setText(obj.getString("name"));
		
		// Visibility is set in both branches because a recycled row may still carry the previous
		// member's mute state.
		if (item.getMute() == true) {
			
			txtMute.setVisibility(View.VISIBLE);
		}
		else {
			
			txtMute.setVisibility(View.GONE);
		}
		
        return vi;
    }
}
