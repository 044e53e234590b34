/*
 * Activity that, when created, shows the main layout and does nothing else.
 */
package com.welreren.better_text;

import android.app.Activity;
import android.os.Bundle;

public class MagicTextViewActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
