package discovery;

import app.device.Device2;

/**
 * What a DiscoveryService reports while it browses a service type, on the main thread.
 */
public interface DiscoveryListener {
    void onServiceFounded(String type, Device2 device);

    void onServiceLost(String type, Device2 device);

    void onStartSucceed(String type);

    void onStartFailed(String type, int errorCode);

    void onStopSucceed(String type);

    void onStopFailed(String type, int errorCode);
}
