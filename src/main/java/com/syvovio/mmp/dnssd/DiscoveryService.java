package com.syvovio.mmp.dnssd;

import discovery.DiscoveryListener;

/**
 * Browses a DNS-SD service type and reports the devices that offer it.
 */
public interface DiscoveryService {
    void browse(String type, DiscoveryListener listener);

    void stop();
}
