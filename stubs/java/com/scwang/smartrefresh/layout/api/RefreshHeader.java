// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh): a small working replacement.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/** The view shown above the content while it is pulled down and while refreshing. */
public interface RefreshHeader {
    View getView();

    /** Called while pulling; overThreshold tells whether releasing now starts a refresh. */
    void onPulling(boolean overThreshold);

    /**
     * The library's header has more callbacks.
     */
    void onRefreshing();
}
