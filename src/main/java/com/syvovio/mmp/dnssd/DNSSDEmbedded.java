/*
 * Browses one DNS-SD type at a time with JmDNS. browse stores the type and listener, holds a Wi-Fi
 * multicast lock, and on a new thread creates JmDNS and registers a service listener. An added
 * service is asked to resolve, a resolved one with an address is reported as found, and a removed
 * one as lost. stop releases the lock and, on another thread, removes the listener and closes
 * JmDNS. Every listener call is posted to the main thread, failures report -1 as their code, and
 * stop closes only a JmDNS that browse's thread has already stored.
 */
package com.syvovio.mmp.dnssd;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.device.Device2;
import discovery.DiscoveryListener;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * DNS-SD browsing on JmDNS, with the network work on its own threads and every callback on the
 * main thread. A found device's id is its service instance name, its name the "name" TXT entry
 * (the instance name without one), its address the first one it announces.
 */
public class DNSSDEmbedded implements DiscoveryService {
    private static final String TAG = "DNSSDEmbedded";
    /** The system property naming the address to browse on; the machine's own by default. */
    public static final String ADDRESS_PROPERTY = "dnssd.address";

    /**
     * Every DiscoveryListener call goes through this handler to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Android drops multicast packets to apps unless a multicast lock is held; this one is held
     * from browse until stop.
     */
    private WifiManager.MulticastLock multicastLock;
    private JmDNS jmdns;
    private String serviceType;
    private ServiceListener serviceListener;
    private DiscoveryListener listener;
    private String type;

    public DNSSDEmbedded(Context context) {
        this.context = context;
    }

    @Override
    public void browse(final String type, final DiscoveryListener listener) {
        this.type = type;
        this.listener = listener;
        // "_http._tcp" becomes "_http._tcp.local."; a type that ends in a dot is used as it is.
        serviceType = type.endsWith(".") ? type : type + ".local.";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Without a Wi-Fi service no lock is taken, and browsing goes on.
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock(TAG);
            multicastLock.acquire();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String address = System.getProperty(ADDRESS_PROPERTY);
                    // With no address property JmDNS chooses its own; an address that does not
                    // resolve throws an UnknownHostException, an IOException, which is reported as
                    // a start failure.
                    final JmDNS dns = address == null
                            ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address));
                    serviceListener = new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent event) {
                            // Asks for resolution with a 1000 ms timeout; the result arrives in
                            // serviceResolved.
                            dns.requestServiceInfo(event.getType(), event.getName(), 1000);
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent event) {
                            // Reported whether or not the removed service's info has an address.
                            final Device2 device = toDevice(event.getInfo());
                            mainHandler.post(() -> listener.onServiceLost(type, device));
                        }

                        @Override
                        public void serviceResolved(ServiceEvent event) {
                            final Device2 device = toDevice(event.getInfo());
                            // A service resolved without an address is not reported as found.
                            if (!device.address.isEmpty()) {
                                mainHandler.post(() -> listener.onServiceFounded(type, device));
                            }
                        }
                    };
                    dns.addServiceListener(serviceType, serviceListener);
                    // Stored only after the listener is registered, so stop can close it from then
                    // on.
                    jmdns = dns;
                    mainHandler.post(() -> listener.onStartSucceed(type));
                } catch (IOException e) {
                    Log.e(TAG, "browse failed", e);
                    mainHandler.post(() -> listener.onStartFailed(type, -1));
                }
            }
        }).start();
    }

    @Override
    public void stop() {
        // Cleared at once, so a second stop returns early.
        final JmDNS dns = jmdns;
        jmdns = null;
        // The lock is released on the caller's thread, even when there is no JmDNS to close.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        if (dns == null) {
            return;
        }
        // Copied so that the stop callbacks go to the listener and type of the browse being
        // stopped.
        final DiscoveryListener listener = this.listener;
        final String type = this.type;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dns.removeServiceListener(serviceType, serviceListener);
                    dns.close();
                    mainHandler.post(() -> listener.onStopSucceed(type));
                } catch (IOException e) {
                    mainHandler.post(() -> listener.onStopFailed(type, -1));
                }
            }
        }).start();
    }

    /**
     * An instance "Living Room" with the TXT entry name=TV becomes id "Living Room" and name "TV";
     * without that entry, the name is "Living Room" too. The address is the first one announced,
     * or empty if there is none.
     */
    private static Device2 toDevice(ServiceInfo info) {
        Device2 device = new Device2();
        device.id = info.getName();
        String name = info.getPropertyString("name");
        device.name = name != null ? name : info.getName();
        InetAddress[] addresses = info.getInetAddresses();
        device.address = addresses.length > 0 ? addresses[0].getHostAddress() : "";
        device.details = info.getNiceTextString();
        return device;
    }
}
