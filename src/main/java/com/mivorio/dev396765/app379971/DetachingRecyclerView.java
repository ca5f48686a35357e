/*
 * A RecyclerView that runs the normal detach work and then swaps its adapter for null, so the
 * adapter is dropped each time the view leaves the window.
 */
package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The second argument to swapAdapter asks RecyclerView to remove and recycle the views the old
     * adapter created.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release the adapter once the view is detached
        swapAdapter(null, true);
    }
}
