package net.calbedex.utils.entities;

import java.nio.charset.Charset;

/**
 * Remote host and port of a connection, with the charset its messages are encoded in.
 */
public class EndPoint {
    private final String host;
    private final int port;
    private final Charset charset;

    public EndPoint(String host, int port, Charset charset) {
        this.host = host;
        this.port = port;
        this.charset = charset;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Charset getCharset() {
        return charset;
    }

    @Override
    public String toString() {
        // The charset is left out, so two endpoints differing only in charset print the same.
        return host + ":" + port;
    }
}
