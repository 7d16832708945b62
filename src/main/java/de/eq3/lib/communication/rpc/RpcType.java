package de.eq3.lib.communication.rpc;

public enum RpcType {
	/**
	 * Remote procedure calls in XML format
	 */
	XmlRpc, 
	/**
	 * Remote procedure calls in Json format
	 */
	JsonRpc, 
	/**
	 * Remote procedure calls in binary format
	 */
	BinRpc
}
