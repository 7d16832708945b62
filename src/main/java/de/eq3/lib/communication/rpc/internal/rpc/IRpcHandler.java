/*
 * Contract for resolving an RPC name to a Java method, executing a request into a response,
 * listing the exposed names and running a batch of requests.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public interface IRpcHandler {


    public Method getMethod( final String name ) throws RpcException;

    public RpcResponse execute( final RpcRequest request ) throws RpcException;

    public Set<String> listMethods();

    public List<?> multiCall( final RpcRequest[] reqs ) throws Throwable;
}
