package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.lib.util.Eq3Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class RpcClient implements InvocationHandler {

    private static final Eq3Logger log = new Eq3Logger( RpcClient.class );
    private final IRpcTransport transport;
    private final IRequestResponseProcessor processor;
    private final String encoding;

    public RpcClient( final IRpcTransport transport, final IRequestResponseProcessor processor, final String encoding ) {
        this.transport = transport;
        this.processor = processor;
        this.encoding = encoding;
    }


    public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
        final String methodName = this.methodName( method );
        final RpcRequest request = new RpcRequest( method, methodName, args );
        return sendRequest( request );
    }


    private Object sendRequest( final RpcRequest request ) throws Throwable {
        final RpcResponse response = transport.sendRequest( processor, request, encoding );
        if (response.isSuccess()) {
            return response.getResult();
        } else {
            if (ignoreException( request.getMethod() )) {
                log.warn( "Exception while calling {} with message {} ignored, since marked as such.",
                        request.getMethod().getName(),
                        response.getErrorCause().getMessage() );
                return null; // Ignored exception
            }
            throw response.getErrorCause();
        }
    }

    public String[] listMethods() throws RpcException {
        try {
            final Method method = RpcClient.class.getDeclaredMethod( "listMethods" );
            final RpcRequest request = new RpcRequest( method, "system.listMethods" );
            return (String[]) sendRequest( request );
        } catch (final Throwable e) {
            throw new RpcException( e );
        }
    }


    private String methodName( final Method method ) {
        RpcMethod rpcMethod = method.getAnnotation( RpcMethod.class );
        if (rpcMethod == null || rpcMethod.value().equals( RpcMethod.NA )) {
            return method.getName();
        } else {
            return rpcMethod.value();
        }
    }


    /**
     * If the method returns void and is annotated with the RpcMethod annotation with the ignoreException flag true then the client ignores exceptions.
     * <p/>
     * Basically this means there is no need to except anyone for calling e.g. a method for rendering a view
     *
     * @param method The method to check if any exceptions shall be ignored
     * @return true if the method returns void, is annotated with the RpcMethod annotation and the ignoreException flag is set to true.
     */
    private boolean ignoreException( final Method method ) {
        if (!method.getReturnType().equals( void.class )) {
            return false;
        }

        final RpcMethod rpcMethod = method.getAnnotation( RpcMethod.class );
        return rpcMethod != null && rpcMethod.ignoreException();
    }

    public IRequestResponseProcessor processor() {
        return processor;
    }

    public IRpcTransport transport() {
        return transport;
    }


    public <T,A extends T> A proxy( final Class<T> interfaceClass ) {
        @SuppressWarnings( value = "unchecked" ) final A proxy = (A) Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class[]{interfaceClass},
                this );
        return proxy;
    }
}
