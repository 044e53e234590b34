/*
 * Lets the user pick a birthday with up/down buttons for day, month and year, starting from
 * 1/1/1990 or from a preset string. The three TextViews hold the current values as text. Each
 * button handler parses its field, steps it within its bound and writes it back. getData joins the
 * fields in the same day/month/year form the constructor reads.
 */
package com.cylero.proxsocial;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BirthdayDialog extends Dialog {
	private Context pContext;
	
	TextView txtYear, txtMonth, txtDay;
	Button btnYearUp, btnYearDown, btnMonthUp, btnMonthDown, btnDayUp, btnDayDown;
	
	public BirthdayDialog(Context context, String pData) {
		super(context);

		pContext = context;

		// The layout must be set before the findViewById lookups below, or they find no views.
		setContentView(R.layout.dialog_birthday);

		setTitle("Birthday");
		txtYear = (TextView) findViewById(R.id.txtYear);
		txtMonth = (TextView) findViewById(R.id.txtMonth);
		txtDay = (TextView) findViewById(R.id.txtDay);
		
		// These defaults stay in place when pData is null or has fewer than three parts.
		txtYear.setText("1990");
		txtMonth.setText("1");
		txtDay.setText("1");
		// Preset date is in day/month/year form
		if(pData != null) {
			String[] data = pData.split("/");
			// For example, "15/6/1985" gives day 15, month 6 and year 1985; parts after the third
			// are ignored.
			if(data.length > 2) {
				txtDay.setText(data[0]);
				txtMonth.setText(data[1]);
				txtYear.setText(data[2]);
			}
		}
		
		btnDayUp = (Button) findViewById(R.id.btnDayUp);
		btnDayDown = (Button) findViewById(R.id.btnDayDown);
		btnDayUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nValue = Integer.parseInt(txtDay.getText().toString());
				// The day stops at 31 whatever month is shown.
				if (nValue < 31) {
					txtDay.setText("" + (nValue + 1));
				}
			}
		});
		btnDayDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nValue = Integer.parseInt(txtDay.getText().toString());
				if (nValue > 1) {
					txtDay.setText("" + (nValue - 1));
				}
			}
		});
		
		btnMonthUp = (Button) findViewById(R.id.btnMonthUp);
		btnMonthDown = (Button) findViewById(R.id.btnMonthDown);
		btnMonthUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nValue = Integer.parseInt(txtMonth.getText().toString());
				// The month is kept within 1 to 12.
				if (nValue < 12) {
					txtMonth.setText("" + (nValue + 1));
				}
			}
		});
		btnMonthDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nValue = Integer.parseInt(txtMonth.getText().toString());
				if (nValue > 1) {
					txtMonth.setText("" + (nValue - 1));
				}
			}
		});
		
		btnYearUp = (Button) findViewById(R.id.btnYearUp);
		btnYearDown = (Button) findViewById(R.id.btnYearDown);
		btnYearUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nValue = Integer.parseInt(txtYear.getText().toString());
				// The year has no upper bound; only stepping down is limited, to 1930.
				txtYear.setText("" + (nValue + 1));
			}
		});
		btnYearDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nValue = Integer.parseInt(txtYear.getText().toString());
				if (nValue > 1930) {
					txtYear.setText("" + (nValue - 1));
				}
			}
		});
		
	}
	
	/**
	 * The result uses the same order as the constructor's preset, so it can be passed back as
	 * pData.
	 */
	public String getData() {
		return txtDay.getText().toString() + "/" + txtMonth.getText().toString() + "/" + txtYear.getText().toString();
	}


}
