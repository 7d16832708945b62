package de.eq3.lib.communication.rpc;

/**
 * Base of all exceptions of the RPC library; unchecked.
 */
public class RpcException extends RuntimeException {
	private static final long serialVersionUID = -2316461542738271853L;

	public RpcException() {
		super();
	}

	public RpcException(String message) {
		super(message);
	}

	public RpcException(String message, Throwable cause) {
		super(message, cause);
	}

	public RpcException(Throwable cause) {
		super(cause);
	}
}
