/*
 * Dispatches RPC requests by name to methods gathered from registered service objects. All lookups
 * go through one map keyed by RPC name. The constructor seeds it with this handler's own multiCall
 * and listMethods as "system.multicall" and "system.listMethods". addService adds each method
 * found through RpcMethod on the method or its declaring class, across the service's superclass
 * chain and its interfaces. execute looks up the request's name and invokes the method
 * reflectively, and multiCall runs execute on each request in order.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnnotationAwareRpcHandler implements IRpcHandler {

    /**
     * A later mapping with an existing name replaces the earlier one, so a service can shadow the
     * system entries.
     */
    private Map<String, HandlerMapping> mappings;

    public AnnotationAwareRpcHandler() {
        // A NoSuchMethodException ends the seeding silently, skipping any later system entry, and
        // construction still succeeds.
        try {
            mappings = new HashMap<>();
            addMapping( new HandlerMapping( this,
                    getClass().getMethod( "multiCall", RpcRequest[].class ),
                    "system.multicall" ) );
            addMapping( new HandlerMapping( this,
                    getClass().getMethod( "listMethods" ),
                    "system.listMethods" ) );
        } catch (NoSuchMethodException e) {
            //ignore...
        }
    }


    /**
     * Mappings already present under the same name, including those from earlier services, are
     * overwritten. If several methods of one service map to the same name, the set's iteration
     * order decides which one is kept.
     */
    public void addService( final Object service ) {
        final Set<HandlerMapping> mappings = describeObject( service );
        for (final HandlerMapping mapping : mappings) {
            this.mappings.put( mapping.name, mapping );
        }
    }

    /**
     * Returns the Java Method registered for the name and throws RpcException for unknown names.
     */
    public Method getMethod( final String name ) throws RpcException {
        final HandlerMapping mapping = mappings.get( name );
        if (mapping == null) throw new RpcException( "No handler with given name: " + name );
        return mapping.method;
    }

    public RpcResponse execute( final RpcRequest request ) throws RpcException {
        try {
            final HandlerMapping mapping = this.mappings.get( request.getMethodName() );
            // The request's argument array is passed as the varargs parameter. An exception thrown
            // inside the target arrives as InvocationTargetException.
            final Object result = mapping.method.invoke( mapping.service, request.getArgs() );
            return new RpcResponse( request, result );
        } catch (IllegalAccessException e) {
            throw new RpcException( e );
        } catch (InvocationTargetException e) {
            // A failure inside the invoked method becomes an error response with code -321 that
            // carries the original exception. An access failure is instead thrown as RpcException.
            return new RpcResponse( request, -321, e.getTargetException() );
        }
    }

    /**
     * Returns the map's live key view, so names from services added later appear in it.
     */
    public Set<String> listMethods() {
        return this.mappings.keySet();
    }

    /**
     * Stops at the first failed response and rethrows its cause, discarding earlier results. For
     * requests A and B where B fails, B's exception propagates and no list is returned.
     */
    public List<?> multiCall( final RpcRequest[] requests ) throws Throwable {
        final List<Object> responses = new ArrayList<>();
        for (final RpcRequest request : requests) {
            final RpcResponse response = execute( request );
            if (!response.isSuccess()) {
                throw response.getErrorCause();
            }
            responses.add( response.getResult() );
        }
        return responses;
    }

    private void addMapping( final HandlerMapping mapping ) {
        this.mappings.put( mapping.name, mapping );
    }

    /**
     * Only interfaces declared directly on the concrete class are walked, each with its
     * super-interfaces. Interfaces implemented by superclasses are not scanned.
     */
    private Set<HandlerMapping> describeObject( final Object service ) {
        final Set<HandlerMapping> result = new HashSet<>();
        fillRpcMethodsInHierarchy( service, service.getClass(), result );
        for (final Class anInterface : service.getClass().getInterfaces()) {
            fillRpcMethodsFromInterface( service, anInterface, result );
        }
        return result;
    }

    private void fillRpcMethodsFromInterface( final Object service, final Class interfaceClass, final Set<HandlerMapping> result ) {
        fillRpcMethodsInHierarchy( service, interfaceClass, result );
        for (final Class inherited : interfaceClass.getInterfaces()) {
            fillRpcMethodsFromInterface( service, inherited, result );
        }
    }

    /**
     * For an interface, getSuperclass returns null, so only the interface itself is scanned.
     */
    private void fillRpcMethodsInHierarchy( final Object service, final Class<?> hierarchy, final Set<HandlerMapping> result ) {
        Class<?> current = hierarchy;
        while (current != null && !current.equals( Object.class )) {

            for (final Method method : current.getDeclaredMethods()) {
                RpcMethod rpcMethod = method.getAnnotation( RpcMethod.class );
                // check for annotation on class
                if (rpcMethod == null) {
                    // A class-level RpcMethod exposes every declared method of that class, private
                    // ones included. A non-NA value then becomes the name of each of them.
                    rpcMethod = method.getDeclaringClass().getAnnotation( RpcMethod.class );
                }

                if (rpcMethod != null) {
                    // NA means no explicit name, so an annotated method getState registers as
                    // "getState".
                    final String name = rpcMethod.value().equals( RpcMethod.NA ) ? method.getName() : rpcMethod.value();
                    result.add( new HandlerMapping( service, method, name ) );
                }
            }
            current = current.getSuperclass();
        }
    }

    /**
     * HandlerMapping does not override equals or hashCode, so the result set treats each instance
     * as distinct even for the same method.
     */
    private static class HandlerMapping {
        final Object service;
        final Method method;
        final String name;

        public HandlerMapping( final Object service, final Method method, final String name ) {
            this.service = service;
            this.method = method;
            this.name = name;
        }
    }
}
