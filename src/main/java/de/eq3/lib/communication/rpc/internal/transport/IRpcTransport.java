/*
 * Declares the single client-side call: implementations serialize an RpcRequest with the given
 * processor, deliver it and parse the reply into an RpcResponse.
 */
package de.eq3.lib.communication.rpc.internal.transport;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;

public interface IRpcTransport
{
	RpcResponse sendRequest( IRequestResponseProcessor messageHandler, RpcRequest request, String encoding )
			throws RpcException;
}
