/*
 * Keeps one TCP connection to a remote end point and exchanges framed string messages over it.
 * connect or connect(Socket) opens or adopts the socket, wraps its streams, notifies the listener
 * and starts a fixed-rate keep-alive; start must come after it and runs a single-thread receive
 * loop. The loop reads byte by byte, rebuilds each frame from its 4-byte TPKT header, parses a
 * SockMessage and passes it to the subclass in onMitAcdMessageReceived. Every failed send or read
 * queues the data and goes through checkReconnection, which retries initConnection until it
 * succeeds or the closing timeout closes the client. State, socket, streams and the pending queue
 * are shared by the receive thread, the keep-alive thread and callers, with most mutating methods
 * synchronized on the client.
 */
package net.calbedex.acd.client.tcp;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.calbedex.acd.client.entities.MitAcdClientState;
import net.calbedex.acd.client.entities.MitAcdClientStatus;
import net.calbedex.acd.client.entities.MitAcdConnectionInfo;
import net.calbedex.acd.client.entities.TPKTHeader;
import net.calbedex.acd.client.interfaces.MitAcdClientListener;
import net.calbedex.acd.client.interfaces.MitAcdClientListener.DisconnectedReason;
import net.calbedex.acd.client.util.SockMessage;
import net.calbedex.utils.ExecutorBuilder;
import net.calbedex.utils.NetUtils;
import net.calbedex.utils.PortRequester;
import net.calbedex.utils.log.CalbedexLogger;
import net.calbedex.utils.log.CalbedexLoggerImpl;

/**
 * MitAcd client, implements {@link #connect()} method to connect through Tcp Socket to
 * a Calbedex communication entity.
 * To receive response messages from other entity this class has an internal
 * {@link #receiveExecutorService}  which reads from the {@link #dataInputStream} of the current installed {@link #socket}.
 *
 * @param <T> {@link MitAcdClientListener} needed to notify events such as {@link MitAcdClientListener.DisconnectedReason}
 */
public abstract class MitAcdClient<S extends MitAcdClientStatus, T extends MitAcdClientListener> implements PortRequester {
    protected CalbedexLogger logger = CalbedexLoggerImpl.getLogger(MitAcdClient.class, "MitACD");

    // TODO: quizas no hace faltar tener como variables todas estas variables para despues hacer un DTO de estas
    protected MitAcdConnectionInfo mitAcdConnectionInfo;
    /**
     * The constructor calls it, so it must be non-null. It supplies the identifier used in logs
     * and in the executor name, and is notified from initConnection and close.
     */
    protected T mitAcdClientListener;

    /**
     * Written by the receive thread, the keep-alive path, send, checkReconnection and close. It is
     * volatile so that the receive loop sees Closed when another thread sets it. A new client
     * starts Disconnected.
     */
    private volatile MitAcdClientState state = MitAcdClientState.Disconnected;
    /**
     * Opened by initConnection or handed to connect(Socket). closeSocket and checkReconnection set
     * it back to null.
     */
    private Socket socket;
    /**
     * Rebuilt lazily by checkInitDataInputStream and checkInitDataOutPutStream whenever a dispose
     * has left the field null.
     */
    private DataInputStream dataInputStream;
    private DataOutputStream dataOutputStream;
    /**
     * Created on the first successful initConnection and reused after reconnections; its task only
     * sends while isRunning.
     */
    private ScheduledExecutorService sendKeepAliveExecutorService;
    /**
     * Stores time in milliseconds when reconnection was attempted.
     */
    private long lastAttemptReconnectionTime;
    /**
     * Local candidate port used as local port of client socket
     * This is needed to free unused port after socket is disconnected
     */
    private int localCandidatePort;

