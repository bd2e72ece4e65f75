package com.syvovio.cynero;

/**
 * What the smart-device library reports of the devices it manages.
 */
public interface DeviceListener {
    void onDeviceAdd(Device device);

    void onDeviceRemove(Device device);

    /** A device sent data to this manager. */
    void onCommandReceived(Device device, byte[] data);
}
