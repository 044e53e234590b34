/*
 * Edits an existing post held in DataManager.selectedPostObject: it fills the description,
 * thumbnail and filter from that post, lets the user record up to ten seconds of voice, and saves
 * the changes back. recordAudio, the dialog buttons and RecordingTimeTask share recorder, myTimer,
 * number and recordedFlag; a finished recording sets recordedFlag, and that flag is what makes
 * onClickEdit read the audio file and attach it. onClickEdit either updates the post in place or,
 * when DataManager.bRepost is set, saves a new copy and deletes the old one, and on success
 * finishes with RESULT_OK.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class EditPostActivity extends Activity
{
    Bitmap thumbnail;
    ImageView thumbImageView;
    EditText descriptionEditText;
    Button filterButton;
    ProgressDialog mProgressDialog;
    MediaRecorder recorder;
    Timer myTimer;
    /**
     * Seconds counted by RecordingTimeTask during the current recording; reset to 0 each time
     * recording starts.
     */
    int number;
    ProgressHUD                 mProgressHUD;
    /**
     * True only after a recording ended by Stop or by the ten-second limit; Cancel sets it false,
     * and it stays false if no recording was made.
     */
    boolean recordedFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_edit);


        descriptionEditText = (EditText) findViewById(R.id.DescriptionEditText);
        // selectedPostObject must already be set before this screen opens; every field shown here
        // starts from it.
        descriptionEditText.setText(DataManager.selectedPostObject.getString("description"));

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defalult_desktop)
                .showImageForEmptyUri(R.drawable.defalult_desktop)
                .showImageOnFail(R.drawable.defalult_desktop)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        thumbImageView = (ImageView)findViewById(R.id.ThumbImageView);
        ParseFile thumbFile = DataManager.selectedPostObject.getParseFile("thumb");
        // With no thumb file the image loader is not called.
        if(thumbFile != null) {
            ImageLoader.getInstance().displayImage(thumbFile.getUrl(), thumbImageView, options);
        }
        filterButton = (Button)findViewById(R.id.FilterButton);
        // The button's text is the filter value itself; onClickFilter toggles it and onClickEdit
        // saves it as it stands.
        filterButton.setText(DataManager.selectedPostObject.getString("filter"));

    }

    public void onClickMic(View v) {
        recordAudio();
    }

    public void recordAudio() {
        recorder =  new MediaRecorder();

        ContentValues values = new ContentValues(3);
        values.put(MediaStore.MediaColumns.TITLE, "audio.3gp");

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // Each recording writes to the same fixed path on external storage, replacing the previous
        // take; onClickEdit reads it back from there.
        recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/SocialShare/audio.3gp");
        try {
            // If prepare fails, the recorder is released and the error shown, and no dialog or
            // timer is started.
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            needShowAlert(e.getLocalizedMessage());
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Recording voice...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the recording can only end through Stop, Cancel or the ten-second
        // limit.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stop cancels the timer first so no later tick also tries to stop the recorder,
                // then keeps the take by setting recordedFlag.
                myTimer.cancel();

                dialog.dismiss();
                recorder.stop();
                recorder.release();

                recordedFlag = true;
            }
        });
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel stops the recording and clears recordedFlag: the cancelled take has already
                // overwritten the file, so no voice is uploaded on save.
                myTimer.cancel();

                dialog.dismiss();
                recorder.stop();
                recorder.release();
                recordedFlag = false;
            }
        });

        myTimer = new Timer();
        // number restarts at 0 for each recording so the ten-tick limit counts from this start.
        number = 0;
        EditPostActivity.RecordingTimeTask myTask = new EditPostActivity.RecordingTimeTask();
        // The first tick comes at 1000 ms, then one every 1000 ms. Each tick is posted to the UI
        // thread.
        myTimer.schedule(myTask,1000,1000);

        // Recording starts after the timer is scheduled; the dialog shows at once with the base
        // message until the first tick.
        recorder.start();
        mProgressDialog.show();
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickFilter(View v) {
        // Any text other than Public, ignoring case, becomes Public; Public becomes Follower.
        if(filterButton.getText().toString().equalsIgnoreCase("Public")) {
            filterButton.setText("Follower");
        }
        else {
            filterButton.setText("Public");
        }
    }

    public void onClickEdit(View v) {
        // An empty description only shows an alert; nothing is saved.
        if(descriptionEditText.getText().toString().length() == 0) {
            needShowAlert("Please input the description");
        }
        else {
            // The HUD is dismissed in each save callback, whether or not the save succeeds.
            mProgressHUD = ProgressHUD.show(EditPostActivity.this, "", true, false, null);

            // A repost builds a new object of the same class from the old post's user, targetuser,
            // posttype, video (a photo post has none) and thumb. The old post is then deleted
            // instead of edited.
            if(DataManager.bRepost) {
                final ParseObject obj = new ParseObject(DataManager.selectedPostObject.getClassName());
                obj.put("user", DataManager.selectedPostObject.getParseUser("user"));
                if(DataManager.selectedPostObject.getParseUser("targetuser") != null) {
                    obj.put("targetuser", DataManager.selectedPostObject.getParseUser("targetuser"));
                }
                obj.put("posttype", DataManager.selectedPostObject.getInt("posttype"));
                obj.put("description", descriptionEditText.getText().toString());
                if (DataManager.selectedPostObject.getParseFile("video") != null) {
                    obj.put("video", DataManager.selectedPostObject.getParseFile("video"));
                }
                obj.put("thumb", DataManager.selectedPostObject.getParseFile("thumb"));
                // A new recording is read from the file and attached; if reading fails the error
                // is only printed, and the new post is saved with no new audio and with no old
                // audio either on this path.
                if(recordedFlag) {
                    byte[] audioData = null;
                    try {
                        audioData = readInFile(Environment.getExternalStorageDirectory() + "/SocialShare/audio.3gp");
                        ParseFile audioFile = new ParseFile(
                                ("audio.3gp"), audioData);

                        obj.put("audio", audioFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Without a new recording, the old post's audio, if it has any, is carried
                    // over.
                    if (DataManager.selectedPostObject.getParseFile("audio") != null) {
                        obj.put("audio", DataManager.selectedPostObject.getParseFile("audio"));
                    }
                }
                obj.put("filter", filterButton.getText());

                // The old post is deleted only once the new one is saved, and that delete is not
                // waited on.
                obj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        mProgressHUD.dismiss();
                        if (e == null) {
                            DataManager.selectedPostObject.deleteInBackground();
                            // serverTime takes the new post's update time, and selectedPostObject
                            // now points at the new post, so later reads of it see the saved copy.
                            DataManager.serverTime = obj.getUpdatedAt();
                            DataManager.selectedPostObject = obj;

                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();

                        } else {
                            // On failure the old post is not deleted and the screen stays open.
                            needShowAlert(e.getLocalizedMessage());
                        }
                    }
                });
            }
            else {
                // The in-place edit changes only description, filter and, after a recording,
                // audio; other fields stay as they were.
                DataManager.selectedPostObject.put("description", descriptionEditText.getText().toString());
                DataManager.selectedPostObject.put("filter", filterButton.getText());

                if(recordedFlag) {
                    byte[] audioData = null;
                    try {
                        audioData = readInFile(Environment.getExternalStorageDirectory() + "/SocialShare/audio.3gp");
                        ParseFile audioFile = new ParseFile(
                                ("audio.3gp"), audioData);

                        // If the file cannot be read, the error is printed and the save goes ahead
                        // with the old audio.
                        DataManager.selectedPostObject.put("audio", audioFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                DataManager.selectedPostObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        mProgressHUD.dismiss();
                        if(e == null) {
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                        else {
                            // On failure the alert shows and the activity stays open so the user
                            // can try again.
                            needShowAlert(e.getMessage());
                        }
                    }
                });
            }
        }
    }

    public void needShowAlert(String text)
    {
        // A null message shows nothing.
        if (text != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditPostActivity.this);
            builder.setTitle("Pro X");
            builder.setMessage(text);
            builder.setPositiveButton("Ok", null);
            AlertDialog alert = builder.show();
            alert.setCanceledOnTouchOutside(true);
        }
    }

    private byte[] readInFile (String path) throws IOException {

        // Open the file and create a buffered reader on top of the file stream
        File file = new File(path);
        InputStream input_stream = new BufferedInputStream(new FileInputStream(file));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384]; // 16K
        int bytes_read;

        // read returns -1 at end of file; only bytes_read bytes of each 16K chunk are copied, e.g.
        // a 20000-byte file is read as 16384 then 3616.
        while ((bytes_read = input_stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytes_read);
        }

        // Close the file stream as well as the buffered reader
        input_stream.close();
        return buffer.toByteArray();
    }

    /**
     * Runs on the Timer's thread, so each tick posts its work to the UI thread, where the dialog
     * and fields are touched.
     */
    class RecordingTimeTask extends TimerTask {
        @Override
        public void run() {
            EditPostActivity.this.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    number++;
                    mProgressDialog.setMessage("Recording voice (" + number + ")");
                    // On the tenth tick, about ten seconds in, the recording stops and is kept as
                    // if Stop was pressed.
                    if(number == 10) {
                        if(recorder != null) {
                            myTimer.cancel();
                            mProgressDialog.dismiss();

                            recorder.stop();
                            recorder.release();

                            recordedFlag = true;
                        }
                    }
                }
            });
        }
    }

}
