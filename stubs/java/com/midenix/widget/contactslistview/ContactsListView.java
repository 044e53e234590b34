package com.midenix.widget.contactslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Stand-in for a contacts list library that no registry serves, written from its callers: a ListView
 * that shows a ContactsListAdapter's section headers and items. The spinned shadow is only remembered.
 */
public class ContactsListView extends ListView {
	boolean spinnedShadowEnabled;

	public ContactsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpinnedShadowEnabled(boolean enabled) {
		spinnedShadowEnabled = enabled;
	}
}
