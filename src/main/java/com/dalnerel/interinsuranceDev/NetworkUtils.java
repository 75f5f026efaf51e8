package com.dalnerel.interinsuranceDev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network helpers that need no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }   // NetworkUtils()

    /**
     * Whether any network interface is up.
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        }
        catch (SocketException error) {
            // No interfaces to be had
        }

        return false;
    }   // isAvailable() [static]
}   // class NetworkUtils
