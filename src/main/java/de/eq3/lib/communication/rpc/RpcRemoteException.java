package de.eq3.lib.communication.rpc;

/**
 * An exception event happened on the remote server.
 * <p>
 * Exceptions on a remote processor is not converted to exceptions of their kind,
 * technically this would not be possible because the remote processor is not guaranteed to be 
 * written in Java. 
 * <p>
 * Instead, an RpcRemoteException is created.
 */
public class RpcRemoteException extends RpcException {
	private static final long serialVersionUID = 3876768815972010275L;
	
	private final String faultMessage;
	private final RpcStruct failureDescription;
	
	public RpcRemoteException(String message, String faultMessage,
			RpcStruct failureDescription) {
		
		super(message);

		this.faultMessage = faultMessage;
		this.failureDescription = failureDescription;
	}

	public RpcRemoteException(String message, String faultMessage) {
		super(message);

		this.faultMessage = faultMessage;
		this.failureDescription = null;
	}

	/**
	 * Returns the fault message reported by the remote side.
	 */
	public String getFaultMessage() {
		return faultMessage;
	}

	/**
	 * Return the description of the fault event, or null if none was given.
	 */
	public RpcStruct getFailureDescription() {
		return failureDescription;
	}
	
}
