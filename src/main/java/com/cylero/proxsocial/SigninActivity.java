/*
 * Signs a user in to Parse by email and password, either from the form or automatically from
 * credentials saved in the "user" preferences. onCreate restores the saved pair and signs in at
 * once if both parts are non-empty, while onClickSignin checks the fields first. Both paths go
 * through signin, which shows a ProgressHUD, waits for the background login, and then either hands
 * over to signedIn or shows the server's error. signedIn is static and takes the Activity it
 * closes, so it depends on none of this screen's fields.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class SigninActivity extends Activity {
	EditText emailEditText, passwordEditText;
	ProgressHUD mProgressHUD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this line has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin_x);

		emailEditText = (EditText) findViewById(R.id.EmailEditText);
		passwordEditText = (EditText) findViewById(R.id.PasswordEditText);

		// signedIn writes both keys. A missing key reads as the empty default, so the automatic
		// sign-in runs only when both an email and a password are stored.
		SharedPreferences preference = getSharedPreferences("user", MODE_PRIVATE);
		String email = preference.getString("email", "");
		String password = preference.getString("password", "");
		if (email.length() > 0 && password.length() > 0) {
			emailEditText.setText(email);
			passwordEditText.setText(password);
			signin(email, password);
		}
	}

	/**
	 * Empty fields are rejected one at a time, email first, so only the first missing one is
	 * reported. A field holding only spaces counts as filled and is sent to the server.
	 */
	public void onClickSignin(View v) {
		if (emailEditText.getText().toString().length() == 0) {
			needShowAlert("Please input the email address!");
			return;
		}

		if (passwordEditText.getText().toString().length() == 0) {
			needShowAlert("Please input the password");
			return;
		}

		signin(emailEditText.getText().toString(), passwordEditText.getText().toString());
	}

	public void onClickSignup(View v) {
		Intent newIntent = new Intent(SigninActivity.this, SignupActivity.class);
		startActivity(newIntent);
	}

	void signin(final String email, final String password) {
		// The dialog is not cancelable and has no cancel listener, so it stays up until the
		// callback dismisses it, on success and on failure alike.
		mProgressHUD = ProgressHUD.show(SigninActivity.this, "Sign in...", true, false, null);
		ParseUser.logInInBackground(email, password, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				mProgressHUD.dismiss();
				if (e == null) {
					// The typed values, not anything read from the returned user, are what get
					// stored for the next automatic sign-in.
					signedIn(SigninActivity.this, user, email, password);
				} else {
					needShowAlert(e.getMessage());
				}
			}
		});
	}

	/**
	 * Keeps the credentials in the "user" preferences, makes the user current, registers this
	 * installation for the user's pushes, then opens the tab bar in place of the given screen.
	 */
	static void signedIn(Activity act, ParseUser user, String email, String password) {
		// commit writes the preferences synchronously, so they are stored before this screen
		// closes.
		SharedPreferences.Editor editor = act.getSharedPreferences("user", MODE_PRIVATE).edit();
		editor.putString("email", email);
		editor.putString("password", password);
		editor.commit();

		// The current user is set first because the installation below is linked to
		// DataManager.currentuser.
		DataManager.currentuser = user;
		// For the Android in the parse, register the GCM Sender ID.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
		installation.put("user", DataManager.currentuser);
		installation.saveInBackground();
		// finish comes before startActivity. The tab bar still opens, but Back from it does not
		// return to the sign-in screen.
		act.finish();

		act.startActivity(new Intent(act, TabBarActivity.class));
	}

	public void needShowAlert(String msg) {
		// A null message, such as one from an exception that carries none, shows no dialog at all.
		if (msg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
			builder.setTitle("Pro X");
			builder.setMessage(msg);
			builder.setPositiveButton("Ok", null);
			builder.show().setCanceledOnTouchOutside(true);
		}
	}
}
