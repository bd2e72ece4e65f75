// Stand-in for androidx.recyclerview's LinearLayoutManager (see RecyclerView.java here): the
// orientation that RecyclerView lays its children out in. Children are not scrolled, so the first
// visible one is the first child.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findFirstVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
    }
}
