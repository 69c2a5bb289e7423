/*
 * A ListView that asks a listener for more rows when scrolling comes to rest at the end of the
 * list, and pauses Glide image requests during a fling. onScroll records where the visible window
 * ends and the item total. Once the list goes idle, onScrollStateChanged compares the two; at the
 * end it shows the footer, sets the loading flag and calls onLoadMore. No further request fires
 * until finishLoading clears the flag, and setLoadEnable(false) stops requests and updates the
 * footer. The footer comes from setFooterView or setFooterViews, which use the bundled
 * loadmorefooter layout when given null.
 */
package com.ty.safepolice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ty.safepolice.R;

public class LoadMorelistview extends ListView implements AbsListView.OnScrollListener {

    private Context context;
    /**
     * Index just past the last visible row; it equals totalItemCount when the end of the list is
     * on screen.
     */
    private int lastVisibleItem;
    private int totalItemCount;
    private boolean loading = false;
    private boolean loadEnable = true;
    private LayoutInflater inflater;
    private View footerView;
    private LoadMoreListener loadMoreListener;
    private ScrollBackListener scrollBackListener;
    private TextView loadMoreText;

    public LoadMorelistview(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public LoadMorelistview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public LoadMorelistview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        // The list is its own scroll listener, so outside code observes scrolling through
        // setOnScrollBack, which onScroll forwards to.
        setOnScrollListener(this);
    }

    @SuppressLint("InflateParams")
    private void initFooter() {
        inflater = LayoutInflater.from(context);
        footerView = inflater.inflate(R.layout.loadmorefooter, null, false);
        loadMoreText = (TextView) footerView.findViewById(R.id.loadmore_txt);
        addFooterView(footerView);
    }

    @Nullable
    public void setFooterViews(View headerView, View footerView) {
        // A non-null first view is also added with addFooterView, before the second, so it sits
        // above the second at the end of the list.
        if (headerView != null)
            addFooterView(headerView);
        setFooterView(footerView);
    }

    @Nullable
    public void setFooterView(View footerView) {
        if (footerView == null)
            initFooter();
        else {
            addFooterView(footerView);
            this.footerView = footerView;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 10, five visible and 15 items in all give 15 == 15, so an idle
        // stop here asks for more.
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
        if (scrollBackListener != null) {
            scrollBackListener.onScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void setOnScrollBack(ScrollBackListener listener) {
        this.scrollBackListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Requests resume when idle or finger-dragging and pause only during a fling, so rows
            // passed quickly don't start image loads.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://空闲
                if (context != null)
                    Glide.with(context).resumeRequests();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://滚动
                if (context != null)
                    Glide.with(context).resumeRequests();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING://直接手指离开屏幕.但屏幕还在滚动
                if (context != null)
                    Glide.with(context).pauseRequests();
                break;
        }

        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!loadEnable) {
                return;
            }
            // The flag stops repeated onLoadMore calls for the same end-of-list stop until
            // finishLoading resets it.
            if (!loading && loadMoreListener != null) {
                loading = true;
                footerView.setVisibility(View.VISIBLE);
                loadMoreListener.onLoadMore();
            }
        }
    }

    public void setLoadMoreListen(LoadMoreListener loadMoreListen) {
        this.loadMoreListener = loadMoreListen;
    }

    public void finishLoading() {
        loading = false;
    }

    /**
     * With the bundled footer, enabling sets the loading text, and disabling sets an empty text
     * after success or the no-more text otherwise. With a custom footer its first child is shown
     * or hidden, and any exception there is ignored.
     */
    public void setLoadEnable(boolean enable, boolean isSuccess) {
        this.loadEnable = enable;
        try {
            if (enable) {
                if (loadMoreText != null)
                    loadMoreText.setText("正在加载...");
                else
                    ((LinearLayout) footerView).getChildAt(0).setVisibility(VISIBLE);
            } else {
                if (loadMoreText != null) {
                    if (isSuccess)
                        loadMoreText.setText("");
                    else
                        loadMoreText.setText("没有更多");
                } else
                    ((LinearLayout) footerView).getChildAt(0).setVisibility(GONE);
            }
        } catch (Exception e) {

        }
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public interface ScrollBackListener {
        void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}
