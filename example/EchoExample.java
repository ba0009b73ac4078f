/*
 * Runs both ends of a MitAcd connection in one process over loopback. main binds a server socket
 * on a free port and connects an outbound client to it. It wraps the accepted socket in a second
 * client that sends every message it receives straight back, then sends each argument and waits up
 * to five seconds for the echoes. The outbound client prints each echo that is not a keep-alive
 * and counts it down a latch sized to the argument count, so main stops waiting once all have come
 * back.
 */
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.calbedex.acd.client.entities.MitAcdClientState;
import net.calbedex.acd.client.entities.MitAcdClientStatus;
import net.calbedex.acd.client.entities.MitAcdConnectionInfo;
import net.calbedex.acd.client.interfaces.MitAcdClientListener;
import net.calbedex.acd.client.tcp.MitAcdClient;
import net.calbedex.acd.client.util.SockMessage;

/**
 * Both ends on loopback: a served client echoes each message back to an outbound client, which
 * prints the echoes. Run after the build: java -cp target/classes example/EchoExample.java first second third
 */
public class EchoExample {

    static class EchoStatus extends MitAcdClientStatus {
        EchoStatus(String remoteHost, Integer remotePort, MitAcdClientState state) {
            super(remoteHost, remotePort, state);
        }

        @Override
        public String toString() {
            return String.format("%s:%s %s", getRemoteHost(), getRemotePort(), getState());
        }
    }

    static class EchoClient extends MitAcdClient<EchoStatus, MitAcdClientListener> {
        private final boolean echoes;
        /**
         * Null for the echoing client; only the non-echoing branch of onMitAcdMessageReceived
         * reads it.
         */
        private final CountDownLatch received;

        EchoClient(String name, MitAcdConnectionInfo connectionInfo, boolean echoes, CountDownLatch received) {
            super(new MitAcdClientListener() {
                @Override
                public String getClientIdentifier(MitAcdClient client) {
                    return name;
                }

                @Override
                public void onConnected(MitAcdClient client) {
                    System.out.println(name + " connected");
                }

                @Override
                public void onClosed(MitAcdClient client, DisconnectedReason reason) {
                    System.out.println(name + " closed: " + reason);
                }
            }, connectionInfo);
            this.echoes = echoes;
            this.received = received;
        }

        @Override
        protected void onMitAcdMessageReceived(SockMessage sockMessage) {
            if (echoes) {
                send(sockMessage.getsMessage());
            } else if (!sockMessage.getsMessage().contains("\"KA\"")) {
                System.out.println("echo: " + sockMessage.getsMessage());
                received.countDown();
            }
        }

        @Override
        public boolean send(String data) {
            return super.send(data);
        }

        @Override
        public EchoStatus getStatus() {
            // Built fresh on each call from the current remote address, port and state.
            return new EchoStatus(getRemoteHost().getHostAddress(), getRemotePort(), getMitAcdClientState());
        }
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the latch starts at zero, so await returns at once.
        CountDownLatch echoes = new CountDownLatch(args.length);
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            // Port 0 lets the system pick any free port, which the outbound client then targets.
            MitAcdConnectionInfo connectionInfo = new MitAcdConnectionInfo("127.0.0.1", serverSocket.getLocalPort());
            EchoClient outbound = new EchoClient("outbound", connectionInfo, false, echoes);
            // connect can finish before accept is called, because the listening socket's backlog
            // completes the handshake.
            outbound.connect();
            outbound.start();

            Socket accepted = serverSocket.accept();
            EchoClient served = new EchoClient("served", connectionInfo, true, null);
            served.connect(accepted);
            served.start();

            for (String argument : args) {
                outbound.send(argument);
            }
            // The result of await is ignored, so after five seconds the status prints even if some
            // echoes never came back.
            echoes.await(5, TimeUnit.SECONDS);
            System.out.println("status: " + outbound.getStatus());

            outbound.close();
            served.close();
        }
    }
}
