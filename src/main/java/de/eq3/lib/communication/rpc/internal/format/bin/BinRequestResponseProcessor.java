/*
 * Binary-format implementation of the request/response processor contract. Every entry point, the
 * constructor included, throws NotImplementedException, so no instance is ever created and none of
 * the serialize or parse methods can be reached.
 */
package de.eq3.lib.communication.rpc.internal.format.bin;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.util.NotImplementedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary serialization class for simple objects.
 */

public class BinRequestResponseProcessor implements IRequestResponseProcessor {

	/**
	 * Constructor.
	 */
	public BinRequestResponseProcessor(IFieldAccess fieldMap) {
		// Construction fails here, and the fieldMap argument is never stored.
		throw new NotImplementedException();
	}

	/**
	 * @{inheritDoc Serialize a rpc request.
	 * 
	 * @param rpcRequest
	 *            The request.
	 * @param outputStream
	 *            The stream to write to.
	 * @throws RpcException
	 *             On IO Errors.
	 */
	@Override
	public void serializeRequest(final RpcRequest rpcRequest,
			final OutputStream outputStream) throws RpcException {
		// Throws the unchecked NotImplementedException instead of the declared RpcException.
		throw new NotImplementedException();
	}

	/**
	 * Parse a response.
	 * 
	 * @param request
	 * @param inputStream
	 * @param encoding
	 * @throws RpcException
	 */
	@Override
	public RpcResponse parseResponse(RpcRequest request,
			InputStream inputStream, String encoding) throws RpcException {
		// The third parameter stands where the interface takes an encoding, but it is never read.
		throw new NotImplementedException();
	}

	/**
	 * Serialize an rpc response object from a rpc request with result or cause
	 * of failure.
	 * 
	 * @param rpcResponse
	 * @param outputStream
	 */
	@Override
	public void serializeResponse(RpcResponse rpcResponse,
			OutputStream outputStream) {
		// This override declares no checked exceptions, narrowing the interface's throws clause,
		// which Java allows.
		throw new NotImplementedException();
	}

	/**
	 * Parse a request.
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	@Override
	public RpcRequest parseRequest(IRpcHandler handler,
			InputStream inputStream, String encoding) throws IOException {
		// Only IOException is declared here, but callers going through the interface must still
		// handle its wider list.
		throw new NotImplementedException();
	}
}
