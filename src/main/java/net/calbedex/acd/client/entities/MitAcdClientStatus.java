/*
 * Abstract snapshot of one client connection: the local and remote host and port plus a
 * MitAcdClientState. Values are set once in a constructor and only read back through getters,
 * since the class has no setters.
 */
package net.calbedex.acd.client.entities;

public abstract class MitAcdClientStatus {
    private String localHost;
    private Integer localPort;
    private String remoteHost;
    private Integer remotePort;
    private MitAcdClientState state;

    public MitAcdClientStatus(String localHost,
                              Integer localPort,
                              String remoteHost,
                              Integer remotePort,
                              MitAcdClientState state) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.state = state;
    }

    /**
     * Leaves localHost and localPort unset, so getLocalHost and getLocalPort return null for a
     * status built this way.
     */
    public MitAcdClientStatus(String remoteHost,
                              Integer remotePort,
                              MitAcdClientState state) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.state = state;
    }

    public String getLocalHost() {
        return localHost;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public MitAcdClientState getState() {
        return state;
    }
}
