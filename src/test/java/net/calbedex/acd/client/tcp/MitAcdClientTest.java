/*
 * Runs MitAcdClient against a real loopback ServerSocket that plays the remote end. Tests write
 * and read TPKT frames by hand: 3, 0, then a two-byte length that counts the 4-byte header. Events
 * turns listener callbacks into a connection counter and a queue of closing reasons, and
 * TestClient queues the text of each message it receives. Every wait is bounded to five seconds at
 * most. Sockets, servers and clients go into opened as they are made and are closed after each
 * test.
 */
package net.calbedex.acd.client.tcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.calbedex.acd.client.entities.MitAcdClientState;
import net.calbedex.acd.client.entities.MitAcdClientStatus;
import net.calbedex.acd.client.entities.MitAcdConnectionInfo;
import net.calbedex.acd.client.interfaces.MitAcdClientListener;
import net.calbedex.acd.client.interfaces.MitAcdClientListener.DisconnectedReason;
import net.calbedex.acd.client.util.SockMessage;

class MitAcdClientTest {
    private static final String KEEP_ALIVE = "{\"msg\": \"KA\"}";
    /**
     * A minute between keep-alives, longer than any wait here, so no keep-alive frame slips in
     * among the frames a test expects.
     */
    private static final long NO_KEEP_ALIVE = 60_000;

    private final List<Closeable> opened = new ArrayList<>();
    private ServerSocket server;

    static class TestStatus extends MitAcdClientStatus {
        TestStatus(MitAcdClientState state) {
            super(null, null, state);
        }
    }

    static class Events implements MitAcdClientListener {
        final AtomicInteger connections = new AtomicInteger();
        final BlockingQueue<DisconnectedReason> closings = new LinkedBlockingQueue<>();

        @Override
        public String getClientIdentifier(MitAcdClient client) {
            return "test";
        }

        @Override
        public void onConnected(MitAcdClient client) {
            connections.incrementAndGet();
        }

        @Override
        public void onClosed(MitAcdClient client, DisconnectedReason reason) {
            closings.add(reason);
        }
    }

    static class TestClient extends MitAcdClient<TestStatus, Events> {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        TestClient(Events events, MitAcdConnectionInfo connectionInfo) {
            super(events, connectionInfo);
        }

        @Override
        protected void onMitAcdMessageReceived(SockMessage sockMessage) {
            received.add(sockMessage.getsMessage());
        }

        @Override
        public TestStatus getStatus() {
            return new TestStatus(getMitAcdClientState());
        }
    }

    @BeforeEach
    void openServer() throws IOException {
        server = open(new ServerSocket(0));
        // A missing connection then fails accept with SocketTimeoutException instead of hanging
        // the test.
        server.setSoTimeout(5000);
    }

    @AfterEach
    void closeAll() throws IOException {
        for (Closeable closeable : opened) {
            closeable.close();
        }
    }

    private <C extends Closeable> C open(C closeable) {
        opened.add(closeable);
        return closeable;
    }

    private TestClient client(long keepAliveInterval, long closingTimeout) {
        return client(new Events(), keepAliveInterval, closingTimeout);
    }

    private TestClient client(Events events, long keepAliveInterval, long closingTimeout) {
        TestClient client = new TestClient(events, new MitAcdConnectionInfo(
                "127.0.0.1", server.getLocalPort(), "UTF-8", keepAliveInterval, 100, closingTimeout));
        opened.add(client::close);
        return client;
    }

    private Socket accept() throws IOException {
        Socket peer = open(server.accept());
        peer.setSoTimeout(5000);
        return peer;
    }

    /**
     * Connects the client out, starts it and returns the socket the server accepted.
     */
    private Socket connectAndStart(TestClient client) throws IOException {
        // connect can return before accept is called, since the listening socket's backlog
        // completes the handshake.
        client.connect();
        client.start();
        return accept();
    }

