/*
 * Declares the RPC methods the ReGa side can call on this service; VirtualDeviceHandlerRega
 * implements them. The value of each RpcMethod annotation is the remote name, which can differ
 * from the Java name. A caller first sends init with its callback URL and an interface id. It then
 * gets device lists and events, and it reads or writes device data by address through the
 * remaining calls.
 */
package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.RpcStruct;

public interface IRegaServer {

	/**
	 * Exposed remotely as init. In the implementation, a null or empty interface id removes the
	 * registration for the URL instead of adding one.
	 */
	@RpcMethod("init")
	public void registerCallback(final String url, final String interfaceId);

	@RpcMethod("getParamsetDescription")
	public ParamsetDescription getParamsetDescription(final String address, final String paramsetType);

	@RpcMethod("getLinks")
	public Object[] getLinks(final String channelId, final Integer flags);

	@RpcMethod("addLink")
	public void addLink(final String senderAddress, final String receiverAddress, final String name, final String description);

	@RpcMethod("removeLink")
	public void removeLink(final String senderAddress, final String receiverAddress);

	@RpcMethod("getDeviceDescription")
	public DeviceDescription getDeviceDescription(final String address);

	/**
	 * The implementation builds the id from the device type, the channel number and the paramset
	 * type, in lowercase.
	 */
	@RpcMethod("getParamsetId")
	public String getParamsetId(final String channelAddress, final String type);

	@RpcMethod("getParamset")
	public Paramset getParamset(final String address, final String paramset_key);

	@RpcMethod("putParamset")
	public void putParamset(final String address, final String paramset_key, final RpcStruct set);

	/**
	 * Uses the system.* introspection names common to XML-RPC servers.
	 */
	@RpcMethod("system.methodHelp")
	public String systemMethodHelp(final String arg);

	@RpcMethod("system.listMethods")
	public String[] systemListMethods();

	@RpcMethod("listDevices")
	public DeviceDescription[] listDevices();

	@RpcMethod("getValue")
	public Object getValue(final String address, final String value_key);

	@RpcMethod("setValue")
	public void setValue(String address, String value_key, Object value);

	/**
	 * The implementation accepts every report and keeps no counters.
	 */
	@RpcMethod("reportValueUsage")
	public boolean reportValueUsage(final String address, final String value_id, final int ref_counter);

	@RpcMethod("replaceDevice")
	public boolean replaceDevice(final String oldDeviceAddress, final String newDeviceAddress);

	@RpcMethod("listReplaceableDevices")
	public DeviceDescription[] listReplaceableDevices(final String newDeviceAddress);

	@RpcMethod("deleteDevice")
	public void deleteDevice(final String address, final Integer flags);
}
