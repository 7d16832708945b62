/*
 * Declares the calls made back to a ReGa interface. VirtualDeviceHandlerRega builds one XML-RPC
 * client of this type for each registered callback URL, and uses it to list, announce and delete
 * devices, push value events and mark descriptions ready.
 */
package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.communication.rpc.RpcMethod;

/**
 * 
 * ReGa RPC Client specific functions
 * 
 * Will be implemented by the CCU
 * 
 * 
 */
public interface IRegaClient {

	@RpcMethod("newDevices")
	public void newDevices(String interface_id, DeviceDescription[] calcDeviceObjects);

	@RpcMethod("listDevices")
	public DeviceDescription[] listDevices(String interface_id);

	/**
	 * The handler sends this after newDevices, for each description whose children array is
	 * non-empty, with that description's address.
	 */
	@RpcMethod("setReadyConfig")
	public Object setReadyConfig(String interface_id, String eq3id);

	@RpcMethod("event")
	public void event(String interfaceId, String address, String value_key, Object value);

	@RpcMethod("updateDevice")
	public void updateDevice(String interfaceId, String name, int version);

	@RpcMethod("deleteDevices")
	public void deleteDevices(String interfaceId, String[] deviceAdresses);
}
