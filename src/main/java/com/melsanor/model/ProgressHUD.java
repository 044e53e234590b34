/*
 * A Dialog styled by R.style.ProgressHUD. The static show builds one, sets its message and cancel
 * behaviour, starts an endless spin on the image, shows it, and returns it so the caller can
 * dismiss it when the wait ends.
 */
package com.melsanor.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylero.proxsocial.R;

// A borderless dialog with a spinning image and a message, shown while the app waits on the server.
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context) {
		super(context, R.style.ProgressHUD);
		setContentView(R.layout.progress_hud);
	}

	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ImageView spinner = (ImageView) dialog.findViewById(R.id.spinnerImageView);
		// built here: aapt 1 cannot give R.anim.spinner its number, the type that it reserves for attrs
		RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spin.setDuration(1000);
		spin.setRepeatCount(Animation.INFINITE);
		spin.setInterpolator(new LinearInterpolator());
		spinner.startAnimation(spin);
		dialog.show();
		return dialog;
	}

	public void setMessage(CharSequence message) {
		TextView text = (TextView) findViewById(R.id.message);
		text.setText(message);
		// A null or empty message hides the text view entirely. For example, passing "" leaves a
		// bare spinner.
		text.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
