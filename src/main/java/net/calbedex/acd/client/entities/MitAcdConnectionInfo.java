package net.calbedex.acd.client.entities;

import java.nio.charset.Charset;

import net.calbedex.utils.entities.EndPoint;

/**
 * Info of params needed to stablish a connection with a {@link net.calbedex.acd.client.tcp.MitAcdClient}
 */
public class MitAcdConnectionInfo {
    /**
     * Both defaults are in milliseconds; the timeout is 15 intervals, 1000 * 15 = 15000.
     */
    public static final long DEFAULT_TIME_INTERVAL = 1000;//1s
    public static final long DEFAULT_TIME_OUT = DEFAULT_TIME_INTERVAL * 15;//15s

    /**
     * End point of MitAcdClient
     * Holds the remote host and port of the MitAcd connection
     */
    private EndPoint endPoint;

    /**
     * Interval time between ticks(keep alive messages) in milliseconds.
     */
    long keepAliveInterval;
    /**
     * Waiting time in milliseconds after a failed reconnection attempt
     */
    long reconnectInterval;
    /**
     * Time in milliseconds after which a failing reconnection closes the client
     */
    long closingTimeout;

    /**
     * Uses UTF-8 with 1000 ms keep-alive and reconnect intervals and a 15000 ms closing timeout.
     */
    public MitAcdConnectionInfo(String host, int port) {
        this(host, port, "UTF-8", DEFAULT_TIME_INTERVAL, DEFAULT_TIME_INTERVAL, DEFAULT_TIME_OUT);
    }

    public MitAcdConnectionInfo(String host, int port, String encoding, long keepAliveInterval, long reconnectInterval, long closingTimeout) {
        // Charset.forName throws for an unknown or unsupported encoding name, so a bad encoding
        // fails here rather than on first send.
        this.endPoint = new EndPoint(host, port, Charset.forName(encoding));
        this.keepAliveInterval = keepAliveInterval;
        this.reconnectInterval = reconnectInterval;
        this.closingTimeout = closingTimeout;
    }

    public long getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public long getClosingTimeout() {
        return closingTimeout;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }
}
