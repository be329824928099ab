/*
 * Adds load-more to a pull-to-refresh layout. After each layout pass until one is found, it
 * searches its descendants for the first ListView and becomes that list's scroll listener. When
 * the last row is reached, either by a scroll settling there or by a user scroll or fling, it
 * shows a footer and calls the load listener once. Only setLoading(false) allows the next call.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.util.DensityUtil;

/**
 * 下拉刷新（SwipeRefreshLayout）+ 上拉加载更多。
 * 布局完成后找到其中的 ListView（含 ExpandableListView），滑到最后一项时回调 OnLoadListener.onLoad，
 * 加载期间在列表底部显示“加载中...”，调用 setLoading(false) 后移除。
 */
public class RefreshLoadLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    /**
     * Stays null while the layout holds no ListView; no scroll listener is set then, so no load is
     * ever triggered.
     */
    private ListView mListView;
    private TextView mFooterView;
    private OnLoadListener mOnLoadListener;
    private boolean isLoading;
    /**
     * Lets onScroll tell a user scroll or fling from callbacks caused by layout or data changes,
     * which arrive while idle.
     */
    private int mScrollState = SCROLL_STATE_IDLE;

    public RefreshLoadLayout(Context context) {
        this(context, null);
    }

    public RefreshLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = DensityUtil.dip2px(context, 10);
        mFooterView = new TextView(context);
        mFooterView.setText("加载中...");
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mListView == null) {
            mListView = findListView(this);
            if (mListView != null) {
                // This replaces any scroll listener the list already had.
                mListView.setOnScrollListener(this);
            }
        }
    }

    /**
     * Goes through the children in order and descends into each group before its later siblings,
     * so the first ListView in that order wins.
     */
    private static ListView findListView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            }
            if (child instanceof ViewGroup) {
                ListView listView = findListView((ViewGroup) child);
                if (listView != null) {
                    return listView;
                }
            }
        }
        return null;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * 显示或移除底部的“加载中...”，不会触发 onLoad
     */
    public void setLoading(boolean loading) {
        // Repeating the current state returns early, so the footer is never added twice. The flag
        // is still recorded when no list has been found yet.
        if (isLoading == loading) {
            return;
        }
        isLoading = loading;
        if (mListView == null) {
            return;
        }
        if (loading) {
            mListView.addFooterView(mFooterView, null, false);
        } else {
            mListView.removeFooterView(mFooterView);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        // 停止滚动时停在最后一项
        if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            // Example: with 10 rows and last visible position 9 = 10 - 1, this loads. An empty
            // list never loads.
            loadData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 只响应用户的滑动，布局引起的回调不触发加载
        if (mScrollState != SCROLL_STATE_IDLE && totalItemCount > 0
                && firstVisibleItem + visibleItemCount == totalItemCount) {
            // Example: first 6 plus 4 visible equals 10 total, so this loads.
            loadData();
        }
    }

    private void loadData() {
        if (mOnLoadListener != null && !isLoading) {
            // The flag is set before onLoad runs, so scroll callbacks during or after it cannot
            // start a second load. The listener must call setLoading(false) when done.
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }
}
