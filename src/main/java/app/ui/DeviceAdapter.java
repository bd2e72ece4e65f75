package app.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.Device2;
import common.DrawableIds;
import common.LayoutIds;
import common.ViewIds;

import java.util.ArrayList;

/**
 * Lists devices with a check mark. Selection state is stored on each Device2, not in the adapter.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    private ArrayList<Device2> devices;
    private OnDeviceClickListener listener;
    private boolean multiSelect = false; // 是否处于多选模式

    public DeviceAdapter(ArrayList<Device2> deviceList) {
        this.devices = deviceList;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate layout when creating new ViewHolder
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_device, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);

        // Handle item click
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if(listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        position = holder.getAdapterPosition();
        Device2 device = devices.get(position);

        // Bind device data to views
        holder.nameView.setText(device.name);
        holder.rootView.setTag(position);

        // Shows the device's own selection, which the mode switches and the user's clicks set
        if(device.isSelected()) {
            holder.checkView.setBackgroundResource(DrawableIds.ic_checked);
        } else {
            holder.checkView.setBackgroundResource(DrawableIds.ic_unchecked);
        }

        // Set click listener to toggle selection state
        final int pos=position;
        // This replaces the click listener set in onCreateViewHolder. After binding, a click
        // toggles selection and OnDeviceClickListener is not called.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                devices.get(pos).setSelected(!devices.get(pos).isSelected());
                if(devices.get(pos).isSelected()) {
                    holder.checkView.setBackgroundResource(DrawableIds.ic_checked);
                } else {
                    holder.checkView.setBackgroundResource(DrawableIds.ic_unchecked);
                }
            }
        });
        Log.d("DeviceAdapter", "position:" + position + " device: tv_deviceName:" + devices.get(position).name + " tv_deviceAddress:" + devices.get(position).address + " tv_deviceDetails:" + devices.get(position).details);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public int getCount() {
        return devices.size();
    }

    /**
     * Drops the devices reported lost and rebinds the rest.
     */
    public void refresh() {
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).bRemoved) {
                devices.remove(i);
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Sets every device's selection to the new mode; a rebind later keeps what the user chose.
     */
    public void toggleSelectionMode() {
        multiSelect=!multiSelect;
        selectAll(multiSelect);
        notifyDataSetChanged(); // Refresh UI after toggling selection mode
    }

    public void exitSelectionMode() {
        multiSelect=false;
        selectAll(false);
        notifyDataSetChanged(); // Refresh UI after exiting selection mode
    }

    private void selectAll(boolean selected) {
        for (Device2 device : devices) {
            device.setSelected(selected);
        }
    }

    // Check if item at specified position is selected
    public boolean isSelected(int position) {
        // Reads the state stored on the device, which the mode switches and clicks change.
        return devices.get(position).isSelected();
    }

    // Define item click callback interface
    public interface OnDeviceClickListener{
        void onItemClick(int position);
    }

    // ViewHolder for device list item
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private View rootView;
        private ImageView checkView;

        public DeviceViewHolder(View v) {
            super(v);
            rootView=v;
            nameView = v.findViewById(ViewIds.device_name);
            checkView = v.findViewById(ViewIds.device_icon);

        }
    }
}
