package de.norsavex.sl.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * LinearLayoutManager that survives a layout pass while the adapter's data is being changed from
 * another thread: RecyclerView then throws IndexOutOfBoundsException ("Inconsistency detected"),
 * which is logged here instead, and the next pass lays out the new data.
 */
public class ThreadSafeLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "ThreadSafeLayoutManager";

    public ThreadSafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "inconsistent adapter data during layout: " + e.getMessage());
        }
    }
}
