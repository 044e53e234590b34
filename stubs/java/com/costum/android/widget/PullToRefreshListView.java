package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// Placeholder until its issue writes the list view (stand-in for a library that no registry serves).
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
	}

	public void prepareForRefresh() {
	}

	public void onRefresh() {
	}

	public void onRefreshComplete() {
	}
}
