/*
 * Client transport that passes a serialized request directly to a LocalServer and parses the bytes
 * it returns, with no network in between. Request and response both pass through memory buffers.
 */
package de.eq3.lib.communication.rpc.internal.transport.local;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcIOException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.internal.transport.StreamTransport;
import de.eq3.lib.communication.rpc.util.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class LocalTransport extends StreamTransport
{
	private final LocalServer localServer;

	public LocalTransport( LocalServer localServer )
	{
		this.localServer = localServer;
	}

	@Override
	public RpcResponse sendRequest( IRequestResponseProcessor messageHandler, RpcRequest request, String encoding )
			throws RpcException
	{

		try {

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			messageHandler.serializeRequest( request, os );

			IOHelper.safeClose( os );

			// The server parses these bytes as ISO-8859-1, while the reply below is parsed with
			// the caller's encoding.
			byte[] response = localServer.handleRequest( os.toByteArray() );

			ByteArrayInputStream is = new ByteArrayInputStream( response );

			return messageHandler.parseResponse( request, is, encoding );
		} catch ( IOException e ) {
			// Only IOException is wrapped; RpcException from parsing or execution passes through
			// unchanged.
			throw new RpcIOException( e );
		}
	}
}
