/*
 * Carries one call: the Java Method it came from, the RPC name, the arguments and an identifier.
 * Only methodName and args carry RpcMember, so annotation-aware field access exposes just these
 * two, as "methodName" and "params", and leaves method and identifier out.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcMember;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class RpcRequest {
    @RpcMember( "methodName" )
    private final String methodName;

    @RpcMember( "params" )
    private final Object[] args;
    private final Method method;

    private final Object identifier;

    public RpcRequest( final Method method, final String methodName, final Object... args ) {
        // The identifier is the current time in milliseconds boxed as a Long, so two requests
        // created within the same millisecond get equal identifiers.
        this( System.currentTimeMillis(), method, methodName, args );
    }

    public RpcRequest( final Object identifier, final Method method, final String methodName, final Object... args ) {
        this.identifier = identifier;
        this.method = method;
        this.methodName = methodName;
        // The argument array is stored as given, with no copy, so later changes to a caller's
        // array show through.
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getIdentifier() {
        return identifier;
    }

    @Override public String toString() {
        return "RpcRequest{" +
                       "methodName='" + methodName + '\'' +
                       ", args=" + (args == null ? null : Arrays.asList( args )) +
                       ", identifier=" + identifier +
                       '}';
    }
}
