package com.syvovio.cynero;

/**
 * What the smart-device library reports of its MQTT connection: an event code and its data.
 */
public interface MqttEventListener {
    void onEvent(int code, byte[] data);
}
