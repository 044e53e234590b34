/*
 * Edits the signed-in user's profile and privacy settings, all held on the shared
 * DataManager.currentuser object. onCreate reads each setting from that object into pairs or
 * triples of radio buttons, then registers the activity as their check listener. onCheckedChanged
 * maps a newly checked button back to a field value and saves the whole user in the background.
 * The onClick handlers, bound by name from the layout, open dialogs for name, about text, email,
 * phone, birthday and password; each puts the value on the user, saves it, and reports the result
 * through needShowAlert while a ProgressHUD is shown. Email and password are also mirrored into
 * the "user" SharedPreferences, which logout blanks.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.SaveCallback;

/**
 * One listener instance serves every radio button, and onCheckedChanged tells them apart by
 * reference comparison against the fields below, so each field must hold the exact view that was
 * registered.
 */
public class SettingsActivity extends Activity implements android.widget.CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Each group mirrors one user field: boolean settings use an on/off pair, and int settings use
	 * a triple whose follower, public and nobody buttons stand for the stored values 1, 2 and 3.
	 */
	RadioButton accountOnRadioButton;
	RadioButton accountOffRadioButton;
		
	RadioButton followerRadioButton;
	RadioButton publicRadioButton;
	RadioButton nobodyRadioButton;
	
	RadioButton commentFollowerButton;
	RadioButton commentPublicButton;
	RadioButton commentNobodyButton;
	
	RadioButton likeFollowerButton;
	RadioButton likePublicButton;
	RadioButton likeNobodyButton;
	
	RadioButton likeVoiceOnButton;
	RadioButton likeVoiceOffButton;

	RadioButton historyFollowerButton;
	RadioButton historyPublicButton;
	RadioButton historyNobodyButton;
	
	RadioButton maleButton;	
	RadioButton femaleButton;
	
	/**
	 * Only one HUD is tracked: every save reassigns this field, and each save callback dismisses
	 * whatever the field holds when that callback runs.
	 */
	ProgressHUD mProgressHUD;
	
	// Called when the activity is first created. 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	     // Window features must be requested before setContentView or the framework throws, so
	     // this call comes first.
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_setting);
	     
	     //Account Private
	     accountOnRadioButton = (RadioButton) findViewById(R.id.AccountOnRadio);
	     accountOnRadioButton.setOnCheckedChangeListener(this);
	     accountOffRadioButton = (RadioButton) findViewById(R.id.AccountOffRadio);
	     accountOffRadioButton.setOnCheckedChangeListener(this);

	     // The listener is already attached to both buttons, so any state change these setChecked
	     // calls make is also delivered to onCheckedChanged.
	     boolean account_privacy = DataManager.currentuser.getBoolean("account_privacy");
	     accountOnRadioButton.setChecked(account_privacy);
	     accountOffRadioButton.setChecked(!account_privacy);
	     
	     //Post Privacy
	     followerRadioButton = (RadioButton) findViewById(R.id.FollowerRadio);
	     publicRadioButton = (RadioButton) findViewById(R.id.PublicRadio);
	     nobodyRadioButton = (RadioButton) findViewById(R.id.NobodyRadio);
	     
	     // Stored codes are 1 follower, 2 public and 3 nobody; for example 2 checks only
	     // publicRadioButton. Any other value falls to default and leaves the buttons as the
	     // layout defines them.
	     int postPrivacy = DataManager.currentuser.getInt("post_privacy");
	     switch (postPrivacy) {
		case 1:
			followerRadioButton.setChecked(true);
			publicRadioButton.setChecked(false);
			nobodyRadioButton.setChecked(false);
			break;
		case 2:
			followerRadioButton.setChecked(false);
			publicRadioButton.setChecked(true);
			nobodyRadioButton.setChecked(false);
			break;
		case 3:
			followerRadioButton.setChecked(false);
			publicRadioButton.setChecked(false);
			nobodyRadioButton.setChecked(true);
			break;

		default:
			break;
		}
	     
	     // Listeners are attached only after the stored value is applied, so loading the screen
	     // does not write or save this setting.
	     followerRadioButton.setOnCheckedChangeListener(this);
	     publicRadioButton.setOnCheckedChangeListener(this);
	     nobodyRadioButton.setOnCheckedChangeListener(this);
	     
	     //Comment
	     commentFollowerButton = (RadioButton) findViewById(R.id.CommentFollowerRadio);
	     commentPublicButton = (RadioButton) findViewById(R.id.CommentPublicRadio);
	     commentNobodyButton = (RadioButton) findViewById(R.id.CommentNobodyRadio);

	     int commentPrivacy = DataManager.currentuser.getInt("comment_privacy");
	     switch (commentPrivacy) {
		case 1:
			commentFollowerButton.setChecked(true);
			commentPublicButton.setChecked(false);
			commentNobodyButton.setChecked(false);
			break;
		case 2:
			commentFollowerButton.setChecked(false);
			commentPublicButton.setChecked(true);
			commentNobodyButton.setChecked(false);
			break;
		case 3:
			commentFollowerButton.setChecked(false);
			commentPublicButton.setChecked(false);
			commentNobodyButton.setChecked(true);
			break;

		default:
			break;
		}
	     
	     commentFollowerButton.setOnCheckedChangeListener(this);
	     commentPublicButton.setOnCheckedChangeListener(this);
	     commentNobodyButton.setOnCheckedChangeListener(this);
	     
	     //History
	     historyFollowerButton = (RadioButton) findViewById(R.id.HistoryFollowerRadio);
	     historyPublicButton = (RadioButton) findViewById(R.id.HistoryPublicRadio);
	     historyNobodyButton = (RadioButton) findViewById(R.id.HistoryNobodyRadio);
	     
	     int historyPrivacy = DataManager.currentuser.getInt("history_privacy");
	     switch (historyPrivacy) {
		case 1:
			historyFollowerButton.setChecked(true);
			historyPublicButton.setChecked(false);
			historyNobodyButton.setChecked(false);
			break;
		case 2:
			historyFollowerButton.setChecked(false);
			historyPublicButton.setChecked(true);
			historyNobodyButton.setChecked(false);
			break;
		case 3:
			historyFollowerButton.setChecked(false);
			historyPublicButton.setChecked(false);
			historyNobodyButton.setChecked(true);
			break;

		default:
			break;
		}
	     
	     historyFollowerButton.setOnCheckedChangeListener(this);
	     historyPublicButton.setOnCheckedChangeListener(this);
	     historyNobodyButton.setOnCheckedChangeListener(this);
	     
	     //Like
	     likeFollowerButton = (RadioButton) findViewById(R.id.LikeFollowerRadio);
	     likePublicButton = (RadioButton) findViewById(R.id.LikePublicRadio);
	     likeNobodyButton = (RadioButton) findViewById(R.id.LikeNobodyRadio);

	     int likePrivacy = DataManager.currentuser.getInt("like_privacy");
	     switch (likePrivacy) {
		case 1:
			likeFollowerButton.setChecked(true);
			likePublicButton.setChecked(false);
			likeNobodyButton.setChecked(false);
			break;
		case 2:
			likeFollowerButton.setChecked(false);
			likePublicButton.setChecked(true);
			likeNobodyButton.setChecked(false);
			break;
		case 3:
			likeFollowerButton.setChecked(false);
			likePublicButton.setChecked(false);
			likeNobodyButton.setChecked(true);
			break;

		default:
			break;
		}
	     
	     likeFollowerButton.setOnCheckedChangeListener(this);
	     likePublicButton.setOnCheckedChangeListener(this);
	     likeNobodyButton.setOnCheckedChangeListener(this);
	     
	     //Like Voice
	     likeVoiceOnButton = (RadioButton) findViewById(R.id.LikeVoiceOnRadio);
	     likeVoiceOffButton = (RadioButton) findViewById(R.id.LikeVoiceOffRadio);
	     boolean likevoicePrivacyFlag = DataManager.currentuser.getBoolean("likevoice_privacy");
	     likeVoiceOnButton.setChecked(likevoicePrivacyFlag);
	     likeVoiceOffButton.setChecked(!likevoicePrivacyFlag);
	     
	     // Unlike the account pair, these listeners are attached after the initial state is set,
	     // so loading writes nothing for this flag.
	     likeVoiceOnButton.setOnCheckedChangeListener(this);
	     likeVoiceOffButton.setOnCheckedChangeListener(this);
	     	     
	     //Gender
	     maleButton = (RadioButton) findViewById(R.id.MaleRadio);
	     maleButton.setOnCheckedChangeListener(this);
	     femaleButton = (RadioButton) findViewById(R.id.FemaleRadio);
	     femaleButton.setOnCheckedChangeListener(this);
	     
	     // Any value that is not exactly "Male" (case matters) checks the female button.
	     String currentUserGender = DataManager.currentuser.getString("gender");
	     if (currentUserGender.equals("Male")) {
	    	 maleButton.setChecked(true);
	    	 femaleButton.setChecked(false);
	     }else {
	    	 maleButton.setChecked(false);
	    	 femaleButton.setChecked(true);
	     }
	}


	/**
	 * Nothing is saved here; each setting was already written and saved when its button changed.
	 */
	public void onClickBack(View v)
	{
		finish();
	}
	
	/**
	 * Called for unchecks as well as checks; only checks write, so the value stored is the button
	 * now selected. For example, checking commentNobodyButton stores comment_privacy = 3.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if( isChecked )
		{
			if( buttonView == followerRadioButton )
			{
				DataManager.currentuser.put("post_privacy",1);
			}
			else if( buttonView == publicRadioButton )
			{
				DataManager.currentuser.put("post_privacy",2);
			}
			else if( buttonView == nobodyRadioButton )
			{
				DataManager.currentuser.put("post_privacy",3);
			}
			else if( buttonView == commentFollowerButton )
			{
				DataManager.currentuser.put("comment_privacy",1);	
			}
			else if( buttonView == commentPublicButton )
			{
				DataManager.currentuser.put("comment_privacy",2);
			}
			else if( buttonView == commentNobodyButton )
			{
				DataManager.currentuser.put("comment_privacy",3);
			}
			else if( buttonView == likeFollowerButton )
			{
				DataManager.currentuser.put("like_privacy",1);	
			}
			else if( buttonView == likePublicButton )
			{
				DataManager.currentuser.put("like_privacy",2);
			}
			else if( buttonView == likeNobodyButton )
			{
				DataManager.currentuser.put("like_privacy",3);
			}
			else if( buttonView == likeVoiceOnButton )
			{
				DataManager.currentuser.put("likevoice_privacy",true);
			}
			else if( buttonView == likeVoiceOffButton )
			{
				DataManager.currentuser.put("likevoice_privacy",false);
			}

			else if( buttonView == femaleButton )
			{
				DataManager.currentuser.put("gender","Female");
			}
			else if( buttonView == maleButton )
			{
				DataManager.currentuser.put("gender","Male");
			}
			else if( buttonView == accountOnRadioButton )
			{
				DataManager.currentuser.put("account_privacy",true);
			}
			else if( buttonView == accountOffRadioButton )
			{
				DataManager.currentuser.put("account_privacy",false);
			}
			else if( buttonView == historyFollowerButton )
			{
				DataManager.currentuser.put("history_privacy",1);	
			}
			else if( buttonView == historyPublicButton )
			{
				DataManager.currentuser.put("history_privacy",2);
			}
			else if( buttonView == historyNobodyButton )
			{
				DataManager.currentuser.put("history_privacy",3);
			}
			
			// Runs for every checked event, even one that matched no branch, and saves without a
			// callback, so a failed save is not reported on this screen.
			DataManager.currentuser.saveInBackground();
		}
	}
	
	/**
	 * The three fields are built in code and validated in the Ok handler. A failed check shows an
	 * alert and returns after the dialog has already closed, so the user must reopen it to try
	 * again.
	 */
	public void onClickChangePassword(View v)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Password");
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		final EditText currentPasswordEditText = new EditText(this);
		currentPasswordEditText.setHint("Current Password");
		currentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(currentPasswordEditText);
		
		final EditText newPasswordEditText = new EditText(this);
		newPasswordEditText.setHint("New Password");
		newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(newPasswordEditText);
		
		final EditText newConfirmPasswordEditText = new EditText(this);
		newConfirmPasswordEditText.setHint("New Confirm Password");
		newConfirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(newConfirmPasswordEditText);
		
		alert.setView(layout);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			// The current password is compared with the copy kept in the "user" preferences, not
			// checked against the server.
			SharedPreferences preference = getSharedPreferences("user", Context.MODE_PRIVATE);
			String currentPassword = currentPasswordEditText.getText().toString();
			if (!preference.getString("password", "").equals(currentPassword)) {
				needShowAlert("Current password is incorrect!");
				return;
			}
			// Checks run in order: current password, then a non-empty new password, then a match.
			// For example, new "abc" with confirm "abd" passes the first two and stops at the
			// mismatch alert.
			if (newPasswordEditText.getText().toString().length() == 0) {
				needShowAlert("please input the new password!");
				return;
			}
			if (!newPasswordEditText.getText().toString().equals(newConfirmPasswordEditText.getText().toString())) {
				needShowAlert("Confirm password is incorrect!");
				return;
			}

			// The HUD is shown before setPassword so it covers the whole background save.
			mProgressHUD = ProgressHUD.show(SettingsActivity.this, "", true,false,null);			
			DataManager.currentuser.setPassword(newPasswordEditText.getText().toString());
			DataManager.currentuser.saveInBackground(new SaveCallback() {
				public void done(com.parse.ParseException e) {
					mProgressHUD.dismiss();
					
					if (e == null) {
						needShowAlert("Password changed successfully!");
						
						// The local copy changes only after the server save succeeds, and it reads
						// the new password from the field again at callback time.
						SharedPreferences preference = getSharedPreferences("user", Context.MODE_PRIVATE);
						Editor editor = preference.edit();
						editor.putString("password", newPasswordEditText.getText().toString());
						editor.commit();
					}
					else {
						needShowAlert(e.getMessage());
					}
				}});
		}
		});

		// Cancel only dismisses; nothing has been put on the user object yet.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.dismiss();
		  }
		});

		alert.show();
	}
	
	/**
	 * Opens the blocked-user list as a separate screen on top of this one.
	 */
	public void onClickBlockList(View v)
	{
		Intent newIntent = new Intent(this,BlockedUserListActivity.class);
		startActivity(newIntent);
		
	}
	
	/**
	 * Shares an invitation through the system chooser, which lets the user pick any app that
	 * accepts plain text.
	 */
	public void onClickInvite(View v) 
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Please use this good social app :) App link:... ");
		// The second putExtra reads the first text back and replaces it with that text plus the
		// store address appended, so EXTRA_TEXT ends up holding the combined message.
		sendIntent.putExtra(Intent.EXTRA_TEXT, sendIntent.getStringExtra(Intent.EXTRA_TEXT) + "https://play.google.com/store/apps/details?id=com.cylero.proxsocial");
		startActivity(Intent.createChooser(sendIntent, "send to"));
	}
	
	/**
	 * Follows the same pattern as the other single-field editors. The field is pre-filled from the
	 * user, and Ok stores the raw text with no validation, so an empty value is accepted. The save
	 * callback dismisses the HUD and shows the result or the error message.
	 */
	public void onClickChangeName(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Name");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setText(DataManager.currentuser.getString("name"));
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  mProgressHUD = ProgressHUD.show(SettingsActivity.this, "", true,false,null);
		  DataManager.currentuser.put("name", value);
		  DataManager.currentuser.saveInBackground(new SaveCallback() {
				public void done(com.parse.ParseException e) {
					mProgressHUD.dismiss();
					
					if (e == null) {
						needShowAlert("Name changed successfully!");
					}
					else {
						needShowAlert(e.getMessage());
					}
				}});
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.dismiss();
		  }
		});

		alert.show();
	}

	public void onClickChangeAbout(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("About");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// The about text is read from and stored under the "resume" field.
		input.setText(DataManager.currentuser.getString("resume"));
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  mProgressHUD = ProgressHUD.show(SettingsActivity.this, "", true,false,null);
		  DataManager.currentuser.put("resume", value);
		  DataManager.currentuser.saveInBackground(new SaveCallback() {
				public void done(com.parse.ParseException e) {
					mProgressHUD.dismiss();
					
					if (e == null) {
						needShowAlert("About changed successfully!");
					}
					else {
						needShowAlert(e.getMessage());
					}
				}});
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.dismiss();
		  }
		});

		alert.show();		
	}
	
	public void onClickChangeEmail(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Email Address");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setText(DataManager.currentuser.getEmail());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  mProgressHUD = ProgressHUD.show(SettingsActivity.this, "", true,false,null);
		  // Email goes through setEmail rather than put. After a successful save, the value read
		  // back from the user, not the dialog text, is mirrored into the "user" preferences under
		  // "email".
		  DataManager.currentuser.setEmail(value);
		  DataManager.currentuser.saveInBackground(new SaveCallback() {
				public void done(com.parse.ParseException e) {
					mProgressHUD.dismiss();
					
					if (e == null) {
						needShowAlert("Email address changed successfully!");
						
						SharedPreferences preference = getSharedPreferences("user", Context.MODE_PRIVATE);
						Editor editor = preference.edit();
						editor.putString("email", DataManager.currentuser.getEmail());
						editor.commit();
					}
					else {
						needShowAlert(e.getMessage());
					}
				}});
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.dismiss();
		  }
		});

		alert.show();		
	}

	public void onClickChangePhone(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Phone number");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// The phone number is stored exactly as typed, as a free-form string.
		input.setText(DataManager.currentuser.getString("phone"));
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  mProgressHUD = ProgressHUD.show(SettingsActivity.this, "", true,false,null);
		  DataManager.currentuser.put("phone", value);
		  DataManager.currentuser.saveInBackground(new SaveCallback() {
				public void done(com.parse.ParseException e) {
					mProgressHUD.dismiss();
					
					if (e == null) {
						needShowAlert("Phone number changed successfully!");
					}
					else {
						needShowAlert(e.getMessage());
					}
				}});
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.dismiss();
		  }
		});

		alert.show();				
	}

	public void onClickDateOfBirth(View v) {
		// The dialog starts from the current "birth" string, and its buttons are looked up in its
		// own view, so the BirthdayDialog layout must contain btnOK and btnCancel.
		final BirthdayDialog dlg = new BirthdayDialog(this, DataManager.currentuser.getString("birth"));
		// Touching outside cannot close it; only the two buttons can.
		dlg.setCanceledOnTouchOutside(false);
		
		Button btnOK = (Button) dlg.findViewById(R.id.btnOK);
		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is closed before the save starts, and whatever dlg.getData() returns
				// is stored under "birth".
				dlg.dismiss();
				mProgressHUD = ProgressHUD.show(SettingsActivity.this, "", true,false,null);
				DataManager.currentuser.put("birth", dlg.getData());
				DataManager.currentuser.saveInBackground(new SaveCallback() {
					public void done(com.parse.ParseException e) {
						mProgressHUD.dismiss();
						
						if (e == null) {
							needShowAlert("Birthday changed successfully!");
						}
						else {
							needShowAlert(e.getMessage());
						}
					}});

			}
		});
		
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		dlg.show();		
	}
	
	/**
	 * Blanks the stored email and password, then returns to sign-in. FLAG_ACTIVITY_CLEAR_TOP
	 * removes any activities above an existing SigninActivity in the task; this screen does not
	 * call finish itself.
	 */
	public void onClickLogout(View v) {
		SharedPreferences preference = getSharedPreferences("user", Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString("email", "");
		editor.putString("password", "");
		editor.commit();
		
		Intent newIntent = new Intent(getApplicationContext(),SigninActivity.class);
    	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(newIntent); 		
	}
	
	/**
	 * Null text shows nothing, so a save error without a message produces no alert. Every result
	 * dialog uses the same fixed title and a single Ok button that only closes it.
	 */
	public void needShowAlert(String text){
		  if( text != null )
		    {
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle("Pro X");
		        builder.setMessage(text);
		        builder.setPositiveButton("Ok",null);                
		        // show() returns the created dialog, which is then allowed to close on a touch
		        // outside it.
		        builder.show().setCanceledOnTouchOutside(true);
		    }
		}
}
