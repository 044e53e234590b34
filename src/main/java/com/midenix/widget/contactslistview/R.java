package com.midenix.widget.contactslistview;

public final class R {
	// label views this package will use
	// users of this class are required to provide
	// layouts with these ids
	public static final class id {
		// label used to show section headers
		public static final int listTextView = 2131165429;
	}
	// users of this class must provide a view layout
	// called section_view for the section headers
	public static final class layout {
		public static final int section_view = 2131296334;
	}
}
