package com.midenix.widget.contactslistview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for a contacts list library that no registry serves, written from its callers: wraps an
 * adapter whose items are already sorted by their text (getItem(i).toString()) and puts a section
 * header row (layout section_view, its listTextView showing the letter) before each run of items
 * whose text starts with a new letter. Item rows are the wrapped adapter's own views.
 */
public class ContactsListAdapter extends BaseAdapter {
	static final int TYPE_SECTION = 0, TYPE_ITEM = 1;

	LayoutInflater inflater;
	BaseAdapter linkedAdapter;
	// for each row: the wrapped adapter's position, or -1 for a header, and a header's letter
	ArrayList<Integer> rows = new ArrayList<Integer>();
	ArrayList<String> letters = new ArrayList<String>();

	public ContactsListAdapter(LayoutInflater inflater, BaseAdapter adapter) {
		this.inflater = inflater;
		this.linkedAdapter = adapter;
		String last = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			String text = item == null ? "" : item.toString();
			String letter = text.length() == 0 ? "" : text.substring(0, 1).toUpperCase();
			if (!letter.equals(last)) {
				rows.add(-1);
				letters.add(letter);
				last = letter;
			}
			rows.add(i);
			letters.add(null);
		}
	}

	public int getCount() {
		return rows.size();
	}

	public Object getItem(int position) {
		int linked = rows.get(position);
		return linked < 0 ? letters.get(position) : linkedAdapter.getItem(linked);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) < 0 ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return rows.get(position) >= 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int linked = rows.get(position);
		if (linked >= 0)
			return linkedAdapter.getView(linked, convertView, parent);
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.section_view, parent, false);
		((TextView) view.findViewById(R.id.listTextView)).setText(letters.get(position));
		return view;
	}
}
