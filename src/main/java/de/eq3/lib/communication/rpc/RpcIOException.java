package de.eq3.lib.communication.rpc;

import java.io.IOException;

/**
 * RPC exception for I/O failures; the constructors that take a cause accept only an IOException.
 */
public class RpcIOException extends RpcException {
	private static final long serialVersionUID = 3433843602763952751L;

	public RpcIOException() {
		super();
	}

	public RpcIOException(String message) {
		super(message);
	}

	public RpcIOException(String message, IOException cause) {
		super(message, cause);
	}

	public RpcIOException(IOException cause) {
		super(cause);
	}
}
