// Stand-in for androidx.recyclerview's RecyclerView, which no registry here serves: the members
// the app calls. It keeps one holder per item (no recycling, no scrolling), binds them as soon as
// the adapter reports a change and lays them out as its LinearLayoutManager says: a list, a
// horizontal list or a grid.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null layout manager throws here, unlike RecyclerView, which accepts null and then lays out
     * no children.
     */
    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            dataSetChanged();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /** The adapter position of a child view, or NO_POSITION. */
    public int getChildAdapterPosition(View child) {
        // A view that is not one of the holders' item views gives NO_POSITION in this stub, unlike
        // RecyclerView, which throws IllegalArgumentException for a view that is not its direct
        // child.
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    @SuppressWarnings("unchecked")
    void dataSetChanged() {
        // Holders are bound at once, inside the notify call, in this stub, unlike RecyclerView,
        // which marks the data as changed and binds on its next layout pass.
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            removeView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // Only positions past the current holder count get a new holder, so an existing
                // holder is rebound even when getItemViewType now gives another type, unlike
                // RecyclerView, which creates holders per view type.
                ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
                holders.add(holder);
                addView(holder.itemView);
            }
            holders.get(i).position = i;
            adapter.onBindViewHolder(holders.get(i), i);
        }
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    void itemChanged(int position) {
        if (position >= 0 && position < holders.size()) {
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int[] content = arrange(width, height, false);
        setMeasuredDimension(
                resolveSize(content[0], widthSpec), resolveSize(content[1], heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l, b - t, true);
    }

    /**
     * Measures (and with place set, places) the children as the layout manager says; returns the
     * width and height of the content.
     */
    private int[] arrange(int width, int height, boolean place) {
        boolean horizontal = layoutManager != null && layoutManager.orientation == HORIZONTAL;
        int spans = layoutManager == null ? 1 : layoutManager.spanCount();
        int cellWidth = width / spans;
        int x = 0, y = 0, rowHeight = 0, contentWidth = 0;
        Rect offsets = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            offsets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                decoration.getItemOffsets(offsets, child, this, state);
            }
            LayoutParams lp = child.getLayoutParams();
            int insetX = offsets.left + offsets.right;
            int insetY = offsets.top + offsets.bottom;
            if (horizontal) {
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), insetX, lp.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), insetY, lp.height));
            } else {
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), insetX, lp.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), insetY, lp.height));
            }
            int column = horizontal ? 0 : i % spans;
            if (!horizontal && column == 0 && i > 0) {
                y += rowHeight;
                rowHeight = 0;
            }
            int left = horizontal ? x : column * cellWidth;
            if (place) {
                child.layout(left + offsets.left, y + offsets.top,
                        left + offsets.left + child.getMeasuredWidth(), y + offsets.top + child.getMeasuredHeight());
            }
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + insetY);
            if (horizontal) {
                x += child.getMeasuredWidth() + insetX;
            } else {
                contentWidth = Math.max(contentWidth, (column + 1) * cellWidth);
            }
        }
        return horizontal ? new int[]{x, rowHeight} : new int[]{contentWidth, y + rowHeight};
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.dataSetChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null) {
                recyclerView.itemChanged(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int orientation = VERTICAL;

        int spanCount() {
            return 1;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }
}
