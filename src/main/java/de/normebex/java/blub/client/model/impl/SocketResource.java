package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IEncoder;
import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.tools.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Implementation of the {@link IResource IResource} interface for socket access
 * based resources. In particular this means client based TCP sockets, binding
 * to a host address via DNS or IP address and connecting to a port number.
 */
public class SocketResource implements IResource {

    /**
     * The address.
     */
    private final InetSocketAddress ADDR;
    /**
     * The socket object bound to the given address.
     */
    private final Socket SOCK;
    /**
     * The socket timeout.
     */
    private final int TIMEOUT_MS = 1000;
    /**
     * The decoder for this resource.
     */
    private IDecoder decoder;
    /**
     * The encoder for this resource.
     */
    private IEncoder encoder;
    /**
     * The data type for this resource.
     */
    private IData.Type type;

    /**
     * Try generating a data stream.
     *
     * @param type The data type for this resource
     * @param decoder The decoder for this resource
     * @param res Address given by DNS or IP
     * @param port Number of port to connect
     * @throws UnknownHostException If the host could not be determined
     * @throws IOException If the port could not be connected to
     */
    public SocketResource(final IData.Type type,
            final IDecoder decoder,
            final String res,
            final int port) throws UnknownHostException, IOException {
        // Connects in the constructor, so construction blocks for up to TIMEOUT_MS and throws if
        // the host is unreachable.
        this(res, port);
        this.type = Objects.notNull(type);
        this.decoder = Objects.notNull(decoder);
    }

    /**
     * Try generating a data stream.
     *
     * @param res Address given by DNS or IP
     * @param port Number of port to connect
     * @throws UnknownHostException If the host could not be determined
     * @throws IOException If the port could not be connected to
     */
    public SocketResource(final String res,
            final int port) throws UnknownHostException, IOException {
        SOCK = new Socket();
        // The host name is resolved once, here.
        ADDR = new InetSocketAddress(res, port);
        // A timeout throws SocketTimeoutException, which is an IOException.
        SOCK.connect(ADDR, TIMEOUT_MS);
    }

    @Override
    public void setType(final IData.Type type) {
        this.type = Objects.notNull(type);
    }

    @Override
    public void setDecoder(final IDecoder decoder) {
        this.decoder = Objects.notNull(decoder);
    }

    @Override
    public void setEncoder(final IEncoder encoder) {
        this.encoder = Objects.notNull(encoder);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // isConnected stays true after close, so a closed socket is not reconnected here.
        if (!SOCK.isConnected()) {
            SOCK.connect(ADDR, TIMEOUT_MS);
        }
        return SOCK.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!SOCK.isConnected()) {
            SOCK.connect(ADDR, TIMEOUT_MS);
        }
        return SOCK.getOutputStream();
    }

    @Override
    public IDecoder getDecoder() {
        return decoder;
    }

    @Override
    public IEncoder getEncoder() {
        return encoder;
    }

    @Override
    public IData.Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return new StringBuilder("SocketResource@").
                append(this.hashCode()).
                append(": ").
                append(SOCK).
                append(" (").
                append(decoder).
                append(")").
                toString();
    }
}
