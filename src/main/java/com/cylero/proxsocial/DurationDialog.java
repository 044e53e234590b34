/*
 * Shows a dialog whose up and down buttons step a number in a text view, and getDuration reads
 * that number back. The text view is the only state: each handler parses its current text, so the
 * range is kept by the checks in the two handlers, and the value starts at 3.
 */
package com.cylero.proxsocial;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DurationDialog extends Dialog
{
    Button btnUp;
    Button btnDown;
    TextView txtValue;

    private Context pContext;

    public DurationDialog(Context context)
    {
        super(context);

        pContext = context;

        setContentView(R.layout.dialog_duration);
        setTitle("Duration");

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
        // The start value is also the upper bound, so Up does nothing until Down has been pressed.
        txtValue.setText("3");
    }

    void OnClickUp(View v) {
        int nValue = Integer.parseInt(txtValue.getText().toString());

        if(nValue < 3)
            txtValue.setText(nValue + 1 + "");
    }

    void OnClickDown(View v) {
        int nValue = Integer.parseInt(txtValue.getText().toString());

        // The bounds are 1 to 3: from 2, Down gives 1; from 1 the value stays 1.
        if(nValue > 1)
            txtValue.setText(nValue - 1 + "");
    }

    public int getDuration() {
        int nValue = Integer.parseInt(txtValue.getText().toString());
        return nValue;
    }

}
