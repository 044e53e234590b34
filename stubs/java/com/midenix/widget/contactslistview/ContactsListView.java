package com.midenix.widget.contactslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// Placeholder until its issue writes the list view (stand-in for a library that no registry serves).
public class ContactsListView extends ListView {
	public ContactsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpinnedShadowEnabled(boolean enabled) {
	}
}
