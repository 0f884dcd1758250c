/*
 * A RecyclerView that clears its adapter when it leaves a window, so a detached list no longer
 * keeps the adapter or its item views.
 */
package com.mivorio.dev614087.app1011310;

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
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views; once reattached, the list
        // shows nothing until a new adapter is set.
        swapAdapter(null, true);
    }
}