    /**
     * Holds every message whose send failed, in arrival order. sendPendingMessages drains it after
     * each successful initConnection, and close clears it.
     */
    private Queue<String> pendingMessages = new LinkedBlockingQueue<>();
    /**
     * Thread needed to listen for incoming messages
     */
    private ExecutorService receiveExecutorService;
    /**
     * True once connect(Socket) received a socket; initConnection then never opens a socket of its
     * own. Because checkReconnection sets socket to null, a reconnect of such a client throws Not
     * connected in initConnection.
     */
    private boolean isSocketServer;

    // TODO: crear una interfaz que obligue al cliente a tener un identificador unico
    public MitAcdClient(T mitAcdClientListener,
                        MitAcdConnectionInfo connectionInfo) {

        this.mitAcdClientListener = mitAcdClientListener;
        this.mitAcdConnectionInfo = connectionInfo;

        // Runs before the constructor finishes, so the listener gets a client that has no socket
        // or streams yet.
        String clientIdentifier = mitAcdClientListener.getClientIdentifier(this);
        String executorName = String.format("MitAcdClientService-%s-%s",
                getClass().getSimpleName(),
                clientIdentifier);

        logger.info("Building", executorName, clientIdentifier);
        // Its single thread runs the receive loop submitted by start.
        this.receiveExecutorService = ExecutorBuilder.buildNewSingleExecutorService(executorName);
    }

    /**
     * Call this only after a successful connect. Without a connected socket it throws
     * IllegalStateException and no receive loop starts.
     */
    public void start() throws IllegalStateException {
        initReceiveExecutorService();
    }

    /**
     * True when a closing timeout is set; a timeout of zero or less never closes the client.
     */
    protected boolean closeIfTimeOut() {
        return this.mitAcdConnectionInfo.getClosingTimeout() > 0;
    }

    @Override
    public String toString() {
        return String.format("ClosingTimeOut: %s, KeepAliveInterval: %s, reconnectionInterval: %s",
                this.mitAcdConnectionInfo.getClosingTimeout(),
                this.mitAcdConnectionInfo.getKeepAliveInterval(),
                this.mitAcdConnectionInfo.getReconnectInterval());
    }

    /**
     * A non-null socket is adopted as already connected and marks the client as socket-server; a
     * null socket acts like connect(). Any failure is logged and closes the client with reason
     * Unable rather than throwing.
     */
    public void connect(Socket socket) {
        if (socket != null) {
            this.isSocketServer = true;
            this.socket = socket;
        }

        try {
            initConnection();
        } catch (Exception e) {
            logger.error(e,
                    "connect",
                    String.format("Connecting to %s:%s from %s",
                            this.mitAcdConnectionInfo.getEndPoint().getHost(),
                            this.mitAcdConnectionInfo.getEndPoint().getPort(),
                            localCandidatePort)
            );
            close(DisconnectedReason.Unable);
        }
    }

    /**
     * Opens a new socket to the configured end point. Errors, including runtime ones from the
     * keep-alive setup, close the client with reason Unable instead of reaching the caller.
     */
    public void connect() {
        try {
            initConnection();
        } catch (Exception e) {
            logger.error(e,
                    "connect",
                    String.format("Connecting to %s:%s from %s",
                            this.mitAcdConnectionInfo.getEndPoint().getHost(),
                            this.mitAcdConnectionInfo.getEndPoint().getPort(),
                            localCandidatePort)
            );
            close(DisconnectedReason.Unable);
        }
    }

    public void close() {
        close(DisconnectedReason.Normal);
    }

