package de.eq3.lib.communication.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * A struct is a table where a string identifies each cell content and the content is an arbitrary object.
 * In XmlRpc this would be the struct, in Json this is the 'object'
 */
public class RpcStruct extends HashMap<String, Object>
{

	private static final long serialVersionUID = -742557652685676402L;

	/**
	 * Default constructor. No content.
	 */
	public RpcStruct()
	{
		super();
	}

	/**
	 * Constructor with content.
	 * @param m
	 */
	public RpcStruct(Map<String, Object> m)
	{
		super(m);
	}

	/**
	 * Constructor with one key-value pair.
	 * @param key
	 * @param value
	 */
	public RpcStruct(String key, Object value)
	{
		super();
		this.put(key, value);
	}

	/**
	 * Prefabricated instance of an empty struct.
	 */
	final public static RpcStruct EmptyStruct = new RpcStruct();
}
