package com.syvovio.cynero;

/**
 * The protocol that a device is reached by: the local network or MQTT.
 */
public enum Protocol {
    LAN,
    MQTT
}
