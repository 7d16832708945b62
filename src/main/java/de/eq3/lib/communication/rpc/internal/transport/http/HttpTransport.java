/*
 * Sends each request as an HTTP POST to a fixed URL and parses the response body with the caller's
 * encoding. The request is serialized into memory first, so it is sent as a byte entity whose
 * length is known. One Apache HttpClient with a thread-safe connection manager is created lazily
 * and shared by all calls. Its response entity is consumed in finally, after parsing, so the
 * connection is released even when parsing fails.
 */
package de.eq3.lib.communication.rpc.internal.transport.http;

import de.eq3.lib.communication.rpc.RpcIOException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.internal.transport.IRpcTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class HttpTransport implements IRpcTransport
{
	private final String url;
	/**
	 * Stays null until the first call to httpClient(), which creates it and guards it with its own
	 * lock.
	 */
	private HttpClient httpClient;

	public HttpTransport( String url )
	{
		this.url = url;
	}

	@Override
	public RpcResponse sendRequest( IRequestResponseProcessor handler, RpcRequest request, String encoding )
			throws RpcIOException

	{
		HttpResponse result = null;
		try {
			ByteArrayOutputStream sOS = new ByteArrayOutputStream();
			handler.serializeRequest( request, sOS );

			HttpPost httpPost = new HttpPost( url );
			httpPost.setEntity( new ByteArrayEntity( sOS.toByteArray() ) );

			// Calls the accessor rather than reading the field, because the field is null until
			// the first request.
			result = httpClient().execute( httpPost );
			// The body is parsed while the entity stream is still open; the finally block drains
			// it only after this returns or throws.
			return handler.parseResponse( request, result.getEntity().getContent(), encoding );
		} catch ( IOException e ) {
			throw new RpcIOException( e );
		} finally {
			// Result is null when serialization or execute failed, so there is no entity to
			// release.
			if ( result != null ) {
				try {
					EntityUtils.consume( result.getEntity() );
				} catch ( IOException e ) {
					//NOP
				}
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two clients.
	 */
	public synchronized HttpClient httpClient()
	{
		if ( httpClient == null ) {
			DefaultHttpClient client = new DefaultHttpClient();

			HttpParams params = client.getParams();
			params.setParameter( CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1 );

			// Reuses the scheme registry of the temporary default client, so only the connection
			// manager is swapped for a thread-safe one.
			ClientConnectionManager conman = new ThreadSafeClientConnManager( client.getConnectionManager()
					.getSchemeRegistry() );

			httpClient = new DefaultHttpClient( conman, params );
		}
		return httpClient;
	}
}