    /**
     * Reserves a local port, obtains and checks the socket, sets the state, replaces the streams,
     * notifies onConnected, starts the keep-alive schedule once and flushes the queue. On
     * IOException the reserved port is freed and the exception rethrown to connect or
     * checkReconnection.
     */
    private void initConnection() throws IOException {
        localCandidatePort = NetUtils.getAvailablePortByRange(this);

        try {
            // Read before state is overwritten. A reconnect goes straight back to Listening so
            // keep-alives resume, while a first connect stays Connected until the receive loop
            // sets Listening.
            final boolean reconnecting = MitAcdClientState.Reconneting.equals(this.state);
            this.state = MitAcdClientState.Disconnected;

            if (!isSocketServer) {
                final String remoteHost = this.mitAcdConnectionInfo.getEndPoint().getHost();
                final int remotePort = this.mitAcdConnectionInfo.getEndPoint().getPort();

                NetUtils.getIPv4InetAddress();

                // A null local address lets the system pick the interface; only the local port is
                // fixed to the reserved candidate.
                socket = new Socket(remoteHost,
                        remotePort,
                        null,
                        localCandidatePort);

            }

            // This catches an adopted-socket client whose socket checkReconnection has cleared, as
            // well as an adopted socket that never connected.
            if (socket == null || !socket.isConnected()) {
                throw new IOException("Not connected");
            }

            if (reconnecting) {
                this.state = MitAcdClientState.Listening;
            } else {
                this.state = MitAcdClientState.Connected;
            }

            // Streams of a previous connection are closed before the new socket's streams are
            // wrapped.
            disposeDataInputStream();
            disposeDataOutPutStream();

            dataInputStream = new DataInputStream(socket.getInputStream());
            dataOutputStream = new DataOutputStream(socket.getOutputStream());

            // The listener hears of the connection before any keep-alive or queued message is
            // written.
            this.mitAcdClientListener.onConnected(MitAcdClient.this);

            // Scheduled once per client. The first run is immediate and later runs follow every
            // keepAliveInterval ms, but a run sends only while Listening. A keepAliveInterval of
            // zero or less makes scheduleAtFixedRate throw IllegalArgumentException, which connect
            // turns into a close with reason Unable.
            if (sendKeepAliveExecutorService == null) {
                sendKeepAliveExecutorService = ExecutorBuilder.buildNewSingleScheduledExecutorService("");
                sendKeepAliveExecutorService.scheduleAtFixedRate(() -> {
                    if (isRunning()) {
                        try {
                            sendKeepAlive();
                        } catch (Exception e) {
                            // The exception is caught so the periodic task survives; an exception
                            // escaping a scheduleAtFixedRate task cancels all its later runs.
                            logger.error(
                                    e,
                                    "KeepAliveThread",
                                    this.mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                            );
                        }
                    }
                }, 0, this.mitAcdConnectionInfo.getKeepAliveInterval(), TimeUnit.MILLISECONDS);
            }

            // Runs last so the queued data is written on the streams that were just created.
            sendPendingMessages();

        } catch (IOException e) {
            // The port is freed so a failed attempt does not keep it reserved; the caller decides
            // whether to close or retry.
            NetUtils.freePort(this, localCandidatePort);
            throw e;
        }

    }

    /**
     * Does nothing when the stream already exists or there is no socket.
     */
    private void checkInitDataOutPutStream() throws IOException {
        if (dataOutputStream == null && socket != null) {
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
        }
    }

    private void checkInitDataInputStream() throws IOException {
        if (dataInputStream == null && socket != null) {
            dataInputStream = new DataInputStream(socket.getInputStream());
        }
    }

    /**
     * Resends queued messages in FIFO order and stops at the first failure.
     */
    private void sendPendingMessages() {
        logger.info("sending pending messages");

        // A failed send has requeued its message and tried one reconnect, which flushed the queue
        // if it succeeded; the rest waits for the next successful initConnection.
        while (pendingMessages.size() > 0) {
            // poll removes the message before it is sent, and a failed send adds it again at the
            // tail. With queue A, B and A failing, the queue becomes B, A.
            String message = pendingMessages.poll();
            if (!send(message)) {
                return;
            }
        }
        // cleaning for unknown reasons some messages are kept in queue
        pendingMessages.clear();
    }

