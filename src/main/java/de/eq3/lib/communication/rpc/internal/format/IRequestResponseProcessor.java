package de.eq3.lib.communication.rpc.internal.format;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for the serialization of a simple object.
 */

public interface IRequestResponseProcessor {

	/**
	 * Serialize a rpc request.
	 * 
	 * @param rpcRequest
	 *            The request.
	 * @param outputStream
	 *            The stream to write to.
	 * @throws RpcException
	 *             On IO Errors.
	 */
	void serializeRequest(RpcRequest rpcRequest, OutputStream outputStream)
			throws RpcException;

	/**
	 * Parse a response.
	 * 
	 * @param request
	 * @param inputStream
	 * @throws RpcException
	 */
	RpcResponse parseResponse(RpcRequest request, InputStream inputStream,
			String encoding) throws RpcException;

	/**
	 * Parse a request.
	 * 
	 * @param inputStream
	 * @throws RpcException
	 */
	RpcRequest parseRequest(IRpcHandler handler, InputStream inputStream,
			String encoding) throws IOException, RpcSerializationException,
			RpcException;

	/**
	 * Serialize an rpc response object from a rpc request with result or cause
	 * of failure.
	 * 
	 * @param rpcResponse
	 * @param outputStream
	 * @throws RpcException
	 */
	void serializeResponse(RpcResponse rpcResponse, OutputStream outputStream)
			throws RpcSerializationException, RpcException;
}
