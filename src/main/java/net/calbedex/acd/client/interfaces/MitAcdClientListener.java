package net.calbedex.acd.client.interfaces;

import net.calbedex.acd.client.tcp.MitAcdClient;

public interface MitAcdClientListener {
    // TODO: dejar un codigo que este bueno para el tipo de aplicacion
    int DEFAULT_KEEP_ALIVE_CODE = 9999;

    /**
     * Default returns 9999 for every client; override to give a client its own keep-alive code.
     */
    default int keepAliveCode(MitAcdClient mitAcdClient){
        return DEFAULT_KEEP_ALIVE_CODE;
    }

    /**
     * Called from the client constructor and in almost every log line, so it must not depend on
     * the client being connected.
     */
    String getClientIdentifier(MitAcdClient client);

    void onConnected(MitAcdClient client);

    /**
     * Called at most once per client, when the state first becomes Closed.
     */
    void onClosed(MitAcdClient client, DisconnectedReason reason);

    enum DisconnectedReason {
        /**
         * MitAcd {@link MitAcdClient#close()} manual method
         */
        Normal,
        /**
         * MitAcd {@link MitAcdClient} timeout when disconnected from remote
         */
        MitACDTimeOut,
        /**
         * Sent when connect() fails with any exception during initConnection.
         */
        Unable,
        RemoteLogout,
        /**
         * Connection sudden closed by remote host
         */
        ConnectionResetByPeer,
        /**
         * Message received was not per the specification(i.e: MitAcd messages have 4 bytes header, first byte is always 3 )
         */
        MessageReceptionDistored,
        /**
         * MitAcd ProcessRegistration response not success
         */
        RegistrationError,
        /**
         * Operative could not login into ACD system. Makes MitAcd connection to close
         */
        Disabled,
        Logout,
        RemoteManuallyClose,

        /**
         * MitAcd unexpected closed from remote station
         */
        MitACDConnectionClosed,

        /**
         * When remote host don't respond before the closing timeout is exceeded
         */
        RemoteTimeOut

    }
}
