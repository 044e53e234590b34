package com.melsanor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cylero.proxsocial.R;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Lists users with checkboxes. chk_items is a parallel list indexed by row position, holding 1 for
 * checked and 0 for unchecked. It must be at least as long as items, or set() throws.
 */
public class StandardArrayAdapter extends BaseAdapter	implements Filterable{
	
	private final ArrayList<ParseUser> items;
	private final ArrayList<Integer> chk_items;
	private final Activity act;
	private final LayoutInflater inflater;

	public StandardArrayAdapter(Activity act, ArrayList<ParseUser> args, ArrayList<Integer> chk) {
		items = args;
		chk_items = chk;
		this.act = act;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		
		if (view == null) {
			
			view = inflater.inflate(R.layout.contract_row, null);
		}

		String name  = items.get(position).getString("name");

		TextView textUser = (TextView) view.findViewById(R.id.row_username);
		if (textUser != null) {
			textUser.setText(name);
		}
		CheckBox chkUser = (CheckBox) view.findViewById(R.id.row_chkItem);
		// The listener is replaced on every call, so a recycled checkbox writes to the position it
		// currently shows, not the one it was first built for. The old one is dropped first, so that
		// showing this position's check from chk_items does not write to the old position.
		chkUser.setOnCheckedChangeListener(null);
		chkUser.setChecked(chk_items.get(position) == 1);
		chkUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chk_items.set(position, 1);
				}
				else {
					chk_items.set(position, 0);
				}
				
			}
		});

		return view;
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Filter getFilter() {
		return null;
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}

}
