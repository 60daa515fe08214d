/*
 * A ListView with a pull-down header for refresh and a footer for loading more, both reported to
 * an IXListViewListener. A downward drag at the top grows the header. Releasing it at or past
 * pullHeight sets refreshing and calls onRefresh, and the header stays open until stopRefresh.
 * Scrolling to a stop on the last row, or tapping the footer, sets loading and calls onLoadMore
 * until stopLoadMore. The header is row 0, so the list's positions of data rows are one higher
 * than in the data.
 */
package com.peltavia.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。下拉头占第0行，所以数据行的位置要减1
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	private IXListViewListener listener;
	private TextView headerText, footerText;
	private boolean pullRefreshEnable = true, pullLoadEnable = true, refreshing, loading;
	private float lastY = -1;
	private int headerHeight;
	private int pullHeight;
	private String refreshTime;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The release threshold is 60dp in pixels; the footer's top and bottom padding is a
		// quarter of it.
		pullHeight = (int) (60 * getResources().getDisplayMetrics().density);
		LinearLayout header = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		// Height 0 hides the header until a pull; setHeaderHeight later changes this same layout
		// height.
		header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		LinearLayout footer = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setPadding(0, pullHeight / 4, 0, pullHeight / 4);
		footerText.setText("查看更多");
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
	}

	private void setHeaderHeight(int height) {
		// An upward drag can push the sum below zero, so the height clamps at 0.
		headerHeight = Math.max(0, height);
		headerText.getLayoutParams().height = headerHeight;
		headerText.requestLayout();
	}

	private void setHeaderText(String text) {
		headerText.setText(refreshTime == null ? text : text + "\n上次更新：" + refreshTime);
	}

	private void startLoadMore() {
		// The loading flag keeps a second request from starting while one is pending; with no
		// listener nothing starts.
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footerText.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header takes the move only while the first row is visible, and only if it is
			// already open or the finger moves down. Ordinary upward scrolling therefore passes
			// through.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || dy > 0)) {
				// Dividing by 1.8 adds resistance: a 90 px drag grows the header by 50 px.
				setHeaderHeight((int) (headerHeight + dy / 1.8f));
				setHeaderText(headerHeight >= pullHeight ? "松开刷新" : "下拉刷新");
				// Consuming the move keeps the list from scrolling while the header grows.
				return true;
			}
			break;
		// Any other action, such as up or cancel, ends the drag. At or past pullHeight with a
		// listener, it starts the refresh and holds the header at pullHeight; otherwise the header
		// closes.
		default:
			lastY = -1;
			if (headerHeight > 0 && !refreshing) {
				if (headerHeight >= pullHeight && listener != null) {
					refreshing = true;
					setHeaderHeight(pullHeight);
					setHeaderText("正在刷新...");
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部停下时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
