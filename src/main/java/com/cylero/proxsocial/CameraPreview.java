/*
 * Adds itself to the activity's camera_preview frame and starts the camera's preview through its
 * own surface callbacks. The owning screen sets the camera field right after construction, and
 * surfaceCreated reads that field once the surface exists. startRecording unlocks that camera and
 * hands it to a MediaRecorder writing under SocialShare, and stopRecording reverses the handover.
 * release frees whichever of recorder and camera is still held.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;

/**
 * Shows the camera's preview while its surface exists, in the screen's camera_preview, and records
 * the camera's video into a file under SocialShare. The screen opens the camera into it.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Set by the owning screen after construction; release sets it back to null.
	 */
	Camera camera;
	/**
	 * Non-null exactly while a recording runs, so the screens test it to choose between starting
	 * and stopping.
	 */
	MediaRecorder recorder;

	CameraPreview(Activity context) {
		super(context);
		getHolder().addCallback(this);
		((FrameLayout) context.findViewById(R.id.camera_preview)).addView(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failure here is only logged, and the screen then shows no preview.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The screens that open the camera on resume have released it by now
		if (camera != null)
			camera.stopPreview();
	}

	// Starts recording into SocialShare/name; false if the recorder could not be prepared.
	boolean startRecording(String name) {
		new File(Environment.getExternalStorageDirectory() + "/SocialShare").mkdirs();

		// The camera is handed to the recorder while it records.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		// MediaRecorder needs the sources set before the output format, and the encoders after it
		// and before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/SocialShare/" + name);
		// While recording, the recorder draws its preview into this view's surface.
		recorder.setPreviewDisplay(getHolder().getSurface());
		try {
			recorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed prepare the recorder is freed and the camera relocked, so the preview
			// keeps working and a later press can try again.
			recorder.release();
			recorder = null;
			camera.lock();
			return false;
		}
		recorder.start();
		return true;
	}

	// Stops the recording, which leaves the file, and takes the camera back.
	void stopRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		// Relocking takes the camera back from the recorder for this process.
		camera.lock();
	}

	// A recording left running is dropped, and the camera goes back to the system.
	void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
}
