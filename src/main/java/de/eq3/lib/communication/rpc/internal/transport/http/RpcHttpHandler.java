/*
 * Serves RPC calls on the JDK's built-in HTTP server. It parses the request body with the
 * configured encoding, runs it through the IRpcHandler, serializes the result into a memory buffer
 * and sends it with status 200. Failures are logged and rethrown to the server.
 */
package de.eq3.lib.communication.rpc.internal.transport.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.util.IOHelper;
import de.eq3.lib.util.Eq3Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RpcHttpHandler implements HttpHandler
{
	private final static Eq3Logger log = new Eq3Logger( RpcHttpHandler.class );
	private final String encoding;

	private final IRequestResponseProcessor format;
	private final IRpcHandler handler;

	public RpcHttpHandler( RpcType rpcType, IRequestResponseProcessor format, IRpcHandler handler, String encoding )
	{
		this.format = format;
		this.handler = handler;
		this.encoding = encoding;

	}

	public void handle( HttpExchange exchange ) throws IOException
	{
		try {
			// The handler is passed to the parser along with the body stream, and the encoding is
			// the one fixed at construction.
			RpcRequest request = format.parseRequest( handler, exchange.getRequestBody(), encoding );
			RpcResponse result = handler.execute( request );

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			format.serializeResponse( result, bos );

			IOHelper.safeClose( bos );

			// Buffering first gives the exact body length, which must be passed here before
			// anything is written to the response body.
			exchange.sendResponseHeaders( 200, bos.size() );

			exchange.getResponseBody().write( bos.toByteArray() );
			exchange.getResponseBody().flush();
			IOHelper.safeClose( exchange.getResponseBody() );
		} catch ( IOException e ) {
			// Each failure type is logged and then rethrown unchanged. No error response is
			// written here, so the exchange is left to the server.
			log.error( "Can not handle request", e );
			throw e;

		} catch ( RpcException e ) {
			log.error( "Can not handle request", e );
			throw e;

		} catch ( RuntimeException e ) {
			log.error( "Can not handle request", e );
			throw e;
		}
	}
}
