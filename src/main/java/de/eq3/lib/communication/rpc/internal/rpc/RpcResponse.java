/*
 * Holds the outcome of one request in one of two shapes: a success with a result and error code 0,
 * or a failure with an error code, a cause and a null result. isSuccess tells which accessors are
 * meaningful, and the originating request is kept in both shapes.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

public final class RpcResponse {
    private final Object result;

    private final boolean success;
    private final int errorCode;
    private final Throwable errorCause;

    private final RpcRequest request;

    /**
     * A null result still counts as a success.
     */
    public RpcResponse( final RpcRequest request, final Object result ) {
        this.request = request;
        this.result = result;
        this.success = true;
        this.errorCause = null;
        this.errorCode = 0;
    }

    /**
     * Success is false here regardless of the values passed, including a null cause.
     */
    public RpcResponse( final RpcRequest request, final int errorCode, final Throwable errorCause ) {
        this.request = request;
        this.errorCode = errorCode;
        this.errorCause = errorCause;
        this.success = false;
        this.result = null;
    }

    public RpcRequest getRequest() {
        return request;
    }

    public Object getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getErrorCause() {
        return errorCause;
    }
}
