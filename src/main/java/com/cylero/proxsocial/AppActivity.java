/*
 * Lists the device's installed non-system apps in one grid and the apps shared to the Parse
 * "appshare" class in a second grid; two buttons switch between the grids. Tapping an installed
 * app opens a dialog to launch it or share it. Sharing renders the app's icon to PNG and saves an
 * appshare row, unless the user has already shared an app with that name. The shared grid shows
 * the current user's shares or DataManager.selectedUser's, depending on
 * DataManager.bCurrentUserProfile, and only the own-profile case can delete by long press. All
 * background operations share mProgressHUD, and their callbacks dismiss it when they finish.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

 public class AppActivity extends Activity implements View.OnClickListener{
	GridView appGrid;
	GridView appGrid1;
	Button btnAllApp;
	Button btnSharedApp;
	/**
	 * Installed-app entries; grid positions index straight into this list.
	 */
	ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
	/**
	 * Shared-app rows from Parse. A fresh ProfileAppGridAdapter is built over them after each load
	 * or delete.
	 */
	ArrayList<ParseObject> appList1;
	ProgressHUD mProgressHUD;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_appicon);
		 btnAllApp = (Button)findViewById(R.id.btnAllApp);
		 btnAllApp.setOnClickListener(this);
		 btnSharedApp = (Button)findViewById(R.id.btnSharedApp);
		 btnSharedApp.setOnClickListener(this);
		 appGrid = (GridView) findViewById(R.id.app_grid);
		 appList = getInstalledApps(false);
		 // Column width is a third of the screen width; the adapter gets 5 px less than that.
		 int nWidth = getWindowManager().getDefaultDisplay().getWidth()/3;
		 AppGridAdapter adapter = new AppGridAdapter(this,appList,nWidth-5);
		 appGrid.setAdapter(adapter);
		 appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> parent, View view,
					 int position, long id) {
			    final AppInfo item = appList.get(position);
				ShareDialog(item);
			 }
		 });
		 appList1 = new ArrayList<ParseObject>();
		 appGrid1 = (GridView)findViewById(R.id.app_grid1);
		 loadSharedApp();
	 }
 
	public void loadSharedApp(){
		// This runs again on every tap of the shared-app button, so the long-press listener is set
		// again and the list is queried again each time.
		if (DataManager.bCurrentUserProfile) {
			// Long press on an own shared app deletes it
			appGrid1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					final ParseObject obj = appList1.get(position);
					// The tapped index is captured so the callback can remove that row once the
					// delete succeeds.
					int pos = position;
					if (obj!=null) {
						mProgressHUD = ProgressHUD.show(AppActivity.this, "Deleting ...", true, false, null);
						obj.deleteInBackground(new DeleteCallback() {
							@Override
							public void done(ParseException e) {
								mProgressHUD.dismiss();
								if (e == null) {
									appList1.remove(pos);
									ProfileAppGridAdapter adapter = new ProfileAppGridAdapter(AppActivity.this,appList1,50);
									appGrid1.setAdapter(adapter);
								} else {
									needShowAlert(e.getMessage());
								}
							}
						});
						}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}
		LoadingAppShare();
	}
	
	public void LoadingAppShare(){
		// The inner user query matches one objectId, so the result holds one user's shares, newest
		// first, up to 1000.
		ArrayList<String> contactsArray = new ArrayList<>();
		if (DataManager.bCurrentUserProfile == true)
			contactsArray.add(DataManager.currentuser.getObjectId());
		else
			contactsArray.add(DataManager.selectedUser.getObjectId());
		ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
		innerQuery.whereContainedIn("objectId", contactsArray);
		ParseQuery query1 = ParseQuery.getQuery("appshare");
		query1.whereMatchesQuery("user", innerQuery);
		query1.include("user");
		query1.setLimit(1000);
		query1.orderByDescending("updatedAt");
		mProgressHUD = ProgressHUD.show(this, "", true, false, null);
		query1.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> shareList, ParseException e) {
				mProgressHUD.dismiss();
				// On error the grid is left showing its previous rows.
				if (e == null){
				   appList1.clear();
				   appList1.addAll(shareList);
				   ProfileAppGridAdapter adapter = new ProfileAppGridAdapter(AppActivity.this,appList1,50);
				   appGrid1.setAdapter(adapter);
		        }
			}
		});
	}
	
	private void ShareDialog(final AppInfo item) {
		final ShareDialog dlg = new ShareDialog(this,"");
		dlg.setCanceledOnTouchOutside(false);
		Button btnShare = (Button)dlg.findViewById(R.id.btnShare);
		Button btnRun = (Button)dlg.findViewById(R.id.btnRun);
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				mProgressHUD = ProgressHUD.show(AppActivity.this, "Sharing...", true, false, null);
				final ParseObject obj = new ParseObject("appshare");
				obj.put("user", DataManager.currentuser);
				// posttime comes from DataManager.serverTime, not the device clock.
				obj.put("posttime", DataManager.serverTime);
				obj.put("appname", item.appname);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				ImageView imgIcon = new ImageView(AppActivity.this);
				imgIcon.setImageDrawable(item.icon);
				// Any icon is drawn into a bitmap of its own size, 48 px a side where it reports none.
				Drawable drawable = imgIcon.getDrawable();
				int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
				int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, w, h);
				drawable.draw(new Canvas(bitmap));
				// PNG ignores the quality value; the PNG bytes are stored as the row's "icon"
				// file.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100 , stream);
			    byte[] byteArray = stream.toByteArray();
				ParseFile thumbnailFile = new ParseFile("thumb.jpg",byteArray);
				obj.put("icon", thumbnailFile);
				// The progress indicator shown above stays up until the duplicate check or the
				// save finishes.
				LoadingAppShare(obj);
			}
		});
		btnRun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Packages without a launcher entry give a null intent; then the dialog just
				// closes.
				Intent LaunchApp = getPackageManager().getLaunchIntentForPackage(item.pname);
				if (LaunchApp!=null){
					startActivity( LaunchApp );
				}
				dlg.dismiss();
			}
		});
		dlg.show();
	}
 
	// Saves the share unless the current user has already shared an app with the same name
	public void LoadingAppShare(final ParseObject obj){
		ArrayList<String> contactsArray = new ArrayList<>();
		contactsArray.add(DataManager.currentuser.getObjectId());
		ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
		innerQuery.whereContainedIn("objectId", contactsArray);
		ParseQuery query1 = ParseQuery.getQuery("appshare");
		query1.whereMatchesQuery("user", innerQuery);
		query1.include("user");
		query1.setLimit(1000);
		query1.orderByDescending("updatedAt");
		query1.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> shareList, ParseException e) {
				if (e == null){
					for(int ii=0;ii<shareList.size();ii++){
						// Names are compared exactly, so two packages with the same label count as
						// the same app.
						if (shareList.get(ii).getString("appname").equals(obj.getString("appname"))){
							Toast.makeText(AppActivity.this,"You have already share this app",Toast.LENGTH_LONG).show();
							mProgressHUD.dismiss();
							return ;
						}
					}					
				}else{
					// A failed lookup stops the share without saving.
					mProgressHUD.dismiss();
					needShowAlert(e.getLocalizedMessage());
					return;
				}
				// Reached only when the lookup succeeded and no shared name matched.
				obj.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						mProgressHUD.dismiss();
						if (e != null)
							needShowAlert(e.getLocalizedMessage());
					}
				});
		   }
		});
	 }
 
	private ArrayList<AppInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<AppInfo> res = new ArrayList<AppInfo>();        
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			// With getSysPackages false, packages without a versionName are skipped.
			// System-flagged packages are skipped whatever the argument.
			if ((!getSysPackages) && (p.versionName == null)) {
				continue ;
			}
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ) {
				continue;
			}
			AppInfo newInfo = new AppInfo();
			newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
			res.add(newInfo);
		}
		return res; 
	}
	
	public void needShowAlert(String text)
    {
        if (text != null)
        {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pro X");
			builder.setMessage(text);
			builder.setPositiveButton("Ok", null);
			builder.show().setCanceledOnTouchOutside(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		v.getId();
		// The buttons are told apart by reference to the fields set in onCreate.
		if (v==btnAllApp) {
			appGrid.setVisibility(View.VISIBLE);
			// INVISIBLE hides the grid but keeps its layout space.
			appGrid1.setVisibility(View.INVISIBLE);
		}
		if (v==btnSharedApp) {
			appGrid.setVisibility(View.INVISIBLE);
			appGrid1.setVisibility(View.VISIBLE);
			loadSharedApp();
		}
	}

	public void onClickBack(View v) {
		finish();
	}

}
