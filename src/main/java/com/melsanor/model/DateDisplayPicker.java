/*
 * Text view that opens a date dialog when tapped and shows the picked date. The dialog starts on
 * the current day and cannot go past the present moment. On a pick, onDateSet formats the date in
 * the default locale style and stores it in the public date field and in the view's text.
 */
package com.melsanor.model;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener{
    private Context _context; 

    public String date;

    /**
     * Only this constructor sets date to an empty string; with the other two, date stays null
     * until a date is picked.
     */
    public DateDisplayPicker(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this._context = context;
        date="";
        setAttributes();
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
        setAttributes(); 
        setGravity(Gravity.CENTER_HORIZONTAL);
    }
    public DateDisplayPicker(Context context) {
        super(context);
        this._context = context;
        setAttributes();
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    private void setAttributes(){  
        setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                showDateDialog();
            }
        }
        );
       }

    /**Shows a date picker dialog.
     */
    private void showDateDialog(){
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based like the dialog's month argument, so the current date
        // carries over without any adjustment.
        DatePickerDialog dp = new DatePickerDialog(_context, this, c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH) );
        // The limit is the current time in milliseconds, taken each time the dialog opens.
        dp.getDatePicker().setMaxDate(new Date().getTime());
        dp.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        DateFormat df = DateFormat.getDateInstance();//Use the default formatting
        // The Date constructor counts years from 1900 and months from zero, matching the
        // zero-based monthOfYear, so only the year needs the 1900 offset.
        date = df.format(new Date(year - 1900, monthOfYear, dayOfMonth)).toString();
        setText(date);
    }
}
