/*
 * Asks for a description and lets the user choose between a public post and a post for followers.
 * PostActivity opens it with request code 1. Either button refuses empty text; otherwise it stores
 * the text and the choice ("Public" or "Follower") in DataManager, returns RESULT_OK and closes.
 * PostActivity then passes that choice to addPost as the filter.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melsanor.model.DataManager;

public class PublicPostActivity  extends Activity{

	
	EditText descriptionText;
	
	Button btnPublicPost, btnFollowerPost;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.post_type);
		
		descriptionText = (EditText)findViewById(R.id.descTextId);
		
		btnPublicPost = (Button)findViewById(R.id.btnPublicPost);
		
		btnPublicPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a zero length is refused, so text made only of spaces passes.
				if(descriptionText.getText().toString().length() == 0)
					needShowAlert("Please input the description");
				else
				{
					// The result is set before finish so that PostActivity receives RESULT_OK and
					// starts the upload.
					setResult(RESULT_OK);
					DataManager.descriptionText = descriptionText.getText().toString();
					// Saved as the post's "filter" and later shown on the detail screen's filter
					// button.
					DataManager.functype = "Public";
					finish();
				}
				
			}
		});
		
		btnFollowerPost = (Button)findViewById(R.id.btnFollowerPost);
		
		btnFollowerPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(descriptionText.getText().toString().length() == 0)
					needShowAlert("Please input the description");
				else
				{
					setResult(RESULT_OK);
					DataManager.descriptionText = descriptionText.getText().toString();
					DataManager.functype = "Follower";
					finish();
				}
			}
		});
		
	}

    public void onClickBack(View v) {	
    	
    	// A cancelled result makes PostActivity skip the upload.
    	setResult(RESULT_CANCELED);
    	finish();   	
    }
    
    public void needShowAlert (String message) {
    	
    	if (message != null) {
        	AlertDialog.Builder		alert = new AlertDialog.Builder(this);
        	alert.setTitle("Pro X");
        	alert.setMessage(message);
        	alert.setPositiveButton("Ok", null);
        	
        	alert.show().setCanceledOnTouchOutside(true);
    	}
    }
}
