// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh): a small working replacement.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/** The view shown below the content while it is pulled up and while loading more. */
public interface RefreshFooter {
    View getView();

    /** Called while pulling; overThreshold tells whether releasing now starts loading. */
    void onPulling(boolean overThreshold);

    /**
     * The library's footer has more callbacks.
     */
    void onLoading();
}
