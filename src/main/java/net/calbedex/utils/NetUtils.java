package net.calbedex.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reserves local ports for their requesters and finds this machine's addresses.
 * Every method that touches the reservations is synchronized, so several clients can reserve at
 * once.
 */
public final class NetUtils {
    private static final int FIRST_PORT = 20000;
    private static final int LAST_PORT = 20999;

    private static final Map<Integer, PortRequester> reservedPorts = new HashMap<>();
    /**
     * Ports are handed out in turn from the last one given, so a port just freed, which may still
     * be in TIME_WAIT, is not the next one handed out.
     */
    private static int lastPort = LAST_PORT;

    private NetUtils() {
    }

    /**
     * Reserves for the requester a port of the range that no requester holds and that can be
     * bound here.
     *
     * @throws IOException when every port of the range is reserved or in use
     */
    public static synchronized int getAvailablePortByRange(PortRequester requester) throws IOException {
        // There is at most one pass over the 1000 ports of the range, starting just after the last
        // one handed out.
        for (int tried = 0; tried <= LAST_PORT - FIRST_PORT; tried++) {
            // The port wraps from 20999 to 20000. Because lastPort starts at LAST_PORT, the first
            // port handed out is 20000.
            lastPort = lastPort < LAST_PORT ? lastPort + 1 : FIRST_PORT;
            if (!reservedPorts.containsKey(lastPort) && canBind(lastPort)) {
                reservedPorts.put(lastPort, requester);
                return lastPort;
            }
        }
        throw new IOException(String.format("No available port between %s and %s", FIRST_PORT, LAST_PORT));
    }

    public static synchronized void freePort(PortRequester requester, int port) {
        // The port is removed only if this requester holds it. Freeing a port held by another
        // requester does nothing.
        reservedPorts.remove(port, requester);
    }

    public static synchronized void freePorts(PortRequester requester) {
        // Owners are compared by identity, and every port the requester holds is freed.
        reservedPorts.values().removeIf(owner -> owner == requester);
    }

    /**
     * Returns an IPv4 address of this machine, a loopback one only when there is no other, or
     * null when the machine has none. Reads the network interfaces, so it works where the host
     * name does not resolve.
     */
    public static InetAddress getIPv4InetAddress() throws SocketException {
        InetAddress loopbackAddress = null;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    if (!address.isLoopbackAddress()) {
                        // The first non-loopback IPv4 address wins, so the order of the interfaces
                        // decides which one is returned.
                        return address;
                    }
                    // A loopback address is kept only as a fallback, and a later one overwrites an
                    // earlier one.
                    loopbackAddress = address;
                }
            }
        }
        return loopbackAddress;
    }

    /**
     * Binds without SO_REUSEADDR, so a port still in TIME_WAIT counts as in use, as it does for
     * the client socket that binds it.
     */
    private static boolean canBind(int port) {
        try (ServerSocket serverSocket = new ServerSocket()) {
            serverSocket.setReuseAddress(false);
            // The port is bound on the wildcard address, so a port bound on any local address
            // counts as in use.
            serverSocket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            // Any failure to bind, not only a port in use, makes the port count as unavailable.
            return false;
        }
    }
}
