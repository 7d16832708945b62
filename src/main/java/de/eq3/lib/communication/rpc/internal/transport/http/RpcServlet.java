/*
 * Servlet front end for the RPC handler. GET returns an HTML table of every method the handler
 * lists, with parameter and return types. POST parses the body, executes it, buffers the
 * serialized response and writes it with a content length. When a bind address is set, only
 * callers whose remote address or host name equals it are served. Content type follows the RPC
 * type.
 */
package de.eq3.lib.communication.rpc.internal.transport.http;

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
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RpcServlet extends HttpServlet
{
	private static final long serialVersionUID = 3461742437137365008L;

	private final static Eq3Logger log = new Eq3Logger( RpcServlet.class );

	/**
	 * Set to "application/json" for JsonRpc and "text/xml" for any other type.
	 */
	private final String contentType;
	/**
	 * When null, POSTs from any remote address are served.
	 */
	private final String bindAddr;

	private final IRequestResponseProcessor format;
	private final IRpcHandler handler;

	public RpcServlet( RpcType rpcType, IRequestResponseProcessor format, IRpcHandler handler, String bindAddr )
	{
		this.format = format;
		this.handler = handler;
		this.contentType = RpcType.JsonRpc.equals( rpcType ) ? "application/json" : "text/xml";
		this.bindAddr = bindAddr;
	}

	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
	{
		resp.setContentType( "text/html" );
		PrintWriter w = resp.getWriter();
		w.write( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" );
		w.write( "<html><head><title>List of available methods</title></head><body>" );
		w.write( "<h1>List of available methods</h1>" );
		w.write( "<table border=\"1\" cellpadding=\"5\">" );
		w.write( "<tr><th>method name</th><th>parameters</th><th>return value</th></tr>" );
		// Each listed name is resolved through getMethod. Parameter types are joined by commas
		// with no spaces, so a method taking a String and an int shows "(java.lang.String,int)".
		for ( String methodName : handler.listMethods() ) {
			Method method = handler.getMethod( methodName );
			StringBuilder sb = new StringBuilder();
			sb.append( "(" );
			for ( int i = 0; i < method.getParameterTypes().length; i++ ) {
				Class<?> param = method.getParameterTypes()[i];
				sb.append( param.getName() );
				// A comma is added after every parameter except the last; with zero parameters the
				// result is "()".
				if ( i < method.getParameterTypes().length - 1 ) {
					sb.append( ',' );
				}
			}
			sb.append( ")" );
			w.write( String.format( "<tr><td>%s</td><td>%s</td><td>%s</td></tr>", methodName, sb.toString(), method
					.getReturnType().getName() ) );
		}

		w.write( "</body></html>" );
	}

	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
	{
		// If a bind address is set and matches neither the remote address nor the remote host, the
		// method returns without writing any body.
		if ( bindAddr == null || ( bindAddr.equals( req.getRemoteAddr() ) || bindAddr.equals( req.getRemoteHost() ) ) ) {
			try {
				resp.setContentType( contentType );

				// The parser receives the response's character encoding, read after the content
				// type has been set.
				RpcRequest request = format.parseRequest( handler, req.getInputStream(), resp.getCharacterEncoding() );
				RpcResponse result = handler.execute( request );

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				format.serializeResponse( result, bos );

				IOHelper.safeClose( bos );

				// The length comes from the complete buffer, so it matches the bytes written next.
				resp.setContentLength( bos.size() );
				resp.getOutputStream().write( bos.toByteArray() );
				resp.getOutputStream().flush();
				IOHelper.safeClose( resp.getOutputStream() );
			} catch ( IOException e ) {
				// Errors are logged and rethrown unchanged for the container to handle.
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

	public IRequestResponseProcessor getFormat()
	{
		return format;
	}

	public IRpcHandler getHandler()
	{
		return handler;
	}
}
