/*
 * Shows a dialog built on the same layout as the duration picker, with up and down buttons
 * stepping a number in its text view; getDuration returns that number. The value starts at 10,
 * which is also the floor, and has no upper limit.
 */
package com.cylero.proxsocial;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FontSizeDialog extends Dialog
{
    Button btnUp;
    Button btnDown;
    TextView txtValue;

    private Context pContext;

    public FontSizeDialog(Context context)
    {
        super(context);

        pContext = context;

        setContentView(R.layout.dialog_duration);
        setTitle("Font-Size");

        btnUp = (Button)findViewById(R.id.btnUp);
        btnDown = (Button)findViewById(R.id.btnDown);

        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickUp(v);
            }
        });
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickDown(v);
            }
        });

        txtValue = (TextView)findViewById(R.id.txtValue);
        txtValue.setText("10");
    }

    void OnClickUp(View v) {
        int nValue = Integer.parseInt(txtValue.getText().toString());

        // No upper check here: each press adds one, e.g. 10 becomes 11.
        txtValue.setText(nValue + 1 + "");
    }

    void OnClickDown(View v) {
        int nValue = Integer.parseInt(txtValue.getText().toString());

        // From 11, Down gives 10; at 10 the value stays.
        if(nValue > 10)
            txtValue.setText(nValue - 1 + "");
    }

    public int getDuration() {
        int nValue = Integer.parseInt(txtValue.getText().toString());
        return nValue;
    }

}
