// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh): a small working replacement.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Hosts one content child (from the layout file). Pulling down while the content is at its top shows
 * the header and, released past the header's height, calls onRefresh; pulling up at the bottom does
 * the same with the footer and onLoadMore. finishRefresh/finishLoadMore put the content back.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int DRAG_NONE = 0, DRAG_DOWN = 1, DRAG_UP = 2;

    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private final int barHeight;
    private final int touchSlop;
    private float downY;
    private int drag = DRAG_NONE;
    private float offset;
    private boolean refreshing, loading;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (this.header != null) removeView(this.header.getView());
        this.header = header;
        addBar(header.getView(), Gravity.TOP);
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter footer) {
        if (this.footer != null) removeView(this.footer.getView());
        this.footer = footer;
        addBar(footer.getView(), Gravity.BOTTOM);
        return this;
    }

    private void addBar(View bar, int gravity) {
        bar.setVisibility(GONE);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight, gravity));
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (refreshing) {
            refreshing = false;
            moveTo(0);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (loading) {
            loading = false;
            moveTo(0);
        }
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            drag = DRAG_NONE;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && drag == DRAG_NONE) {
            startDrag(ev.getY());
        }
        return drag != DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                drag = DRAG_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drag == DRAG_NONE && !startDrag(ev.getY())) return true;
                float pulled = (ev.getY() - downY) / 2;
                if (drag == DRAG_DOWN) {
                    moveTo(Math.min(Math.max(pulled, 0), barHeight * 3));
                    header.onPulling(offset >= barHeight);
                } else {
                    moveTo(Math.max(Math.min(pulled, 0), -barHeight * 3));
                    footer.onPulling(-offset >= barHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Starts a drag if the finger moved past the slop toward an edge the content has reached. */
    private boolean startDrag(float y) {
        View content = content();
        if (content == null || refreshing || loading) return false;
        float dy = y - downY;
        // A drag starts only once a header or footer has been set here, while the library supplies
        // default ones, so it can be pulled without them.
        if (dy > touchSlop && header != null && refreshListener != null && !canScroll(content, -1)) {
            drag = DRAG_DOWN;
        } else if (dy < -touchSlop && footer != null && loadMoreListener != null && !canScroll(content, 1)) {
            drag = DRAG_UP;
        } else {
            return false;
        }
        downY = y;
        return true;
    }

    private void release() {
        int was = drag;
        drag = DRAG_NONE;
        if (was == DRAG_DOWN && offset >= barHeight) {
            refreshing = true;
            moveTo(barHeight);
            header.onRefreshing();
            refreshListener.onRefresh(this);
        } else if (was == DRAG_UP && -offset >= barHeight) {
            loading = true;
            moveTo(-barHeight);
            footer.onLoading();
            loadMoreListener.onLoadMore(this);
        } else if (was != DRAG_NONE) {
            moveTo(0);
        }
    }

    /**
     * Sets the offset at once with no animation, so content, header and footer jump into place,
     * while the library scrolls them back smoothly after a short pull or when a refresh or load
     * finishes.
     */
    private void moveTo(float to) {
        offset = to;
        View content = content();
        if (content != null) content.setTranslationY(to);
        if (header != null) {
            header.getView().setVisibility(to > 0 ? VISIBLE : GONE);
            header.getView().setTranslationY(to - barHeight);
        }
        if (footer != null) {
            footer.getView().setVisibility(to < 0 ? VISIBLE : GONE);
            footer.getView().setTranslationY(to + barHeight);
        }
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((header == null || child != header.getView()) && (footer == null || child != footer.getView())) {
                return child;
            }
        }
        return null;
    }

    /** The content may wrap its list in other views, so any scrollable descendant counts. */
    private static boolean canScroll(View view, int direction) {
        if (view.canScrollVertically(direction)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == VISIBLE && canScroll(group.getChildAt(i), direction)) return true;
            }
        }
        return false;
    }
}
