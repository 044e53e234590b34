/*
 * Keeps five slots of bitmaps and durations, and selectedFrame names the slot that the gallery
 * pick, the title step and the duration dialog all write to. A pick decodes the image into
 * DataManager.bitmap and starts AddTitleActivity; its return copies DataManager.bitmap into the
 * slot. Making the video runs on a background thread: each filled slot is scaled, converted to an
 * RGB Picture and encoded durations[i] times FPS times. The main thread then opens PostActivity or
 * shows an alert.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.InputStream;

/**
 * The slide show: up to five pictures, each from the gallery with an optional title, each shown for
 * its own duration (1 to 3 seconds), are encoded in order into SocialShare/video.mp4, which
 * PostActivity then posts as a video.
 */
public class RecordActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell the gallery pick from the title step.
	 */
	static final int PICK_PICTURE = 0, ADD_TITLE = 1;
	// SequenceEncoder writes 25 frames a second
	static final int FPS = 25, WIDTH = 320, HEIGHT = 240;

	/**
	 * These arrays are indexed by slot, 0 to 4, in the order the video plays.
	 */
	ImageView[] frameImageViews = new ImageView[5];
	ImageView[] frameBorderImageViews = new ImageView[5];
	Bitmap[] frames = new Bitmap[5];
	/**
	 * Seconds per slot. Every slot starts at 3, so a slot whose duration was never set plays for 3
	 * × 25 = 75 frames.
	 */
	int[] durations = { 3, 3, 3, 3, 3 };
	/**
	 * The slot that the next picture and duration go to.
	 */
	int selectedFrame = 0;

	ProgressHUD mProgressHUD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);

		DataManager.recordActivity = this;

		frameImageViews[0] = (ImageView) findViewById(R.id.Frame1ImageView);
		frameImageViews[1] = (ImageView) findViewById(R.id.Frame2ImageView);
		frameImageViews[2] = (ImageView) findViewById(R.id.Frame3ImageView);
		frameImageViews[3] = (ImageView) findViewById(R.id.Frame4ImageView);
		frameImageViews[4] = (ImageView) findViewById(R.id.Frame5ImageView);
		frameBorderImageViews[0] = (ImageView) findViewById(R.id.FrameBorder1ImageView);
		frameBorderImageViews[1] = (ImageView) findViewById(R.id.FrameBorder2ImageView);
		frameBorderImageViews[2] = (ImageView) findViewById(R.id.FrameBorder3ImageView);
		frameBorderImageViews[3] = (ImageView) findViewById(R.id.FrameBorder4ImageView);
		frameBorderImageViews[4] = (ImageView) findViewById(R.id.FrameBorder5ImageView);

		// Starts with the first slot marked, so a duration can be set before any frame is tapped.
		selectFrame(0);
	}

	// Marks the chosen frame with its border.
	void selectFrame(int nFrame) {
		selectedFrame = nFrame;
		// Exactly one border is visible, the one for the chosen slot.
		for (int i = 0; i < 5; i++)
			frameBorderImageViews[i].setVisibility(i == nFrame ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Chooses the frame and fills it: a picture from the gallery, then AddTitleActivity.
	 */
	public void onClickFrame(View v) {
		// The tapped view is matched against the five image views by identity. A view not among
		// them leaves the selection unchanged but still opens the gallery.
		for (int i = 0; i < 5; i++) {
			if (frameImageViews[i] == v)
				selectFrame(i);
		}
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_PICTURE:
			// A cancelled pick starts no title step and leaves the slot unchanged.
			if (resultCode == RESULT_OK && data != null) {
				try {
					// If the stream cannot be opened or read, the handling ends here and the slot
					// keeps its old picture.
					InputStream input = getContentResolver().openInputStream(data.getData());
					DataManager.bitmap = BitmapFactory.decodeStream(input);
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				Intent intent = new Intent(this, AddTitleActivity.class);
				startActivityForResult(intent, ADD_TITLE);
			}
			break;

		case ADD_TITLE:
			// AddTitleActivity leaves the picture, with or without its title, in DataManager.bitmap
			frames[selectedFrame] = DataManager.bitmap;
			frameImageViews[selectedFrame].setImageBitmap(DataManager.bitmap);
			break;
		}
	}

	/**
	 * Sets how long the chosen frame shows.
	 */
	public void onClickDuration(View v) {
		// The dialog's buttons are wired here, and the chosen value reaches durations only through
		// OK.
		final DurationDialog dlg = new DurationDialog(this);
		Button btnOK = (Button) dlg.findViewById(R.id.btnOK);
		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getDuration is read when OK is pressed; Cancel or a touch outside leaves the old
				// duration.
				durations[selectedFrame] = dlg.getDuration();
				dlg.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}

	/**
	 * Encodes the filled frames in order, each for its duration, then opens PostActivity and closes.
	 */
	public void onClickMakeVideo(View v) {
		// At least one slot must hold a picture. Empty slots are skipped later, so filling only
		// slots 1 and 4 gives a video of those two in order.
		boolean empty = true;
		for (int i = 0; i < 5; i++) {
			if (frames[i] != null)
				empty = false;
		}
		if (empty) {
			needShowAlert("Please choose a picture");
			return;
		}

		// Shown before the thread starts and dismissed only on the main thread, once encoding has
		// ended either way.
		mProgressHUD = ProgressHUD.show(RecordActivity.this, "Making video...", true, false, null);
		new Thread(new Runnable() {
			public void run() {
				boolean done = false;
				try {
					File dir = new File(Environment.getExternalStorageDirectory() + "/SocialShare");
					dir.mkdirs();
					// Writes to the same SocialShare/video.mp4 that RecordVideoActivity records
					// into.
					SequenceEncoder encoder = new SequenceEncoder(new File(dir, "video.mp4"));
					for (int i = 0; i < 5; i++) {
						if (frames[i] == null)
							continue;
						Picture picture = toPicture(frames[i]);
						// Each picture is repeated durations[i] * FPS times; at 2 seconds that is
						// 50 identical frames.
						for (int j = 0; j < durations[i] * FPS; j++)
							encoder.encodeNativeFrame(picture);
					}
					encoder.finish();
					// Set only after finish returns, so an exception at any step leaves success
					// false.
					done = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Copied into a final local so the UI runnable can read it.
				final boolean success = done;
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressHUD.dismiss();
						if (success) {
							// Clearing DataManager.photo makes PostActivity post a video, the
							// counterpart of RecordPhotoActivity setting it.
							DataManager.photo = null;
							Intent intent = new Intent(RecordActivity.this, PostActivity.class);
							startActivity(intent);
							finish();
						} else {
							needShowAlert("Making the video failed");
						}
					}
				});
			}
		}).start();
	}

	// An RGB picture of the bitmap scaled to the video's size.
	static Picture toPicture(Bitmap bitmap) {
		// Aspect ratio is not kept: every picture is stretched to 320 by 240.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, WIDTH, HEIGHT, true);
		int[] pixels = new int[WIDTH * HEIGHT];
		scaled.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
		Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
		int[] rgb = picture.getPlaneData(0);
		// Each ARGB pixel becomes three samples in the plane. For 0xFF336699 the samples are 0x33,
		// 0x66 and 0x99, and alpha is dropped.
		for (int i = 0; i < pixels.length; i++) {
			rgb[i * 3] = (pixels[i] >> 16) & 0xff;
			rgb[i * 3 + 1] = (pixels[i] >> 8) & 0xff;
			rgb[i * 3 + 2] = pixels[i] & 0xff;
		}
		return picture;
	}

	public void needShowAlert(String message) {
		// A null message shows nothing.
		if (message != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Pro X");
			alert.setMessage(message);
			alert.setPositiveButton("Ok", null);

			alert.show().setCanceledOnTouchOutside(true);
		}
	}
}
