/*
 * Records calls made on a generated proxy of an interface instead of sending them, then sends them
 * together as one "system.multicall" request. invoke turns each proxy call into an RpcRequest,
 * appends it to a shared list and returns null. multiCall snapshots and clears that list under the
 * same lock, wraps the snapshot in a single request and passes it to the transport with the
 * processor and encoding. The expected sequence is client(), then calls on the proxy, then
 * multiCall() to collect the results.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.IMultiCallControl;
import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.lib.communication.rpc.util.Ensure;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RpcMultiCallControl<T> implements InvocationHandler, IMultiCallControl<T> {

    private final IRpcTransport transport;
    private final IRequestResponseProcessor processor;
    /**
     * Shared between proxy callers and multiCall. Every access happens under this object's
     * monitor.
     */
    private final List<RpcRequest> requests = new ArrayList<>();
    private final Class<T> interfaceClass;
    private final String encoding;

    public RpcMultiCallControl( final Class<T> interfaceClass, final IRpcTransport transport, final IRequestResponseProcessor processor, final String encoding ) {
        this.interfaceClass = interfaceClass;
        this.transport = transport;
        this.processor = processor;
        this.encoding = encoding;
    }


    public synchronized Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
        // Each proxy call returns null, which cannot be unboxed into a primitive return such as
        // int. The check therefore allows only void or reference return types.
        Ensure.ensure( method.getReturnType() == void.class || !method.getReturnType().isPrimitive(), "Result of MultiCall is always null. Primitive types are not nullable: %s", method.getReturnType() );
        final String methodName = methodName( method );
        final RpcRequest request = new RpcRequest( method, methodName, args );
        requests.add( request );
        return null;
    }


    /**
     * Performs a deferred multiCall.
     * <p/>
     * Executes all accumulated method calls, returns the result in the same order as the accumulated RPC calls.
     *
     * @return the results of the accumulated calls.
     * @throws RpcException if the server reported an error.
     */
    public List<Object> multiCall() throws RpcException {
        final List<RpcRequest> requestsToTransfer;
        synchronized (this) {
            // Copying and clearing under the lock sends calls recorded after this point to the
            // next batch, and the send happens without holding the lock.
            requestsToTransfer = new ArrayList<>( requests );
            requests.clear();
        }
        // system.multicall(RpcRequest req1, RpcRequest req2, ... RpcRequest reqN)

        final Method multiCallMethod = multiCallMethod();
        // The list is passed as a single varargs element, so the request's argument array has one
        // entry holding all accumulated requests.
        final RpcRequest multiCallRequest = new RpcRequest( multiCallMethod, "system.multicall", requestsToTransfer );
        final RpcResponse response = transport.sendRequest( processor, multiCallRequest, encoding );

        if (response.isSuccess()) {
            // A List result is returned as is. Any other value, arrays and null included, becomes
            // a one-element list, so a result of 5 yields [5].
            if (response.getResult() instanceof List) {
                return (List) response.getResult();
            }
            return Arrays.asList( response.getResult() );
        }

        // Unchecked causes propagate unchanged. Checked exceptions and Errors are wrapped in
        // RpcException.
        if (response.getErrorCause() instanceof RuntimeException) {
            throw (RuntimeException) response.getErrorCause();
        }

        throw new RpcException( "Undeclared Throwable", response.getErrorCause() );
    }


    /**
     * Counts the calls recorded since the last multiCall.
     */
    public synchronized int deferredMethodCount() {
        return requests.size();
    }

    private Method multiCallMethod() throws RpcException {
        try {
            // RpcRequest needs a Method, so the signature of AnnotationAwareRpcHandler.multiCall
            // is used, matching what its constructor registers as "system.multicall".
            return AnnotationAwareRpcHandler.class.getMethod( "multiCall", RpcRequest[].class );
        } catch (NoSuchMethodException e) {
            throw new RpcException( "MultiCall Method not found!", e );
        }
    }

    /**
     * A non-NA RpcMethod value overrides the Java method name.
     */
    private String methodName( final Method method ) {
        final RpcMethod annotation = method.getAnnotation( RpcMethod.class );
        if (annotation == null || annotation.value().equals( RpcMethod.NA )) {
            return method.getName();
        } else {
            return annotation.value();
        }
    }

    public IRequestResponseProcessor processor() {
        return processor;
    }

    public IRpcTransport transport() {
        return transport;
    }

    /**
     * Each call creates a new proxy, but all of them record into this instance's shared list.
     */
    public T client() {
        @SuppressWarnings( value = "unchecked" )
        final T client = (T) Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class[]{interfaceClass},
                this );
        return client;
    }
}
