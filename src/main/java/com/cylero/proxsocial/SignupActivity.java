/*
 * Registers a new account from the sign-up form and then logs it in. onClickSignup checks the
 * fields one at a time and stops at the first problem, shown through needShowAlert. It then
 * creates a ParseUser with a generated username and signs it up in the background. When sign-up
 * succeeds, it logs in with the same username and password, and SigninActivity.signedIn takes
 * over. A progress HUD stays up from the start of sign-up until one of the callbacks ends the
 * flow.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.melsanor.model.ProgressHUD;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.Date;

public class SignupActivity extends Activity {
	/**
	 * Bound once in onCreate. The sign-up and login callbacks read these fields again, so they
	 * must stay bound while the activity lives.
	 */
	EditText firstnameEditText, lastnameEditText, emailEditText, passwordEditText, confirmPasswordEditText;
	/**
	 * Stored in a field so the login callback can rebuild exactly the username sent at sign-up.
	 */
	Date date;
	ProgressHUD mProgressHUD;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, which is why this
        // call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_x);
        
        
        firstnameEditText = (EditText)findViewById(R.id.FirstNameEditText);
        lastnameEditText= (EditText)findViewById(R.id.LastNameEditText);
        emailEditText= (EditText)findViewById(R.id.EmailEditText);
        passwordEditText= (EditText)findViewById(R.id.PasswordEditText);
        confirmPasswordEditText = (EditText)findViewById(R.id.ConfirmPasswordEditText);
                
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signin, menu);
        return true;
    }

    public void onClickBack(View v)
    {
    	finish();
    }
    
    /**
     * Fields are checked in screen order. The first failing check shows its alert and returns
     * before the HUD is shown or any network call starts.
     */
    public void onClickSignup(View v)
    {
    	    	
    	// Only a completely empty field is rejected, so a field holding only spaces passes every
    	// emptiness check here.
    	if (firstnameEditText.getText().toString().length() == 0)
    	{
    		needShowAlert("Please input the first name!" );
    		return;
    	}
    	
    	if (lastnameEditText.getText().toString().length() == 0)
    	{
    		needShowAlert("Please input the last name!" );
    		return;
    	}
    	
    	if (emailEditText.getText().toString().length() == 0)
    	{
    		needShowAlert("Please input the email address!" );
    		return;
    	}
    	
    	if (passwordEditText.getText().toString().length() == 0)
    	{
    		needShowAlert("Please input the password" );
    		return;
    	}
    	    	
    	// The comparison is exact and case-sensitive. For example, "abc" and "ABC" fail, and so
    	// does a trailing space.
    	if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString()))
    	{
    		needShowAlert("Confirm password is incorrect!" );
    		return;
    	}
    	
    	date= new Date();
    	mProgressHUD =ProgressHUD.show(SignupActivity.this,"Sign up...", true,false,null);
    	
    	ParseUser user = new ParseUser();
		// The username is the lowercased first and last name, a colon, and the sign-up time. For
		// example, Ann Lee becomes "ann lee:" followed by the text of date, so two people with the
		// same name get different usernames.
		user.setUsername(firstnameEditText.getText().toString().toLowerCase() + " " + lastnameEditText.getText().toString().toLowerCase() + ":"+ date.toString());
		user.setPassword(passwordEditText.getText().toString());
		user.setEmail(emailEditText.getText().toString());
		// The display name keeps the original casing, unlike the username.
		user.put("name", firstnameEditText.getText().toString() + " " + lastnameEditText.getText().toString());
		// Every new account starts with these fixed values for gender and likevoice_privacy.
		user.put("gender", "Male");
		user.put("likevoice_privacy", true);
		
		user.signUpInBackground(new SignUpCallback() {
		  public void done(ParseException e) {
		    // Login runs only after sign-up succeeds. It rebuilds the username from the same
		    // stored date so it matches the account just created.
		    if (e == null) {
		      // Hooray! Let them use the app now.
		    	ParseUser.logInInBackground(firstnameEditText.getText().toString().toLowerCase() + " " + lastnameEditText.getText().toString().toLowerCase() + ":"+ date.toString(), passwordEditText.getText().toString(), new LogInCallback() {
		  			@Override
		  			public void done(ParseUser user, ParseException e) {
		  				// Dismissed before checking the result, so the HUD closes whether login
		  				// succeeds or fails.
		  				mProgressHUD.dismiss();
		  				if (e == null) {
		  					// Passes the email and password as typed, along with the logged-in
		  					// user.
		  					SigninActivity.signedIn(SignupActivity.this, user, emailEditText.getText().toString(), passwordEditText.getText().toString());
		  				} else {
		  					needShowAlert(e.getMessage());
		  				}
		  			}
		  		});
		    	
		    } 
		    else 
		    {		    	
		      // On a sign-up failure the HUD is closed here, because the login branch that would
		      // close it never runs.
		      mProgressHUD.dismiss();
		      needShowAlert(e.getMessage());
		    }
		  }
		});
		
    }
    
    /**
     * A null message does nothing, so an exception with no message produces no dialog. The dialog
     * has a single "Ok" button and can also be dismissed by touching outside it.
     */
    public void needShowAlert(String msg)
    {
    	if (msg != null)
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
    	
    		builder.setTitle("Pro X");
    		builder.setMessage(msg);
    		builder.setPositiveButton("Ok", null);
   
    		builder.show().setCanceledOnTouchOutside(true);
    	}    	
    }

}
