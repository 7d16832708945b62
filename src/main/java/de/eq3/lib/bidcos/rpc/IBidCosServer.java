package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcMethod;

/**
 * BidCos RPC Server.<br/>
 */
public interface IBidCosServer {

	/**
     * Indicates a key-value change in an interface.
     * 
     * @param callerId The interface ID to which the CCU assigned the events to, e.g. <code>CUX1234567:1</code>.
     * @param address The device address (serial number) or <code>CENTRAL</code> for interface messages.
     * @param valueKey The parameter whose value has changed.
     * @param value The new value.
     */
	@RpcMethod(value = "event")
	void event(String callerId, String address, String valueKey, Object value);

    /**
     * Returns an array of device descriptions (only for interfaces with a MASTER paramset). When a device is already in the
     * list of the client interface, then it can be left out of the returned list.
     * 
     * @param callerId The interface which initiated the call
     */
    @RpcMethod(value = "listDevices")
    DeviceDescription[] listDevices(String callerId);

    /**
     * Is called by a communication partner to communicate information about newly detected devices and channels.
     * 
     * @param callerId The interface which initiated the call
     * @param devices An array of device descriptions.
     */
    @RpcMethod(value = "newDevices")
    void newDevices(String callerId, DeviceDescription[] devices);

    /**
     * Is called by a communication partner to communicate information about deleted devices and channels.
     * 
     * @param callerId The interface which initiated the call
     * @param addresses An array of addresses which were deleted (e.g. a device address together with its channel addresses
     * 			or an array with one element [<code>BidCoS-RF</code>]).
     */
    @RpcMethod(value = "deleteDevices")
    void deleteDevices(String callerId, String[] addresses);

    /**
     * Is called by a communication partner, usually in order to communicate firmware updates. Initiates
     * <code>listDevices()</code> call.
     * 
     * @param callerId The interface which initiated the call
     * @param address The interface or channel address.
     * @param hint The reason for the call.
     * 		For HmIP interface the hint is:
     * 		<ul>
     * 		 <li>1 - Firmware update available</li>
     * 		 <li>2 - Firmware update in progress or any other action
     * 		</ul>
     */
    @RpcMethod(value = "updateDevice")
    void updateDevice(String callerId, String address, int hint);

    /**
     * Is called by a communication partner only on CCUs having a BidCoS-RF interface. Initiates
     * <code>listDevices()</code> call.
     * 
     * @param callerId The interface which initiated the call
     * @param oldDeviceAddress An address of the replaced device
     * @param newDeviceAddress An address of the new device
     */
    @RpcMethod(value = "replaceDevice")
    void replaceDevice(String callerId, String oldDeviceAddress, String newDeviceAddress);

    /**
     * Indicates that a device has been re-added to the CCU and the physical device should be checked after the last 
     * known configuration. Should initiate the sending of <code>newDevices</code>, reaiding of the full parameterset and links.
     * 
     * @param callerId The interface which initiated the call
     * @param addresses Device, channel and Team addresses.
     */
    @RpcMethod(value = "readdedDevice")
    void readdedDevice(String callerId, String[] addresses);

}
