package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.cylero.proxsocial.R;

/**
 * Stand-in for a pull-to-refresh list library that no registry serves, written from its callers:
 * a PullToRefreshListView with a footer row. Scrolling to the end of the list calls the
 * OnLoadMoreListener, and the footer shows progress until onLoadMoreComplete.
 */
public class PullAndLoadListView extends PullToRefreshListView implements AbsListView.OnScrollListener {
	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	OnLoadMoreListener onLoadMoreListener;
	ProgressBar footerProgress;
	boolean loadingMore;
	int scrollState = SCROLL_STATE_IDLE;

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		footerProgress = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);
		footerProgress.setVisibility(View.GONE);
		addFooterView(footer);
		// Registering itself this way means a caller's later setOnScrollListener replaces this
		// listener and load-more stops, unlike the library, whose list keeps its own scroll
		// listener and passes scroll events on to the caller's.
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	/** Ends the loading state that reaching the end started. */
	public void onLoadMoreComplete() {
		loadingMore = false;
		footerProgress.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll by the user reaches the end: a list that fits on the screen loads nothing more.
		boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
		if (onLoadMoreListener != null && atEnd && scrollState != SCROLL_STATE_IDLE && !loadingMore && !isRefreshing()) {
			loadingMore = true;
			footerProgress.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}
}
