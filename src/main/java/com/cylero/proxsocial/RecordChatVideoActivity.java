package com.cylero.proxsocial;

import android.app.Activity;

// Placeholder until its issue writes the screen.
public class RecordChatVideoActivity extends Activity {
}
