/*
 * Binds a list of media items to rows that show each item's name and its size as readable text.
 * The list is held by reference, so its owner changes it and calls refresh to redraw the rows. A
 * tap on a row's remove button goes to the listener with that row's current adapter position;
 * removing the item is left to the listener.
 */
package app.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.LayoutIds;
import common.ViewIds;

import model.MediaItem;

import java.util.ArrayList;

/**
 * The files of a play list, each row with its name and size and a remove button that slides out
 * from the right.
 */
public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaViewHolder> {
    private final Context context;
    /**
     * Not copied; the owner's list is exactly what the rows show.
     */
    private final ArrayList<MediaItem> items;
    private OnMediaItemRemoveListener removeListener;

    public MediaItemAdapter(Context context, ArrayList<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.item_media, parent, false);
        // The listener asks the holder for its position when tapped, not when created, so it stays
        // right after rows move; it can be -1 while a layout update is pending.
        final MediaViewHolder holder = new MediaViewHolder(view);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on remove do nothing.
                if (removeListener != null) {
                    removeListener.onRemove(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        MediaItem item = items.get(position);
        holder.nameView.setText(item.getName());
        // formatFileSize turns the byte count into a short string with a unit, for the context's
        // locale.
        holder.sizeView.setText(Formatter.formatFileSize(context, item.getSize()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void refresh() {
        // Redraws every row at once, without per-item change animations.
        notifyDataSetChanged();
    }

    public void setOnRemoveListener(OnMediaItemRemoveListener listener) {
        this.removeListener = listener;
    }

    public interface OnMediaItemRemoveListener {
        void onRemove(int position);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView sizeView;
        Button removeButton;

        public MediaViewHolder(View v) {
            super(v);
            nameView = v.findViewById(ViewIds.media_name);
            sizeView = v.findViewById(ViewIds.media_size);
            removeButton = v.findViewById(ViewIds.btn_remove);
        }
    }
}
