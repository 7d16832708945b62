package de.eq3.lib.communication.rpc.util;

/**
 * The called functionality is not implemented.
 */
public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = -4650342581658839283L;

	public NotImplementedException() {
		super("Not implemented");
	}
}