    /**
     * The state becomes Closed first, so that the receive loop, whose read fails as the socket
     * closes, stops instead of reconnecting; then the executors are stopped so that no keep-alive
     * or receive work uses the streams while they close. Synchronized with checkReconnection, so
     * no reconnect runs while the client closes.
     */
    synchronized
    public void close(DisconnectedReason reason) {
        // Repeated close calls notify the listener only once.
        final boolean notifyClosed = this.state != MitAcdClientState.Closed;
        this.state = MitAcdClientState.Closed;

        disposeReceiveExecutorService();
        disposeSendKeepAliveExecutorService();

        // disposeConnection already closes both streams and the socket; the two calls after it
        // mainly reset the stream fields to null.
        disposeConnection();
        disposeDataInputStream();
        disposeDataOutPutStream();

        if (pendingMessages != null) {
            pendingMessages.clear();
        }

        if (notifyClosed) {
            this.mitAcdClientListener.onClosed(this, reason);
        }

        NetUtils.freePorts(this);
    }

    /**
     * The candidate port is freed even when there is no socket. The field becomes null only when
     * the socket was still open.
     */
    private void closeSocket() {
        NetUtils.freePort(this, localCandidatePort);

        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error(e);
            }
            socket = null;
        }
    }

    /**
     * Once null, checkInitDataOutPutStream rebuilds it from the current socket on the next send.
     */
    private void disposeDataOutPutStream() {
        disposeClosable(dataOutputStream);
        dataOutputStream = null;
    }

    private void disposeClosable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Once null, checkInitDataInputStream rebuilds it on the next read or send.
     */
    private void disposeDataInputStream() {
        disposeClosable(dataInputStream);
        dataInputStream = null;
    }

    /**
     * shutdown lets a running keep-alive finish and stops later runs. The field stays non-null, so
     * a later initConnection on this client schedules nothing new.
     */
    private void disposeSendKeepAliveExecutorService() {
        if (sendKeepAliveExecutorService != null) {
            sendKeepAliveExecutorService.shutdown();
        }
    }

    /**
     * True only in Listening. It shares the monitor with send, close and checkReconnection, so the
     * keep-alive task waits while any of them runs.
     */
    synchronized
    public boolean isRunning() {
        return MitAcdClientState.Listening.equals(this.state);
    }

    public MitAcdClientState getMitAcdClientState() {
        return this.state;
    }

    public MitAcdConnectionInfo getMitAcdConnectionInfo() {
        return mitAcdConnectionInfo;
    }

    /**
     * The boolean result is dropped because a failed send is already queued.
     */
    protected void send(SockMessage sockMessage) {
        send(sockMessage.toString());
    }

    /**
     * Writes a 4-byte TPKT header, then the encoded body, and flushes. It returns true only after
     * the flush. A write error or a missing or unconnected socket queues the data, tries one
     * reconnect and returns false.
     */
    synchronized
    protected boolean send(final String data) {
        if (socket != null &&
                socket.isConnected()) {

            try {
                // Uses the end point's charset, UTF-8 with the short MitAcdConnectionInfo
                // constructor, not the platform default.
                final Charset encoding = this.mitAcdConnectionInfo.getEndPoint().getCharset();
                final byte[] data_bytes = data.getBytes(encoding);
                // 4 bytes of TPKT header plus the message
                final int length = 4 + data_bytes.length;
                // For a body that encodes to 10 bytes, the header carries length 14.
                final byte[] tpktHeaderBytes = new TPKTHeader(length).toNetworkByteArray();

                checkInitDataOutPutStream();
                checkInitDataInputStream();

                dataOutputStream.write(tpktHeaderBytes, 0, tpktHeaderBytes.length);
                dataOutputStream.write(data_bytes, 0, data_bytes.length);
                dataOutputStream.flush();

                logger.debug(CalbedexLogger.Direction.Out, "Mensaje", data);
                return true;
            } catch (Exception se) {
                logger.warn(
                        se,
                        "SendMessage",
                        String.format("Error sending MITACD Message %s , localPort: %s, remotePort: %s. Adding message to queue",
                                data,
                                socket.getLocalPort(),
                                socket.getPort()),
                        this.mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                );
                // The message is queued before the reconnect so a successful initConnection
                // resends it. The monitor is reentrant, so that resend can call send again on this
                // same thread.
                pendingMessages.add(data);
                checkReconnection();
            }
        } else {
            logger.error(
                    "SendMessage",
                    String.format("El socket esta desconectado, no pudo enviarse el mensaje %s", data,
                            this.mitAcdClientListener.getClientIdentifier(MitAcdClient.this))
            );

            // Same queue-and-reconnect path; on a Closed client checkReconnection returns at once
            // and the message stays queued.
            pendingMessages.add(data);
            checkReconnection();
        }

        return false;
    }

    /**
     * Subclass should implement message handling when a {@link SockMessage} is received.
     *
     * @param sockMessage received message
     */
    protected abstract void onMitAcdMessageReceived(SockMessage sockMessage);

    /**
     * Should return available information of the current client connection
     *
     * @return MitAcd client connection information
     */
    public abstract S getStatus();

    /**
     * Called by the keep-alive task only while Listening. The debug log is written whether or not
     * the send succeeded.
     */
    protected void sendKeepAlive() {
        SockMessage sockMessage = new SockMessage("{\"msg\": \"KA\"}");
        send(sockMessage);
        logger.debug(CalbedexLogger.Direction.Out,
                "SendKeepAlive",
                sockMessage.toString(),
                this.mitAcdClientListener.getClientIdentifier(MitAcdClient.this));
    }

    /**
     * These socket getters return null while no socket is held, for instance during a reconnect or
     * after close.
     */
    public InetAddress getRemoteHost() {
        return socket != null ? socket.getInetAddress() : null;
    }

    public Integer getRemotePort() {
        return socket != null ? socket.getPort() : null;
    }

    public InetAddress getHost() {
        return socket != null ? socket.getLocalAddress() : null;
    }

    public Integer getPort() {
        return socket != null ? socket.getLocalPort() : null;
    }

    /**
     * Reads {@link SockMessage} messages from server in a loop.
     *
     * @throws IllegalStateException if {@link #socket} is not connected. Please check if
     *                               you don't call {@link #connect()} method prior to {@link #start()}
     */
    private void initReceiveExecutorService() throws IllegalStateException {

        if (socket != null &&
                socket.isConnected()) {

            // The task runs on the receive thread until state is Closed. Bytes 1 to 4 of each
            // frame fill the header, and later bytes fill a body buffer sized from it.
            receiveExecutorService.submit(() -> {

                int countReadBytes = 0;
                byte[] tpktHeaderBytesArray = new byte[4];
                ByteBuffer mitAcdMessageByteBuffer = null;
                byte b;
                int realPduDataLength = 0;
                // Setting Listening here lets the keep-alive task start sending.
                this.state = MitAcdClientState.Listening;

                logger.info("Listening Started", mitAcdClientListener.getClientIdentifier(MitAcdClient.this));

                // Read errors do not end the loop; only close ends it, because close sets Closed.
                while (!MitAcdClientState.Closed.equals(this.state)) {
                    try {
                        checkInitDataInputStream();

                        logger.debug("Waiting for byte ...",
                                mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                        );
                        // Blocks for one byte. End of stream raises EOFException, which is handled
                        // like any other read error.
                        b = dataInputStream.readByte();
                        this.state = MitAcdClientState.Listening;
                        logger.debug(
                                String.format("MitAcd received byte: %s", b),
                                mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                        );

                    } catch (Exception e) {
                        // Any partial frame is dropped on a read error, so reading restarts at the
                        // next header.
                        if (mitAcdMessageByteBuffer != null) {
                            mitAcdMessageByteBuffer.clear();
                        }
                        mitAcdMessageByteBuffer = null;
                        countReadBytes = 0;

                        // After close, the read fails because the socket was closed; continue
                        // re-checks the loop condition, and the loop exits.
                        if (MitAcdClientState.Closed.equals(this.state)) {
                            continue;
                        }

                        logger.error(e,
                                String.format("MitAcd connection lost from %s", mitAcdConnectionInfo.getEndPoint()),
                                mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                        );

                        // Runs on the receive thread. After a failed attempt it sleeps here, and
                        // the next read on the still-closed stream fails again, so attempts repeat
                        // every reconnect interval until one succeeds or the timeout closes the
                        // client.
                        checkReconnection();
                        continue;
                    }
                    // Counts the bytes of the current frame from 1, header bytes included.
                    ++countReadBytes;

                    logger.debug(String.format("MitAcd received bytes count: %s",
                            countReadBytes,
                            mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                    ));

                    if (countReadBytes < 5) { // first 4 bytes are the TPKT header, its first byte is always 3
                        logger.debug("MitAcd received header byte",
                                mitAcdClientListener.getClientIdentifier(MitAcdClient.this));

                        // A first byte other than the TPKT version closes the client, and the loop
                        // then ends because the state is Closed.
                        if (countReadBytes == 1 && b != TPKTHeader.VERSION) {

                            close(DisconnectedReason.MessageReceptionDistored);
                            continue;
                        }
                        tpktHeaderBytesArray[countReadBytes - 1] = b;
                        continue;
                    }

                    if (mitAcdMessageByteBuffer == null) {
                        // The header length covers header and body. A length of 9 gives a 5-byte
                        // body, filled while countReadBytes runs from 5 to 9.
                        realPduDataLength = TPKTHeader.buildFromNetworkByteArray(tpktHeaderBytesArray, 0).getLength();
                        if (realPduDataLength <= 4) { // length includes the 4 header bytes and at least one data byte follows
                            close(DisconnectedReason.MessageReceptionDistored);
                            continue;
                        }
                        mitAcdMessageByteBuffer = ByteBuffer.allocate(realPduDataLength - 4);
                    }

                    logger.debug(
                            String.format("MitAcd received message byte %s/%s",
                                    countReadBytes,
                                    realPduDataLength),
                            mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                    );

                    // The buffer cannot overflow: the frame completes when the count equals the
                    // header length, which is exactly when the buffer is full.
                    mitAcdMessageByteBuffer.put(b);

                    if (countReadBytes == realPduDataLength) {
                        // The backing array holds exactly the body because the buffer was
                        // allocated to that size.
                        byte[] mitAcdMessageByteArray = mitAcdMessageByteBuffer.array();
                        SockMessage sockMessage;
                        try {
                            logger.debug(
                                    String.format("Message received %s",
                                            new String(mitAcdMessageByteArray, "UTF-8")),
                                    mitAcdClientListener.getClientIdentifier(MitAcdClient.this));

                            // Frame state is reset before parsing, so a parse failure skips only
                            // this frame and the next byte starts a new header.
                            mitAcdMessageByteBuffer.clear();
                            mitAcdMessageByteBuffer = null;
                            countReadBytes = 0;

                            sockMessage = SockMessage.buildFromByteArray(mitAcdMessageByteArray);
                        } catch (IOException e) {
                            logger.error(
                                    e,
                                    String.format("Error parseando el mensaje : %s",
                                            new String(mitAcdMessageByteArray)),
                                    mitAcdClientListener.getClientIdentifier(MitAcdClient.this));

                            continue;
                        }
                        logger.debug(
                                String.format("Processing MitAcdMessage %s started",
                                        sockMessage.toString()),
                                mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                        );
                        try {
                            // Handler errors are logged and reading goes on. The handler runs on
                            // the receive thread, so a slow handler delays all reads.
                            onMitAcdMessageReceived(sockMessage);
                        } catch (Exception e) {
                            logger.error(
                                    e,
                                    String.format("Error onMitAcdMessageReceived %s",
                                            sockMessage.toString()),
                                    mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                            );
                        }
                        logger.debug(
                                String.format("Processing MitAcdMessage %s finished",
                                        sockMessage.toString()),
                                mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                        );
                    }
                }
                logger.info("MitAcd client listening finished",
                        mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                );
            });

        } else {
            // Thrown to the caller of start, not from inside the executor.
            IllegalStateException illegalStateException = new IllegalStateException(
                    "Socket is not connected. Please check if you don't call connect() method prior to call run() or start()");

            logger.error(illegalStateException);
            throw illegalStateException;
        }
    }

    /**
     * Disposes the current connection and tries {@link #initConnection()} again.
     * When {@link #closeIfTimeOut()} is true and the closing timeout since the first failed
     * attempt ({@link #lastAttemptReconnectionTime}) is exceeded, the client is closed instead.
     * After a failed attempt waits the reconnect interval. A closed client is not reconnected.
     */
    synchronized
    private void checkReconnection() {
        // A closed client is never reopened; this is also where failed reads that arrive after
        // close end up.
        if (MitAcdClientState.Closed.equals(this.state)) {
            return;
        }
        // Zero means no failure is being timed. It is set at the first failure and reset only
        // after a successful reconnect, so the timeout spans all attempts. Defaults of 15000 and
        // 1000 ms allow roughly fifteen attempts before RemoteTimeOut.
        if (lastAttemptReconnectionTime == 0) {
            lastAttemptReconnectionTime = System.currentTimeMillis();
        }
        // Closes the streams but leaves their fields set; initConnection disposes and replaces
        // them.
        disposeConnection();
        socket = null;
        // Reconneting keeps isRunning false, so keep-alives pause, and makes a successful
        // initConnection restore Listening.
        this.state = MitAcdClientState.Reconneting;

        try {
            // Closes once the closing timeout has passed since the first failure; a timeout of 0
            // or less keeps retrying.
            if (closeIfTimeOut() &&
                    (System.currentTimeMillis() - lastAttemptReconnectionTime) >= this.mitAcdConnectionInfo.getClosingTimeout()) {

                // If not successful reconnection is made
                close(DisconnectedReason.RemoteTimeOut);
            } else {
                // initConnection flushes the queue. A failed send there re-enters this method on
                // the same thread through the reentrant monitor.
                initConnection();

                lastAttemptReconnectionTime = 0;
                logger.info("MitAcd successful reconnection",
                        this.mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                );
            }
        } catch (IOException e1) {
            logger.error(
                    String.format("MitAcd reconnection failed: %s",
                            e1.getLocalizedMessage()),
                    this.mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
            );

            try {
                // The sleep holds the monitor, so send, close, isRunning and the keep-alive task
                // block for the whole reconnect interval.
                Thread.sleep(this.mitAcdConnectionInfo.getReconnectInterval());
            } catch (InterruptedException e2) {
                logger.warn(
                        "No pudo hacerse el sleep del thread",
                        this.mitAcdClientListener.getClientIdentifier(MitAcdClient.this)
                );
            }
        }
    }

    /**
     * The stream fields keep their closed objects; callers that need fresh streams null the fields
     * or rely on initConnection.
     */
    private void disposeConnection() {
        disposeClosable(dataOutputStream);
        disposeClosable(dataInputStream);

        closeSocket();
    }

    /**
     * shutdown does not interrupt a thread blocked in readByte. The loop ends once the socket
     * close makes that read fail and the loop sees Closed.
     */
    private void disposeReceiveExecutorService() {
        if (receiveExecutorService != null) {
            receiveExecutorService.shutdown();
            receiveExecutorService = null;
        }
        String clientIdentifier = mitAcdClientListener != null ? mitAcdClientListener.getClientIdentifier(MitAcdClient.this) : null;
        logger.info("Listening Finished", clientIdentifier);
    }
}