    private static String readFrame(Socket peer) throws IOException {
        DataInputStream input = new DataInputStream(peer.getInputStream());
        byte[] header = new byte[4];
        input.readFully(header);
        assertEquals(3, header[0]);
        assertEquals(0, header[1]);
        // The length counts the header, so the payload is that length minus 4: "to peer" arrives
        // with 0, 11 and yields 7 bytes.
        byte[] payload = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 4];
        input.readFully(payload);
        return new String(payload, UTF_8);
    }

    private static void writeFrame(Socket peer, String text) throws IOException {
        byte[] payload = text.getBytes(UTF_8);
        int length = payload.length + 4;
        OutputStream output = peer.getOutputStream();
        // Same layout readFrame expects: "to client" is 9 bytes, so the header is 3, 0, 0, 13.
        output.write(new byte[]{3, 0, (byte) (length >> 8), (byte) length});
        output.write(payload);
        output.flush();
    }

    /**
     * The client sends a message the peer reads as one frame, then the peer sends one back.
     */
    private static void exchange(TestClient client, Socket peer, String fromPeer, String receivedByClient) throws Exception {
        client.send("to peer");
        assertEquals("to peer", readFrame(peer));
        writeFrame(peer, fromPeer);
        // poll gives null after five seconds, so a message that never arrives fails the assertion
        // instead of blocking.
        assertEquals(receivedByClient, client.received.poll(5, TimeUnit.SECONDS));
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Checked again after the loop, so a condition still false at the deadline fails the test.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void connectsOutAndExchangesFrames() throws Exception {
        TestClient client = client(NO_KEEP_ALIVE, 15_000);
        client.connect();
        assertEquals(MitAcdClientState.Connected, client.getMitAcdClientState());
        client.start();
        Socket peer = accept();
        assertEquals(1, client.mitAcdClientListener.connections.get());

        // The peer sends padded text, and the test expects the client to pass it on trimmed.
        exchange(client, peer, "  padded  ", "padded");
    }

    @Test
    void wrapsAcceptedSocket() throws Exception {
        // This socket plays the remote end; the client wraps the server side of the same
        // connection.
        Socket outside = open(new Socket("127.0.0.1", server.getLocalPort()));
        outside.setSoTimeout(5000);
        TestClient client = client(NO_KEEP_ALIVE, 15_000);
        client.connect(accept());
        client.start();

        exchange(client, outside, "to client", "to client");
    }

    @Test
    void sendsKeepAlivesWhileListening() throws Exception {
        // A 50 ms keep-alive interval with nothing else sent, so the first two frames the peer
        // reads must both be keep-alives.
        TestClient client = client(50, 15_000);
        Socket peer = connectAndStart(client);

        assertEquals(KEEP_ALIVE, readFrame(peer));
        assertEquals(KEEP_ALIVE, readFrame(peer));
    }

    @Test
    void closesOnErrors() throws Exception {
        TestClient distorted = client(NO_KEEP_ALIVE, 15_000);
        OutputStream output = connectAndStart(distorted).getOutputStream();
        // The first byte is 4 instead of the version 3, and the length 6 covers the header plus
        // "hi". The test expects the client to close itself with MessageReceptionDistored.
        output.write(new byte[]{4, 0, 0, 6, 'h', 'i'});
        output.flush();
        assertEquals(DisconnectedReason.MessageReceptionDistored,
                distorted.mitAcdClientListener.closings.poll(5, TimeUnit.SECONDS));
        assertEquals(MitAcdClientState.Closed, distorted.getMitAcdClientState());

        int unusedPort = server.getLocalPort();
        // With the server closed nothing listens on the port. The test expects connect not to
        // throw but to report Unable through onClosed.
        server.close();
        TestClient unable = new TestClient(new Events(), new MitAcdConnectionInfo("127.0.0.1", unusedPort));
        unable.connect();
        assertEquals(DisconnectedReason.Unable, unable.mitAcdClientListener.closings.poll(5, TimeUnit.SECONDS));

        TestClient notConnected = client(NO_KEEP_ALIVE, 15_000);
        assertThrows(IllegalStateException.class, notConnected::start);
    }

    /**
     * The first frame on the new connection, past any keep-alive, is the message queued while the
     * server was away.
     */
    @Test
    void reconnectsFlushesQueueAndKeepsAlive() throws Exception {
        // Keep-alives every 100 ms and a closing timeout of 0. The test expects the client to keep
        // reconnecting rather than close while the server is away.
        TestClient client = client(100, 0);
        Socket peer = connectAndStart(client);
        int port = server.getLocalPort();
        server.close();
        peer.close();
        // Waits until the client has seen the drop, so the next send finds no connection.
        awaitTrue(() -> !client.isRunning());

        assertFalse(client.send("queued"));
        server = open(new ServerSocket(port));
        server.setSoTimeout(5000);
        Socket newPeer = accept();
        String frame = readFrame(newPeer);
        // Keep-alives may reach the new peer before the queued message, so they are skipped.
        while (KEEP_ALIVE.equals(frame)) {
            frame = readFrame(newPeer);
        }
        assertEquals("queued", frame);
        assertEquals(2, client.mitAcdClientListener.connections.get());
        assertEquals(KEEP_ALIVE, readFrame(newPeer));
        assertEquals(MitAcdClientState.Listening, client.getMitAcdClientState());
    }

    /**
     * The message stays queued when its flush fails on a connection that resets at once while the
     * server goes away, and is flushed once the server is back.
     */
    @Test
    void failedFlushKeepsMessageQueued() throws Exception {
        // Takes the client's next connection, resets it and then closes the server, so both are
        // gone.
        Thread resetter = new Thread(() -> {
            try {
                resetAndSettle(server.accept());
                server.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Events events = new Events() {
            @Override
            public void onConnected(MitAcdClient client) {
                super.onConnected(client);
                // On the second connection the callback waits for the resetter. The client
                // therefore goes on only after that connection has been reset and the server
                // closed.
                if (connections.get() == 2) {
                    assertDoesNotThrow(() -> resetter.join(5000));
                }
            }
        };
        int port = server.getLocalPort();
        TestClient client = client(events, NO_KEEP_ALIVE, 1000);
        client.connect();
        resetAndSettle(accept());
        resetter.start();

        assertFalse(client.send("queued"));
        // No close is reported, so the failed flush did not end the client, whose closing timeout
        // is 1000 ms.
        assertTrue(events.closings.isEmpty());
        server = open(new ServerSocket(port));
        server.setSoTimeout(5000);
        // The queued message must reach the new peer ahead of this later one, so queue order
        // holds.
        client.send("next");
        Socket peer = accept();
        assertEquals("queued", readFrame(peer));
        assertEquals("next", readFrame(peer));
    }

    private static void resetAndSettle(Socket peer) throws Exception {
        // Linger on with timeout 0 makes close send a TCP reset instead of a normal close; the
        // sleep gives the reset time to arrive.
        peer.setSoLinger(true, 0);
        peer.close();
        Thread.sleep(100);
    }

    @Test
    void closesWhenReconnectingOutlastsClosingTimeout() throws Exception {
        // With both the peer and the server gone, reconnecting cannot succeed within 300 ms, and
        // the test expects RemoteTimeOut.
        TestClient client = client(NO_KEEP_ALIVE, 300);
        Socket peer = connectAndStart(client);
        server.close();
        peer.close();

        assertEquals(DisconnectedReason.RemoteTimeOut, client.mitAcdClientListener.closings.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void closeStaysClosedAndNotifiesOnce() throws Exception {
        // A short accept timeout keeps the no-reconnect check to 300 ms per cycle.
        server.setSoTimeout(300);
        for (int cycle = 0; cycle < 5; cycle++) {
            TestClient client = client(NO_KEEP_ALIVE, 15_000);
            exchange(client, connectAndStart(client), "to client", "to client");

            client.close();
            // The second close must neither throw nor report again; the queue is checked empty
            // below.
            client.close();
            assertEquals(DisconnectedReason.Normal, client.mitAcdClientListener.closings.poll(5, TimeUnit.SECONDS));
            // accept timing out shows the client did not reconnect after close.
            assertThrows(SocketTimeoutException.class, server::accept);
            assertEquals(MitAcdClientState.Closed, client.getMitAcdClientState());
            assertTrue(client.mitAcdClientListener.closings.isEmpty());
        }
    }

    @Test
    void servedSocketClosesWhenPeerLeaves() throws Exception {
        Socket outside = new Socket("127.0.0.1", server.getLocalPort());
        TestClient client = client(NO_KEEP_ALIVE, 300);
        client.connect(accept());
        client.start();
        outside.close();

        // A served client that loses its peer is expected to close with RemoteTimeOut after its
        // 300 ms closing timeout.
        assertEquals(DisconnectedReason.RemoteTimeOut, client.mitAcdClientListener.closings.poll(5, TimeUnit.SECONDS));
    }
}
