package de.eq3.lib.communication.rpc;

/**
 * An object could not be serialized, parsed, marshalled or unmarshalled.
 */
public class RpcSerializationException extends RpcException {
	private static final long serialVersionUID = 6160270960512338224L;

	public RpcSerializationException(String message) {
		super(message);
	}

	public RpcSerializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public RpcSerializationException(Throwable cause) {
		super(cause);
	}
}
