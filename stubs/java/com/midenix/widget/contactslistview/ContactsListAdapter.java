package com.midenix.widget.contactslistview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// Placeholder until its issue writes the adapter (stand-in for a library that no registry serves).
public class ContactsListAdapter extends BaseAdapter {
	public ContactsListAdapter(LayoutInflater inflater, BaseAdapter adapter) {
	}

	public int getCount() { return 0; }

	public Object getItem(int position) { return null; }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
