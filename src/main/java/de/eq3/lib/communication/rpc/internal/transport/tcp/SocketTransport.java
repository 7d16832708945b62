/*
 * Sends each RPC request over its own TCP connection. sendRequest opens a socket through
 * connectIfNecessary and has the processor serialize the request into a memory buffer. It writes
 * that buffer, half-closes the output and lets the processor parse the response from the socket
 * input. The finally block closes and clears the shared socket field, so every call starts with a
 * new connection, and synchronization keeps concurrent calls from sharing it.
 */
package de.eq3.lib.communication.rpc.internal.transport.tcp;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcIOException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.lib.communication.rpc.util.IOHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Transport via TCP connection.
 * 
 */
public final class SocketTransport implements IRpcTransport {
    /**
     * Null between calls; set only by connectIfNecessary and cleared after each request.
     */
    private Socket socket;
    private final String host;
    private final int port;

    /**
     * The default constructor for a new socket transport.
     * 
     * @param host
     *            The hostname
     * @param port
     *            The port
     */
    public SocketTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.eq3.lib.communication.rpc.internal.transport.IRpcTransport#sendRequest
     * (de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor,
     * de.eq3.lib.communication.rpc.internal.rpc.RpcRequest, java.lang.String)
     */
    @Override
    public synchronized RpcResponse sendRequest(IRequestResponseProcessor processor, RpcRequest request, String encoding) throws RpcException {
        try {
            connectIfNecessary();
            // The request is serialized fully in memory first, so a serialization failure sends
            // nothing to the server.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            processor.serializeRequest(request, outputStream);
            socket.getOutputStream().write(outputStream.toByteArray());
            // Half-closing signals end of request to the server while the input side stays open
            // for the response.
            socket.shutdownOutput();
           
            InputStream inputStream = socket.getInputStream();
            // The response must be read completely here, because the finally block closes the
            // socket right after.
            return processor.parseResponse(request, inputStream, encoding);
        }
        catch (IOException e) {
            // Connect failures also end up here, wrapped like any other I/O error.
            throw new RpcIOException(e);
        }
        finally {
            IOHelper.safeClose(socket);
            // A shut-down output cannot be reused, so clearing the field forces a new connection
            // next time.
            socket = null;
        }
    }

    /**
     * Connect to given address, if necessary.
     * 
     * @throws IOException
     *             When connecting fails
     */
    protected void connectIfNecessary() throws IOException {
        if (socket == null) {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port));
            // Assigned only after connect succeeds, so a failed connect leaves the field null.
            socket = s;
        }
    }

}
