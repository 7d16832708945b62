/*
 * Implements the request/response processor contract for JSON-RPC by delegating each call to a
 * fresh JsonRpcSerializer or JsonRpcParser. Each one is bound to the given stream and to the
 * shared field access. Any IOException from building or running them is rethrown as
 * RpcSerializationException. The encoding or charset parameter is never passed on, and the
 * serializer always writes UTF-8.
 */
package de.eq3.lib.communication.rpc.internal.format.json;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JSON serialization class for simple objects.
 */

public final class JsonRequestResponseProcessor implements IRequestResponseProcessor {

	/**
	 * Shared with every parser and serializer this processor creates, so the same reflective field
	 * mapping is used when writing and when reading.
	 */
	private final IFieldAccess fieldAccess;

	/**
	 * Constructor
	 * 
	 * @param fieldAccess
	 *            The field access used to get the body of a message.
	 */
	public JsonRequestResponseProcessor(final IFieldAccess fieldAccess) {
		this.fieldAccess = fieldAccess;
	}

	/**
	 * @{inheritDoc Serialize a rpc request.
	 * 
	 * @param rpcRequest
	 *            The request.
	 * @param outputStream
	 *            The stream to write to.
	 */
	@Override
	public void serializeRequest(final RpcRequest rpcRequest, final OutputStream outputStream)
			throws RpcException {
		try {
			// A new serializer per call is required because each one binds a single stream and
			// closes its generator once the message is written.
			final JsonRpcSerializer serializer = new JsonRpcSerializer(outputStream, fieldAccess);
			serializer.serializeRequest(rpcRequest);
		} catch (final IOException e) {
			// Covers failures both in creating the generator and in writing, so callers only ever
			// see RpcSerializationException.
			throw new RpcSerializationException(e);
		}
	}

	/**
	 * Parse a response.
	 * 
	 * @param request
	 * @param inputStream
	 * @param charset
	 * @throws RpcException
	 */
	@Override
	public RpcResponse parseResponse(final RpcRequest request, final InputStream inputStream,
			final String charset) throws RpcException {
		try {
			// The charset argument is not used, and the parser reads the raw bytes.
			final JsonRpcParser parser = new JsonRpcParser(inputStream, fieldAccess);
			// The request is needed so the parser can type the result by the called method's
			// declared return type.
			return parser.parseMethodResponse(request);
		} catch (final IOException e) {
			throw new RpcSerializationException(e);
		}
	}

	/**
	 * Parse a request.
	 * 
	 * @param inputStream
	 * @param charset
	 * @throws RpcSerializationException
	 */
	@Override
	public RpcRequest parseRequest(final IRpcHandler handler, final InputStream inputStream,
			final String charset) throws IOException, RpcSerializationException {
		try {
			final JsonRpcParser parser = new JsonRpcParser(inputStream, fieldAccess);
			// The handler resolves the method name to a Method, whose parameter types drive how
			// each parameter is parsed.
			return parser.parseMethodCall(handler);
		} catch (final IOException e) {
			throw new RpcSerializationException(e);
		}
	}

	/**
	 * Serialize an rpc response object from a rpc request with result or cause
	 * of failure.
	 * 
	 * @param rpcResponse
	 * @param outputStream
	 * @throws RpcSerializationException
	 */
	@Override
	public void serializeResponse(final RpcResponse rpcResponse, final OutputStream outputStream)
			throws RpcSerializationException {
		try {
			final JsonRpcSerializer serializer = new JsonRpcSerializer(outputStream, fieldAccess);
			// Writes either a result or an error member depending on response.isSuccess(), plus
			// the request's id.
			serializer.serializeResponse(rpcResponse);
		} catch (final IOException e) {
			throw new RpcSerializationException(e);
		}
	}
}
