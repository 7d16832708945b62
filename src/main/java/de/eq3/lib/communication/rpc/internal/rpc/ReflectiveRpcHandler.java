/*
 * Exposes the declared methods of a single service object's class under their Java names, with no
 * annotation filter. getMethod resolves a name to the first declared method with that name and
 * falls back to this handler's multiCall for "system.multicall". execute invokes the request's
 * already resolved Method on the service, or on this handler when the service is not an instance
 * of the method's declaring class. multiCall runs requests one by one.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ReflectiveRpcHandler implements IRpcHandler {
    private final Object service;

    public ReflectiveRpcHandler( final Object service ) {
        this.service = service;
    }

    /**
     * Lists only methods declared on the concrete class, not inherited ones, and overloads
     * collapse to one name. "system.multicall" is not listed even though getMethod resolves it.
     */
    public Set<String> listMethods() {
        final Set<String> result = new HashSet<>();
        for (final Method m : service.getClass().getDeclaredMethods()) {
            result.add( m.getName() );
        }
        return result;
    }

    public Method getMethod( final String name ) {
        // For an overloaded name, the first method in getDeclaredMethods order is returned, and
        // that order is unspecified.
        for (final Method m : service.getClass().getDeclaredMethods()) {
            if (m.getName().equals( name )) {
                return m;
            }
        }
        if (name.equals( "system.multicall" )) {
            try {
                return this.getClass().getMethod( "multiCall", RpcRequest[].class );
            } catch (NoSuchMethodException e) {
                //swallow
            }
        }
        // Unknown names raise an unchecked IllegalArgumentException, not RpcException.
        throw new IllegalArgumentException( "No method found for name: " + name );
    }

    public RpcResponse execute( final RpcRequest request ) throws RpcException {
        try {
            // system.multicall resolves to this handler's own multiCall
            final Object target = request.getMethod().getDeclaringClass().isInstance( service ) ? service : this;
            final Object result = request.getMethod().invoke( target, request.getArgs() );
            return new RpcResponse( request, result );
        } catch (IllegalAccessException e) {
            throw new RpcException( "Illegal Access", e );
        } catch (InvocationTargetException ex) {
            // A failure inside the target becomes an error response with code -321 carrying the
            // original exception.
            return new RpcResponse( request, -321, ex.getTargetException() );
        }
    }

    /**
     * Stops at the first failed response and rethrows its cause, dropping the results gathered so
     * far.
     */
    public List<?> multiCall( final RpcRequest[] reqs ) throws Throwable {
        final List<Object> responses = new ArrayList<>();

        for (final RpcRequest request : reqs) {
            final RpcResponse response = execute( request );
            if (!response.isSuccess()) {
                throw response.getErrorCause();
            }
            responses.add( response.getResult() );
        }
        return responses;
    }
}
