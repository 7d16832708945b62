/*
 * Base for transports that already have a pair of streams. The request is serialized to the output
 * stream, which is closed before the response is read from the input stream and parsed.
 */
package de.eq3.lib.communication.rpc.internal.transport;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.util.IOHelper;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamTransport implements IRpcTransport
{
	public RpcResponse sendRequest( IRequestResponseProcessor messageHandler, RpcRequest request, InputStream is,
			OutputStream os ) throws RpcException
	{
		messageHandler.serializeRequest( request, os );

		IOHelper.safeClose( os );

		// The response is always parsed as ISO-8859-1 here, because this overload takes no
		// encoding parameter.
		RpcResponse response = messageHandler.parseResponse( request, is, "ISO-8859-1" );

		IOHelper.safeClose( is );
		return response;
	}
}
