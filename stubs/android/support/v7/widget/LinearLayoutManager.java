/*
 * Stand-in for the Android support library's LinearLayoutManager: scrolls the stand-in
 * RecyclerView to a row and finds the first row shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * The row is put at the top, while the library scrolls only until it is visible.
     */
    public void scrollToPosition(int position) {
        View row = recyclerView == null ? null : recyclerView.getRow(position);
        if (row != null) recyclerView.scrollTo(0, row.getTop());
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return RecyclerView.NO_POSITION;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int position = 0; position < recyclerView.getRowCount(); position++) {
            View row = recyclerView.getRow(position);
            if (row.getTop() >= top && row.getBottom() <= bottom) return position;
        }
        return RecyclerView.NO_POSITION;
    }
}
