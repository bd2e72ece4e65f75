/*
 * Lists media items by name and marks the one whose name equals the selected string with a check
 * icon and accent-colored text. setSelected swaps that string and rebinds every row, which is the
 * only way the mark moves. The adapter has no tap handling of its own.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.MediaItem;
import common.Colors;
import common.LayoutIds;
import common.ViewIds;

import java.util.ArrayList;

public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.SelectableViewHolder> {
    private final ArrayList<MediaItem> items;
    /**
     * The match is by name, so every item sharing that name is marked, and null marks none.
     */
    String selected;
    ViewGroup parentView;

    public SelectableListAdapter(ArrayList<MediaItem> items,String selected) {
        android.util.Log.i("PlayListAdapter", "PlayListAdapter");
        this.items = items;
        this.selected = selected;
    }

    @Override
    public SelectableListAdapter.SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        android.util.Log.i("PlayListAdapter", "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_selectable, parent, false);
        SelectableViewHolder holder = new SelectableViewHolder(view);
        // Kept for the color lookups in onBindViewHolder, which therefore relies on a holder
        // having been created first.
        parentView=parent;
        return holder;
    }

    @Override
    public void onBindViewHolder(SelectableListAdapter.SelectableViewHolder holder, int position) {
        position = holder.getAdapterPosition();
        android.util.Log.i("PlayListAdapter", "onBindViewHolder position:" + position);


        holder.nameView.setText(items.get(position).getName());
        // Both branches set visibility and color, so a recycled holder never keeps the previous
        // row's mark.
        if(items.get(position).getName().equals(selected)){
            holder.checkView.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(parentView.getResources().getColor(Colors.accent));
        }else{
            holder.checkView.setVisibility(View.GONE);
            holder.nameView.setTextColor(parentView.getResources().getColor(Colors.text_normal));
        }

    }

    @Override
    public int getItemCount() {
        android.util.Log.i("PlayListAdapter", "getItemCount :" + items.size());

        return items.size();
    }

    public void setSelected(String selected) {
        this.selected = selected;
        // A full rebind is needed because both the old and the new marked rows change.
        notifyDataSetChanged();
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView checkView;


        public SelectableViewHolder(View v) {
            super(v);
            nameView = v.findViewById(ViewIds.item_name);
            checkView = v.findViewById(ViewIds.item_check);



        }
    }
}
