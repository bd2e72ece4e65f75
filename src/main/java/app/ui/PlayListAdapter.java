/*
 * Lists playlists by name and item count and reports three kinds of tap through separate listener
 * interfaces: the row itself, its play button and its delete button. Each listener is optional,
 * and a tap with none registered does nothing. The adapter reads the list it was given and never
 * edits it, so whoever edits that list must notify the adapter.
 */
package app.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.PlayListItem;
import common.LayoutIds;
import common.ViewIds;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.PlayListViewHolder> {
    private OnPlayClickListener playListener;
    private OnDeleteClickListener deleteListener;
    private OnItemClickListener itemListener;
    private final ArrayList<PlayListItem> items;

    public PlayListAdapter(ArrayList<PlayListItem> items) {
        Log.i("PlayListAdapter", "PlayListAdapter");
        this.items = items;

    }

    @Override
    public PlayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("PlayListAdapter", "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_playlist, parent, false);
        PlayListViewHolder holder = new PlayListViewHolder(view);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps read the position at tap time, unlike the button handlers set during
                // binding.
                int position = holder.getAdapterPosition();
                if(itemListener != null) {
                    itemListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PlayListViewHolder holder, int position) {
        // The play and delete handlers capture this bind-time position, so if items move without a
        // rebind, those handlers report the old index.
        int pos = holder.getAdapterPosition();
        Log.i("PlayListAdapter", "onBindViewHolder position:" + pos);

        DecimalFormat df = new DecimalFormat("0.00"); //格式化小数
        holder.nameView.setText(items.get(pos).getName());
        // The count is shown as the number followed by a fixed suffix character.
        holder.countView.setText(Integer.toString(items.get(pos).getCount())+"个");

        // The buttons get new handlers on every bind, which replace those from the holder's
        // previous row.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playListener!=null){
                    playListener.onPlayClick(pos);
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteListener!=null){
                    deleteListener.onDeleteClick(pos);
                }
            }
        });

    }
    public void setItemListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }
    public void setPlayListener(OnPlayClickListener listener) {
        this.playListener = listener;
    }
    public void setDeleteListener(OnDeleteClickListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public int getItemCount() {
        Log.i("PlayListAdapter", "getItemCount :" + items.size());

        // There are no extra rows, so positions map one to one onto items.
        return items.size();
    }



    public static class PlayListViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView countView;
        Button playButton;
        Button deleteButton;

        public PlayListViewHolder(View v) {
            super(v);
            nameView = v.findViewById(ViewIds.playlist_name);
            countView = v.findViewById(ViewIds.playlist_count);
            playButton=v.findViewById(ViewIds.btn_play);
            deleteButton=v.findViewById(ViewIds.btn_delete);

        }
    }

    public interface OnPlayClickListener {
        void onPlayClick(int position);
    }
    public interface OnDeleteClickListener{
        void onDeleteClick(int position);
    }
    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
