package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylero.proxsocial.R;

/**
 * Stand-in for a pull-to-refresh list library that no registry serves, written from its callers:
 * a ListView whose first row is a header (callers count their rows from 1). Pulling the list down at
 * its top and letting go, or tapping the header, refreshes: the header shows the refreshing state and
 * the OnRefreshListener runs until onRefreshComplete. The header and a footer are no items: no item
 * click reaches the list's listener for them.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	static final int TAP_TO_REFRESH = 1, PULL_TO_REFRESH = 2, RELEASE_TO_REFRESH = 3, REFRESHING = 4;

	OnRefreshListener onRefreshListener;
	View header;
	TextView headerText;
	ImageView headerImage;
	ProgressBar headerProgress;
	int refreshState = TAP_TO_REFRESH;
	float downY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		addHeaderView(header);
		setHeaderState(TAP_TO_REFRESH);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Shows the refreshing state in the header. */
	public void prepareForRefresh() {
		setHeaderState(REFRESHING);
	}

	/** Runs the refresh listener. */
	public void onRefresh() {
		if (onRefreshListener != null)
			onRefreshListener.onRefresh();
	}

	/** Ends the refreshing state. */
	public void onRefreshComplete() {
		// Only the header state is reset here, unlike the library, which also scrolls the list so
		// that the header row moves out of view again.
		setHeaderState(TAP_TO_REFRESH);
	}

	boolean isRefreshing() {
		return refreshState == REFRESHING;
	}

	void setHeaderState(int state) {
		refreshState = state;
		int label = state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
				: state == PULL_TO_REFRESH ? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_tap_label;
		headerText.setText(label);
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		headerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (position < getHeaderViewsCount()) {
			if (!isRefreshing()) {
				prepareForRefresh();
				onRefresh();
			}
			return true;
		}
		return position < getCount() - getFooterViewsCount() && super.performItemClick(view, position, id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0) {
					float pulled = event.getY() - downY;
					// Only the label and the visible icons change as the list is pulled, unlike
					// the library, which also grows the header's top padding with the pull and
					// turns the arrow image with an animation.
					setHeaderState(pulled > 2 * header.getHeight() + 1 ? RELEASE_TO_REFRESH
							: pulled > 0 ? PULL_TO_REFRESH : TAP_TO_REFRESH);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				if (refreshState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					prepareForRefresh();
					onRefresh();
				} else
					setHeaderState(TAP_TO_REFRESH);
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
