package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;

// Placeholder until its issue writes the list view (stand-in for a library that no registry serves).
public class PullAndLoadListView extends PullToRefreshListView {
	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
	}

	public void onLoadMoreComplete() {
	}
}
