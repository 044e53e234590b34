/*
 * Shows the group chat start screen with two buttons handled by one click listener; the choose
 * button opens GroupChatCountryActivity, and the back handler finishes with RESULT_CANCELED.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class GroupChatMainActivity extends Activity implements View.OnClickListener
{
	Button		btnChoose;
	Button		btnRandom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.group_chat_main);
		
		btnChoose = (Button)findViewById(R.id.btnChoose);
		btnRandom = (Button)findViewById(R.id.btnRandom);
		
		btnChoose.setOnClickListener(this);
		btnRandom.setOnClickListener(this);
	}
	
	public void onClickBack(View v) {
		setResult(RESULT_CANCELED);
		
		finish();
	}
	
	public void onClick(View v) {
		// The clicked view is matched by identity against the two stored buttons.
		if(v == btnChoose) {
			Intent intent = new Intent(this, GroupChatCountryActivity.class);
			startActivity(intent);
		} else if(v == btnRandom) {
			
		}
	}
}
