/*
 * Shows playlist items by name, followed by one extra trailing add row, and tracks which item row
 * is checked. getItemCount reports one more than the item list, and onBindViewHolder tells the
 * trailing row apart by its position equalling items.size(). A tap on any row goes to the optional
 * listener with its position. A tap on an item row also calls select, which records the newly and
 * previously checked positions and rebinds every row so the check icons follow.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.PlayListItem;
import common.DrawableIds;
import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

import java.util.ArrayList;

public class ControlListAdapter extends RecyclerView.Adapter<ControlListAdapter.ControlViewHolder> {
    private Context context;
    private final ArrayList<PlayListItem> items;
    private OnItemClickListener listener;
    private final LayoutInflater inflater;
    /**
     * -1 means no row has been checked yet; uncheckedPosition holds the row that was checked
     * before the current one.
     */
    private int checkedPosition = -1;
    private int uncheckedPosition = -1;

    public ControlListAdapter(Context context, ArrayList<PlayListItem> items) {
        android.util.Log.i("ControlListAdapter", "GroupListAdapter");
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ControlListAdapter.ControlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        android.util.Log.i("ControlListAdapter", "onCreateViewHolder");
        View view = inflater.inflate(LayoutIds.item_control, parent, false);
        ControlViewHolder holder = new ControlViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it follows rows that have moved.
                // The add row at items.size() reaches the listener but is never selected.
                int position = holder.getAdapterPosition();
                if (listener != null) {
                    listener.onItemClick(position);
                }
                if (position != items.size()) {
                    select(position);
                }
            }
        });
        return holder;
    }

    public void select(int position) {
        // Tapping the already checked row changes nothing. Trace: select(0) from none sets checked
        // to 0; select(2) sets unchecked to 0 and checked to 2; select(0) then sets unchecked to 2
        // and checked to 0.
        if (position != checkedPosition && checkedPosition != -1) {
            uncheckedPosition = checkedPosition;
            checkedPosition = position;
        } else if (checkedPosition == -1) {
            checkedPosition = position;
        }
        // A full rebind is needed because both the old and the new checked rows must redraw their
        // icons.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ControlViewHolder holder, int position) {
        int safePosition = holder.getAdapterPosition();
        android.util.Log.i("ControlListAdapter", "onBindViewHolder position:" + safePosition);
        if (safePosition != items.size()) {
            String string = items.get(safePosition).getName();
            // Names over five characters are cut to their first five plus an ellipsis, so Bedroom
            // becomes Bedro...; a null name would throw here.
            if (string.length() > 5) {
                String strSubstring = string.substring(0, 5);
                string = strSubstring + "...";
            }
            holder.titleView.setText(string);
            holder.checkView.setVisibility(View.VISIBLE);
            holder.iconView.setBackgroundResource(DrawableIds.ic_group);
            // -2 is WRAP_CONTENT and rule 14 is CENTER_HORIZONTAL. Item rows center the icon
            // horizontally and push it down 15dp, while the add row also adds rule 15,
            // CENTER_VERTICAL. Fresh params are set on each bind because holders are recycled
            // between both kinds of row.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            layoutParams.addRule(14);
            holder.iconView.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) holder.iconView.getLayoutParams();
            iconParams.topMargin = dpToPx(15);
            holder.iconView.setLayoutParams(iconParams);
            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) holder.titleView.getLayoutParams();
            titleParams.topMargin = dpToPx(0);
            titleParams.bottomMargin = dpToPx(5);
            holder.titleView.setLayoutParams(titleParams);
            android.util.Log.d("ControlListAdapter", "unCheckPosition position:" + uncheckedPosition);
            android.util.Log.d("ControlListAdapter", "checkPosition position:" + checkedPosition);
            // The previous row is tested first, so if both fields name the same row, that row
            // shows as unchecked.
            if (uncheckedPosition == safePosition) {
                holder.checkView.setBackgroundResource(DrawableIds.ic_unchecked);
            } else if (checkedPosition == safePosition) {
                holder.checkView.setBackgroundResource(DrawableIds.ic_checked);
            } else {
                holder.checkView.setBackgroundResource(DrawableIds.ic_unchecked);
            }
            return;
        }
        // Only the trailing row reaches here. It hides the check icon and shows the add icon and
        // the add label instead of a name.
        if (safePosition == items.size()) {
            holder.checkView.setVisibility(View.GONE);
            holder.iconView.setBackgroundResource(DrawableIds.ic_add);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            layoutParams.addRule(14);
            layoutParams.addRule(15);
            holder.iconView.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams relativeLayout = (ViewGroup.MarginLayoutParams) holder.titleView.getLayoutParams();
            relativeLayout.topMargin = dpToPx(10);
            relativeLayout.bottomMargin = dpToPx(5);
            holder.titleView.setLayoutParams(relativeLayout);
            holder.titleView.setText(StringIds.add_group);
        }
    }

    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: 15dp at density 2.75 gives 41.25, so 41 px.
        return (int) (dp * density);
    }

    @Override
    public int getItemCount() {
        android.util.Log.i("ControlListAdapter", "getItemCount :" + items.size());
        // The extra slot is the trailing add row.
        return items.size() + 1;
    }

    public static class ControlViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private ImageView checkView;
        private View rootView;

        public ControlViewHolder(View v) {
            super(v);
            titleView = v.findViewById(ViewIds.control_name);
            checkView = v.findViewById(ViewIds.control_check);
            iconView = v.findViewById(ViewIds.control_icon);
            rootView = v;
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
