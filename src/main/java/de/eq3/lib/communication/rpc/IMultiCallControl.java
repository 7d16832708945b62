package de.eq3.lib.communication.rpc;

import java.util.List;

/**
 * Remote procedure call method collector.
 * Collects multiple procedure calls to the same remote service, 
 * and transmits (almost) all calls in one single multi-call fashion.
 * 
 * <p>
 * To issue deferred calls in multicall fashion, do the following:
 * <ol>
 * <li>create a MultiCallControl by using {@link RpcFactory}</li>
 * <li>use {@link #client()} to get a handle on the service</li>
 * <li>use the service as usual for queueing up procedures calls (remember, now
 * all calls with return type == void "are queued-up")</li>
 * <li>when all calls are queued up, use {@link #multiCall()} to issue all calls
 * in one go to the server</li>
 * </ol>
 * </p>
 * <p>
 * The form <code>MultiCallControl&lt;T&gt;control = RpcFactory.(...)</code>
 * seems a bit redundant, but tells the user of the service what type of service
 * is behind.
 * </p>
 * 
 * 
 * @param <Proxy>
 *            type of interface to deferred call.
 */
public interface IMultiCallControl<Proxy> {

	/**
	 * Proxy object representing a service of the remote host.
	 * Every call to a void method is queued up and will only be issued to the remote host 
	 * if the call to {@link #multiCall()} is done, (the client has to check this!).
	 * 
	 * @return a handle on the service
	 */
	public Proxy client();

	/**
	 * Issues all queued up calls to the remote host in one call and returns the results.
	 * 
	 * @throws RpcException
	 * @return list of call response objects
	 */
    public List<Object> multiCall() throws RpcException;
    
	/**
	 * Number of method calls already collected so far.
	 * @return number of deferred calls
	 */
	public int deferredMethodCount();
}
