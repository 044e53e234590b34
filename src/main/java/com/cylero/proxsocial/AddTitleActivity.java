/*
 * Lets the user place a text title over the image in DataManager.bitmap and merge the two into one
 * image. Touches on the background image drag the EditText by changing its RelativeLayout margins.
 * The font dialog and the colour swatches restyle the title. onClickSave draws the image and a
 * snapshot of the EditText into a new bitmap, stores it back in DataManager.bitmap and closes the
 * screen.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsanor.model.DataManager;

public class AddTitleActivity extends Activity {

	ImageView backgroundImageView;
	
	EditText titleEditText;
	
	RelativeLayout paintLayout;
	
	/**
	 * Last pointer position seen by the touch listener; each move is applied as a distance from
	 * here.
	 */
	float startX;
	
	float startY;
	
	/**
	 * Colour string taken from the tapped swatch's tag; it starts as black.
	 */
	String color = "#000000";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_title);
		titleEditText = (EditText)findViewById(R.id.TitleEditText);
		backgroundImageView = (ImageView)findViewById(R.id.BackgroundImageView);
		backgroundImageView.setImageBitmap(DataManager.bitmap);
		backgroundImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns true for every event, which keeps the MOVE events of the
				// gesture coming to it.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					startX = event.getX();
					startY = event.getY();
				}
		        else if (event.getAction() == MotionEvent.ACTION_MOVE)
		        {
		        	// Drag the title by the pointer's movement, clamped to the top-left edge
		        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleEditText.getLayoutParams();
		            int lMargin = (int) (params.leftMargin + (event.getX()-startX));
		            int tMargin = (int) (params.topMargin + (event.getY()-startY));
		        	params.leftMargin = lMargin;
		            params.topMargin = tMargin;
		            if (params.leftMargin < 0)
		            	params.leftMargin = 0;
		            if (params.topMargin < 0)
		            	params.topMargin = 0;
		            titleEditText.setLayoutParams(params);
		            // Resetting the anchor makes each MOVE add only the distance since the
		            // previous event. With leftMargin 10 and the finger going from x=100 to x=130,
		            // the margin becomes 40, and the next move is measured from 130.
		            startX = event.getX();
		            startY = event.getY();
		            
		        }
		        return true;
			}
		});
		paintLayout = (RelativeLayout)findViewById(R.id.PaintLayout);
	}
	
	public void onClickBack(View v){
		finish();
	}
	
	public void onClickSave(View v){
		int width = backgroundImageView.getWidth();
		int height = backgroundImageView.getHeight();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleEditText.getLayoutParams();
		Drawable drawing = backgroundImageView.getDrawable();
		Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();
		// The source is stretched to the ImageView's on-screen size, so the overlay is built at
		// the same pixel scale as the margins used to place the title.
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// Hiding the cursor before the drawing cache is built keeps it out of the snapshot.
		titleEditText.setCursorVisible(false);
		titleEditText.setDrawingCacheEnabled(true);
		titleEditText.buildDrawingCache(true);
		Bitmap titleBitmap = Bitmap.createBitmap(titleEditText.getDrawingCache());
		Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bitmap, 0, 0, null);
	    // The title snapshot is drawn at its layout margins, the same values the drag handler
	    // keeps at zero or above.
	    canvas.drawBitmap(titleBitmap, params.leftMargin, params.topMargin, null);
	    
		// The merged image replaces the shared bitmap, so the next reader of DataManager.bitmap
		// gets the titled version.
		DataManager.bitmap = bmOverlay;
		finish();
	}

	public void fontClicked(View v) {
		final FontSizeDialog dlg = new FontSizeDialog(this);
		Button btnOK = (Button) dlg.findViewById(R.id.btnOK);
		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleEditText.setTextSize(dlg.getDuration());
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
	
	public void paintClicked(View view){
		// The tapped view's tag must hold a string that Color.parseColor accepts, such as
		// "#FF0000".
		color = view.getTag().toString();
		titleEditText.setTextColor(Color.parseColor(color));
	}
}
