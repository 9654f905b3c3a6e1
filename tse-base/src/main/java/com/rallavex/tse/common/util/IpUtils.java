/*
 * Picks an IPv4 address for this machine by walking the network interfaces, and falls back on the
 * loopback literal when no address qualifies or the lookup fails.
 */
package com.rallavex.tse.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpUtils {

    private static final Logger log = LoggerFactory.getLogger(IpUtils.class);

    public static final String LOCALHOST = "127.0.0.1";

    /**
     * The first non-loopback IPv4 address of an interface that is up, else 127.0.0.1.
     */
    public static String getLocalAddress() {
        try {
            // Interfaces are tried in the order the JDK lists them, so on a machine with several
            // the first qualifying one wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // An interface that has only IPv6 addresses is passed over.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("get local address error: {}", e.getMessage());
        }
        return LOCALHOST;
    }
}
