/*
 * In-process server side of the local transport. It takes raw request bytes, parses them with a
 * fixed ISO-8859-1 encoding, executes them through the IRpcHandler and returns the serialized
 * response as a byte array. It uses no sockets or streams outside memory.
 */
package de.eq3.lib.communication.rpc.internal.transport.local;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.util.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class LocalServer
{
	private final IRequestResponseProcessor format;
	private final IRpcHandler handler;

	public LocalServer( IRequestResponseProcessor format, IRpcHandler handler )
	{
		this.format = format;
		this.handler = handler;
	}

	public byte[] handleRequest( byte[] request ) throws IOException, RpcException
	{
		ByteArrayInputStream is = new ByteArrayInputStream( request );

		// The encoding is always ISO-8859-1, whatever encoding the client later uses to parse the
		// reply.
		RpcRequest rReq = format.parseRequest( handler, is, "ISO-8859-1" );
		RpcResponse result = handler.execute( rReq );

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		format.serializeResponse( result, os );

		IOHelper.safeClose( os );

		// The array is taken after serializeResponse has written all of its output to the buffer.
		return os.toByteArray();
	}

	public IRequestResponseProcessor getFormat()
	{
		return format;
	}

	public IRpcHandler getHandler()
	{
		return handler;
	}
}
