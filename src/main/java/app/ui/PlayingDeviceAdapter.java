/*
 * Lists download targets by name, each with a remove button and a status area driven by the item's
 * state number. onCreateViewHolder keeps the parent view so that onBindViewHolder can read colors
 * from its resources, which means binding relies on a holder having been created first. Remove
 * taps go to an optional listener with the row index; the adapter itself never removes an item.
 */
package app.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.DownloadItem;
import common.Colors;
import common.DrawableIds;
import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

import java.util.ArrayList;

public class PlayingDeviceAdapter extends RecyclerView.Adapter<PlayingDeviceAdapter.PlayingDeviceViewHolder> {
    private ArrayList<DownloadItem> devices;
    private ViewGroup parentView;
    private OnRemoveClickListener listener;

    public PlayingDeviceAdapter(ArrayList<DownloadItem> deviceList) {
        this.devices = deviceList;
    }

    @Override
    public PlayingDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate device item layout when creating new ViewHolder
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_playing_device, parent, false);
        PlayingDeviceViewHolder holder = new PlayingDeviceViewHolder(view);
        parentView=parent;
        return holder;
    }

    @Override
    public void onBindViewHolder(PlayingDeviceViewHolder holder, int position) {
        // The holder's current adapter position replaces the parameter, and the remove handler
        // below captures it at bind time.
        position = holder.getAdapterPosition();
        DownloadItem device = devices.get(position);
        // Initialize views with device data
        holder.nameView.setText(device.name);
        holder.rootView.setTag(position);
        // Configure remove button to notify the listener when clicked
        final int pos = position;
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onRemoveClick(pos);
                }
            }
        });
        Log.d("PlayingDeviceAdapter", "position:" + position + " device: tv_deviceName:" + devices.get(position).name + " tv_deviceAddress:" + devices.get(position).address);
        // Update status indicator based on current download state
        switch (devices.get(position).getState()) {
            // Each listed state sets the visibility of both views because holders are recycled. -1
            // hides both; 1 shows the item's status text in the accent color; 2 shows error text
            // and an error icon; 3 shows only the done icon. Any other state leaves both views as
            // the previous bind left them.
            case -1:
                holder.iconView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.GONE);
                break;
            case 1:
                holder.statusView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
                holder.statusView.setText(devices.get(position).getStatusText());
                holder.statusView.setTextColor(parentView.getResources().getColor(Colors.accent));
                holder.statusView.setBackgroundResource(DrawableIds.bg_status);
                break;
            case 2:
                holder.statusView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.statusView.setText(StringIds.status_error);
                holder.statusView.setTextColor(parentView.getResources().getColor(Colors.text_error));
                holder.iconView.setBackgroundResource(DrawableIds.ic_status_error);
                break;
            case 3:
                holder.iconView.setVisibility(View.VISIBLE);
                holder.statusView.setVisibility(View.GONE);
                holder.iconView.setBackgroundResource(DrawableIds.ic_status_done);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    // Define callback for remove button clicks
    public interface OnRemoveClickListener{
        void onRemoveClick(int position);
    }

    // Register callback for remove button clicks
    public void setRemoveListener(OnRemoveClickListener listener){
        // Only one listener is held: a later call replaces the earlier one, and null turns remove
        // taps off.
        this.listener = listener;
    }

    public static class PlayingDeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private View rootView;
        private ImageView iconView;
        private TextView statusView;
        private Button removeButton;

        public PlayingDeviceViewHolder(View v) {
            super(v);
            rootView=v;
            nameView = v.findViewById(ViewIds.device_name);
            iconView = v.findViewById(ViewIds.device_icon);
            statusView=v.findViewById(ViewIds.device_status);
            removeButton=v.findViewById(ViewIds.btn_remove);
        }
    }
}
