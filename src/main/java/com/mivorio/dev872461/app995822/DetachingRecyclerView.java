/*
 * A RecyclerView that drops its adapter each time it is detached from a window, so a detached list
 * keeps no adapter, and through it no data.
 */
package com.mivorio.dev872461.app995822;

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

    @Override
    public void onDetachedFromWindow() {
        // The superclass's detach handling runs first. Passing true to swapAdapter also removes
        // and recycles the views the old adapter had bound.
        super.onDetachedFromWindow();
        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
