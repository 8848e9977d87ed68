package com.quatenix.hayati;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network, without a context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True while a network interface other than loopback is up. */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return (true);
            }
        } catch (SocketException e) {
        }
        return (false);
    }
}
