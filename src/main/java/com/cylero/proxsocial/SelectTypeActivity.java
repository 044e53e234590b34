/*
 * A menu for choosing the kind of post to create. Each capture button records
 * DataManager.nPostType and opens its screen, while the exit button and the back key return the
 * tab host to tab 0.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.melsanor.model.DataManager;

public class SelectTypeActivity extends Activity implements OnClickListener
{
	Button btnTakePhoto ;
	Button btnRecordVideo;
	Button btnSliderShow;
	Button btnExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_type);
		
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.btnRecordVideo:
				// nPostType is 0 for both video and slideshow, and 1 only for photo.
				DataManager.nPostType = 0;
				Intent recordIntent = new Intent(SelectTypeActivity.this, RecordVideoActivity.class);
				startActivity(recordIntent);
				break;
	
			case R.id.btnTakePhoto:
				DataManager.nPostType = 1;
				Intent photoIntent = new Intent(SelectTypeActivity.this, RecordPhotoActivity.class);
				startActivity(photoIntent);
				break;
			
			case R.id.btnSliderShow:
				DataManager.nPostType = 0;
				Intent mainScreenIntent = new Intent(SelectTypeActivity.this, RecordActivity.class);
				startActivity(mainScreenIntent);
				break;
	
			case R.id.btnExit:
				DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	  // Back is consumed and switches to tab 0 instead of finishing this activity.
	  if (keyCode == KeyEvent.KEYCODE_BACK) 
	  {
		  DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
	      return true;
  	  }
	  return super.onKeyDown(keyCode, event);
	}
}
