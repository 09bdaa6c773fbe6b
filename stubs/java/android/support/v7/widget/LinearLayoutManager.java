// Stand-in for the Android support library's LinearLayoutManager: hands the work to the
// framework's android.widget.ListView inside the RecyclerView it was set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Unlike the support library's class, this one extends no RecyclerView.LayoutManager.
 */
public class LinearLayoutManager {

    /** Set by RecyclerView.setLayoutManager. */
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the first row shown whole, or -1 when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        ListView list = recyclerView.listView;
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0, count = list.getChildCount(); i < count; i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** Scrolls the list so that the row at this position is at the top. */
    public void scrollToPosition(int position) {
        recyclerView.listView.setSelection(position);
    }
}
