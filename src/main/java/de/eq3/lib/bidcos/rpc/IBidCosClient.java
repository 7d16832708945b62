package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.RpcStruct;

/**
 * BidCos RPC Client.<br/>
 */
public interface IBidCosClient {

	/**
     * Assigns a callback port and id to an interface (only applicable for wired devices).
     * 
     * @param url The interface URL to which the RPC server sends event messages, e.g. <code>xmlrpc://127.0.0.1:8888</code>.
     * @param interfaceId The interface ID. Devices of the same interface have the same interface ID, e.g. <code>CUX1234567:1</code>.
     */
	@RpcMethod(value = "init")
	void registerCallback(String url, String interfaceId);

    /**
     * Returns all devices that ever paired to the CCU (this is a long list, which should be cached if required).
     * 
     * @return An array of device descriptions.
     */
    @RpcMethod(value = "listDevices")
    DeviceDescription[] listDevices();

    /**
     * This method gets the description of a device, channel or an interface.
     * 
     * @param address Device, Channel or interface address.
     */
    @RpcMethod(value = "getDeviceDescription")
    DeviceDescription getDeviceDescription(String address);

    /**
     * Gives detailed information about the parameterset and its elements.
     * @param address The address of a device.
     * @param paramsetKey Paramset key (MASTER, VALUE...).
     */
    @RpcMethod(value = "getParamsetDescription")
    RpcStruct getParameterSetDescription(String address, String paramsetKey);

    /**
     * Returns the tag assigned to the given paramset by putParamset().
     * @param address The address of a device.
     * @param paramsetKey Paramset key (MASTER, VALUE...).
     */
    @RpcMethod(value = "getParamsetId")
    String getParameterSetId(String address, String paramsetKey);

    /**
     * Fetches the paramset for the given address and paramset key from the given device for the interface.<br/>
     * <br/>
     * <b>Please mind, that due to firmware weirdness some devices will report half of the channels parameters, if the
     * given channel address is actually the parent device.</b>
     * 
     * @param address The address of a channel or server. Keep in mind, that for the interface MASTER paramset a null should
     * 		be supplied instead of the interface address.
     * @param paramsetKey Paramset key (MASTER, VALUE...).
     */
    @RpcMethod(value = "getParamset")
    RpcStruct getParameterSet(String address, String paramsetKey);

    /**
     * Gets the paramset description.
     */
    @RpcMethod(value = "getParamsetDescription")
    RpcStruct getParamsetDescription(String address, String paramsetKey);

    /**
     * Fetches the paramset for the given address and paramset key from the given device for the interface on a given
     * address.<br/>
     * <br/>
     * <b>Please mind, that due to firmware weirdness some devices will report half of the channels parameters, if the
     * given address is actually the parent device.</b>
     * 
	 * @param address The address of a channel.
     * @param paramsetKey Paramset key (MASTER, VALUE...).
     * @param flags Bit mask (0 - return all elements, 1 - return elements herited from a channel).  
     */
    @RpcMethod(value = "getParamset")
    RpcStruct getParameterSet(String address, String paramsetKey, int flags);

    /**
     * Sets all parameters of a paramset to new values (e.g. after a master paramset is changed).
	 * 
     * @param address The address of a device or a channel. Keep in mind, that for the interface MASTER paramset a null should
     * 		be supplied instead of the interface address.
     * @param paramsetKey Paramset key (MASTER, VALUE...).
     * @param values Array with key-value pairs.
     */
    @RpcMethod(value = "putParamset")
    void putParameterSet(String address, String paramsetKey, RpcStruct values);

    /**
     * Gets the value of a specified key of the given parameterset.
     * @param address The address of a channel or server. Keep in mind, that for the interface MASTER paramset a null should
     * 		be supplied instead of the interface address.
     * @param valueKey The key of interest.
     * @return Returns the value as an instance of one of the following: Boolean, Double, String, short (useed: Enum and bitfield)
     */
    @RpcMethod(value = "getValue")
    Object getValue(String address, String valueKey);

    /**
     * Gets the value of a key of the given parameterset.
     * @param address The address of a channel or server. Keep in mind, that for the interface MASTER paramset a null should
     * 		be supplied instead of the interface address.
     * @param valueKey The key of interest.
     * @param flags Bit mask (0 - normal behavior, 1 - force). Force means, that the data is requested from the device,
     * 		otherwise the CCU's cached data is returned.
     * @return Returns the value as an instance of one of the following: Boolean, Double, String, String
     * (used: float values, Enum and bitfield)
     */
    @RpcMethod(value = "getValue")
    Object getValue(String address, String valueKey, int flags);

    /**
     * Sets the value for an argument in a parameterset (e.g. on or off status). Also stores the value in the Control CCU.
	 * 
     * @param address The address of a channel or server. Keep in mind, that for the interface MASTER paramset a null should
     * 		be supplied instead of the interface address.
     * @param valueKey The key of interest.
     * @param value	The new value.
     */
    @RpcMethod(value = "setValue")
    void setValue(String address, String valueKey, Object value);

    /**
     * Returns all Control CCU stored links.
	 * 
     * @param address Either the address of a channel or null. If it is null, all links are returned.
     * @param flag Bit mask (0 - return all links, 1 - return links herited from the corresponding channel).
     * @return Returns an array of structs that contain the following elements: Key sender name of the sending channel,
     * 		key receiver name of the receiving channel, key description description of the link.
     */
    @RpcMethod(value = "getLinks")
    LinkInfo[] getLinks(String address, Integer flag);

    /**
     * Creates a new peer.
     * @param sender Address (serial number) of the sending device.
     * @param receiver Address (serial number) of the receiving device.
     * @param name Free text.
     * @param description Free text.
     */
    @RpcMethod(value = "addLink")
    void addLink(String sender, String receiver, String name, String description);

    /**
     * Deletes all Control CCU stored links between sender and receiver. It also deletes the stored channel values of the 
	 * link set in the IDESRegaChannels file in the CCU (only applies for internal interfaces). The link will be removed from 
	 * the devices first.
     * @param sender Address (serial number) of the sending device.
     * @param receiver Address (serial number) of the receiving device.
     */
    @RpcMethod(value = "removeLink")
    void removeLink(String sender, String receiver);

    /**
     * Allows to store links in the CCU including the channel parameters. Links already available in a device will
     * be filtered out. Additionally it is possible to store a user defined name and description, which are used by the CCU.
     * @param sender Address (serial number) of the sending device.
     * @param receiver Address (serial number) of the receiving device.
     * @param name Free text.
     * @param description Free text.
     */
    @RpcMethod(value = "setLinkInfo")
    void setLinkInfo(String sender, String receiver, String name, String description);

    /**
     * Allows retrieval of link information. sender and receiver can be device addresses or channel addresses.
     * @param sender The address of the device originating the link.
     * @param receiver The address of the device receiving the link.
     */
    @RpcMethod(value = "getLinkInfo")
    LinkShortInfo getLinkInfo(String sender, String receiver);

    /**
     * Sets all parameters defined for inter-channel links in paramsets associated with the sending role.
     * @param sender Sender channel address.
     * @param receiver Receiver channel address.
     * @param longKey Selects the short or long key press paramset.
     */
    @RpcMethod(value = "activateLinkParamset")
    void activateLinkParameterSet(String sender, String receiver, Boolean longKey);

    /**
     * Initiates the automatic incremental search for the addresses of the parameters in the specified parameter set.
     * @param address The address of a single channel.
     * @param paramsetKey Paramset key (MASTER, VALUE...).
     * @param parameterName Parameter name (e.g. FIRE, WT).
     */
    @RpcMethod(value = "determineParameter")
    void determineParameter(String address, String paramsetKey, String parameterName);

    /**
     * Initiates the factory reset of a device (similar to pressing the RESET button on the device for 4 seconds).
     * In addition it removes the peering table (only if «flags» is set to «0») and EEPROM (only if «flag» is set to «0»
     * or «1»). Data might still be visible in the CCU.
     * 
     * @param address The device address (serial number) or interface address.
     * @param flag Bit mask: 0 - just reset the device, 1 -	also remove peering table and device settings.
     */
    @RpcMethod(value = "deleteDevice")
    void deleteDevice(String address, Integer flag);

    /**
     * Attempts to abort an executing operation (e.g. reverse signing operation, or deleteDevice).
     * @param address Address of a device.
     */
    @RpcMethod(value = "abortDeleteDevice")
    void abortDeleteDevice(String address);

    /**
     * The CCU is set into pairing mode, which allows a device to logon automatically at the CCU. Only applies to interfaces, 
     * which don't require a flag argument to trigger pairing mode (e.g. hmIP interface, Virtual Devices).
     * @param flag If not 0, the install mode is active longer than 60s. The time delay applies only to a physical interface.
     */
    @RpcMethod(value = "setInstallMode")
    void setInstallMode(Boolean flag);

    /**
     * <b>Legacy! Consider using {@link #setInstallMode(Boolean)}</b>
     * 
     * Allows the Control CCU to receive a pairing request from paired and unpaired devices.
     * 
     * @param flag 0 (off) -	turns off the feature flag, and it locks pairing request of unpaired devices again
     * 			  1 - turns on the feature flag.
     * @param t Optional. Time for which the feature flag is enabled in seconds. If it is not set, the feature flag is enabled 
     * 		for 60 seconds.
     * @param mode Operation mode 0 - allow unpaired devices only, 1 - allow all
     */
    @RpcMethod(value = "setInstallMode")
    void setInstallMode(Boolean flag, int t, int mode);

    /**
     * Gets the current install mode.
     */
    @RpcMethod(value = "getInstallMode")
    int getInstallMode();

    /**
     * Gets the device whose key does not match.
     */
    @RpcMethod(value = "getKeyMissmatchDevice")
    String getKeyMissmatchDevice(boolean update);

    /**
     * For physical devices, pairing detail templates are required to configure newly paired devices. For undefined
     * configurations, devices can be allocated temporarily by storing a template with this method.
     * @param key String includes a template name and wildcard characters.
     */
    @RpcMethod(value = "setTempKey")
    void setTempKey(String key);

    /**
     * Adds the device with its current serial number to the device list. Description of the device MUST be available
     * in ELV-options, channel role tables, IDESRegaExtraStates, IDESRegaDevices and IDESRegaExtraDevicesEx files.
     * The paired device is diagnosed against all stored devices in the CCU. If the device is unknown, then the appropriate
     * pairing detail template is used. If it matches, the device is configurated and added to the device list.
     * 
     * @param key The device serial number.
     */
    @RpcMethod(value = "addDevice")
    DeviceDescription addDevice(String key);

    /**
	 * Adds the device with its current serial number to the device list. Description of the device MUST be available
	 * in ELV-options, channel role tables, IDESRegaExtraStates, IDESRegaDevices and IDESRegaExtraDevicesEx files.
	 * The paired device is diagnosed against all stored devices in the CCU. If the device is unknown, then the appropriate
	 * pairing detail template is used. If it matches, the device is configurated and added to the device list.
	 *
	 * @param key The device serial number.
	 * @param mode «0» auto-detect device, «1» detect supported, but unkown devices (e.g. HM-xxx ), «2» detect unkown devices
	 * 		(e.g. non-HM-xxx devices).
	 */
	@RpcMethod(value = "addDevice")
	DeviceDescription addDevice(String key, int mode);

    /**
     * Search for new devices already paired to a physical interface and returns the number of all devices, which are not yet added. 
     * Devices will be persisted in the CCU (re-start doesn't effect them). On hmip interface, this function should be used instead of 
     * addDevice to reduce latency. To get the missing devices use NewDevices callback function or listDevices.
     */
    @RpcMethod(value = "searchDevices")
    int countNewDevices();

    /**
     * Allows to bring the CUL into EnOcean learning mode and start the key change. The key is send to all EnOcean sensors in range. 
     * No acknowledge is expected. (Only supported on BidCos-RF Interface).
     * @param newKey 16-digit hex string (new AES key).
     */
    @RpcMethod(value = "changeKey")
    void changeKey(String newKey);

    /**
     * Gets all virtual devices of the <code>VirtualDevicesServer</code> with the parameter <code>HMStatation_Virtual</code>.
     */
    @RpcMethod(value = "listTeams")
    DeviceDescription[] listTeams();

    /**
     * Changes a simple peering between two devices into a team for hs485 sensors and actuators. For actuators only site 2
     * (<code>RECEIVER</code>) needs to be changed (LINK_TARGET_ROLES). For hs485 sensors site 1 (<code>SENDER</code>) for
     * spezified channels. For hs485 sensors make sure to program site 1 channels first and site 2 later. Time gap is VCU 
     * specific because of telegram collissions.
     * 
     * @param address Address of team (hs485:999....) or receiver address of an actuator of a simple peering.
     * @param channelAddress Address of the sender channel of a simple peering (NOT used for hs485 actuators and RF devices).
     */
    @RpcMethod(value = "setTeam")
    void setTeam(String address, String channelAddress);

    /**
     * Restores the configuration and the peerings on a wired device permanently from the CCU to a device (replacing a defect 
     * device but keeping the serial number).
     * @param address Address of the device.
     */
    @RpcMethod(value = "restoreConfigToDevice")
    void restoreConfigToDevice(String address);

    /**
     * If there is no connection to the device, then the values on the CCU will be deleted (configuration, peerings, service messages).
     * Only applies for wired devices and when no physical connection is established.
     * @param address The address of the wired device.
     */
    @RpcMethod(value = "clearConfigCache")
    void clearConfigCache(String address);

    /**
     * Returns the RSSI values of a BidCos-RF interface.
     * @return {@link RpcStruct} with a list of devices (addresses) and their receive levels.
     */
    @RpcMethod(value = "rssiInfo")
    RpcStruct rssiInfo();

    /**
     * Initiates the firmware update process (push upload method), i.e. the CCU polls from the server. This method
     * returns immediately and the update process takes place asynchron. Only applies for hs485 communication. User 
     * assigned integer device ids are NOT supported.
     * 
     * @param address Arrays with addresses of devices to be updated (e.g. HmIP-*, [HM-SEC-*], [HmIPW-FAL12-Bat]). 
     */
    @RpcMethod(value = "updateFirmware")
    boolean[] updateFirmware(String[] address);
    
    /**
     * Initiates the firmware update process (push upload method), i.e. the CCU polls from the server. This method
     * returns immediately and the update process takes place asynchron. Only applies for hs485 communication. User 
     * assigned integer device ids are NOT supported.
     * 
     * @param address Address of the device to be updated (e.g. HmIP-*, [HM-SEC-*], [HmIPW-FAL12-Bat]). 
     */
    @RpcMethod(value = "updateFirmware")
    boolean updateFirmware(String address);

    /**
     * Returns a all addresses of the default parent (e.g. master paramset).
     * 
     * @param address Any address of a device or channel.
     */
    @RpcMethod(value = "getLinkPeers")
    String[] getLinkPeers(String address);

    /**
     * Gets the log level of the the vccu_hal.
     * 
     * @return <ul>
     * 			<li>0 - OFF
     * 			<li>1 - CRITICAL
     * 			<li>2 - ERROR
     * 			<li>3 - WARNING
     * 			<li>4 - INFO
     * 			<li>5 - DEBUG
     * 			<li>6 - TRACE
     * 			<li>7 - MEM
     * 		  </ul>
     */
    @RpcMethod(value = "logLevel")
    int getLogLevel();

    /**
     * Sets the log level of the vccu_hal.
     * 
     * @param loglevel <ul>
     * 				<li>0 - OFF
     * 				<li>1 - CRITICAL
     * 				<li>2 - ERROR
     * 				<li>3 - WARNING
     * 				<li>4 - INFO
     * 				<li>5 - DEBUG
     * 				<li>6 - TRACE
     * 				<li>7 - MEM
     * 			  </ul>
     */
    @RpcMethod(value = "logLevel")
    void setLogLevel(int loglevel);

    /**
     * Supposed to report that an endusers has used a specifc parameter of a device. This method is part of the BidCoS-Implementation 
     * but it is not clear what and how it should work.
     * 
     * @param address The address of the device.
     * @param valueKey The always empty string for channels addresses, MASTER devices (e.g. <code>IP_BLIND</code> for a single channel device,
     * 		or <code>BLIND</code> for a confjig channel), other key for locked VAL parameterset (e.g. <code>GROUP_STROBE</code> for a confjig device, 
     * 		but only the MASTER parameterset is reported).
     * @param counter Only 1 is allowed as a value by BidCos.
     */
    @RpcMethod(value = "reportValueUsage")
    boolean reportValueUsage(String address, String valueKey, Integer counter);

    /**
     * This will create a link into the default parent. A use case might be to create a link on a devices, which brings its own sensor (e.g. HmIP-SWDO, HM-SEC-SC-2).
     * 
     * @param address Optional. If it is not provided, the default channel is used.
     * @param interfaceType The interface to use.
     * @param isSensor True, if it is a sender device (e.g. HM-SEC-SC-2).
     */
    @RpcMethod(value = "setBidcosInterface")
    void setBidcosInterface(String address, String interfaceType, Boolean isSensor);

    /**
     * This method is reported as a BidCos-Interface method but not really specified. It seems to return a struct of a list of interfaces.
     */
    @RpcMethod(value = "listBidcosInterfaces")
    InterfaceInfo[] listBidcosInterfaces();

    /**
     * Returns a list of currently active sticky service messages. This is an array of arrays with lentgh 6:
     * <ul>
     * 	<li>[0] = Message type (InternalMessage, AlarmMessage, ServiceMessage)</li>
     * 	<li>[1] = The address of the device who triggered the message</li>
     * 	<li>[2] = The timestamp of the message, given in milliseconds since epoch.</li>
     * 	<li>[3] = The trigger (e.g. LOWBAT)</li>
     * 	<li>[4] = Trigger value</li>
     * 	<li>[5] = The message data (e.g. device type and address)</li>
     * </ul>
     */
    @RpcMethod(value = "getServiceMessages")
    Object[][] getServiceMessages();

    /**
     * Sets metadata which is stored in metadata.jsn in the CCU.
     * 
     * @param objectID A device address.
     * @param dataID The value of this argument should be <code>TAG</code>.
     * @param valueStruct An array of keys.
     */
    @RpcMethod(value = "setMetadata")
    void setMetadata(String objectID, String dataID, Object valueStruct);

    /**
     * Gets metadata stored in metadata.jsn in the CCU.
     * 
     * @param objectID	A device address.
     * @param dataID The value of this argument should be <code>TAG</code>.
     * @return	An array of keys whose elements are the arguments to setMetadata.
     */
    @RpcMethod(value = "getMetadata")
    Object getMetadata(String objectID, String dataID);

    /**
     * Returns all metadata of an element.
     */
    @RpcMethod(value = "getAllMetadata")
    RpcStruct[] getAllMetadata(String objectID);

    /**
     * Checks, whether volatile metadata is available.
     */
    @RpcMethod(value = "hasVolatileMetadata")
    boolean hasVolatileMetadata(String objectID);

    /**
     * Allows storing of sessionID values for a running session only.
     * @param objectID <code>sessionID</code>.
     * @param value Any value to be stored.
     */
    @RpcMethod(value = "setVolatileMetadata")
    void setVolatileMetadata(String objectID, Object value);


    /**
     * Returns volatile metadata
     * @param objectID <code>sessionID</code>.
     */
    @RpcMethod(value = "getVolatileMetadata")
    Object getVolatileMetadata(String objectID);

    /**
     * Deletes volatile metadata.
     */
    @RpcMethod(value = "deleteVolatileMetadata")
    void deleteVolatileMetadata(String objectID);

    /**
     * Returns the interface version.
     */
    @RpcMethod(value = "getVersion")
    String getVersion();

    /**
     * Sets the interface time for p.e. OpenTherm devices.
     * @param time The time in seconds since 1970.
     * @param gmtOffset The offset in seconds to GMT.
     */
    @RpcMethod(value = "setInterfaceClock")
    boolean setInterfaceClock(int time, int gmtOffset);

    /**
     * Stores and transmits the new key of a paired device under specific circumstances and without any getKeyMissmatchDevice 
     * call. Used by the built-in CUL BidCos-RF interface for the addDevice.
     * @param address HMID or device address in the format '456FA1'.
     * @param newKey Hex string matching the hash calculated by a paired device.
     */
    @RpcMethod(value = "replaceDevice")
    boolean replaceDevice(String address, String newKey);

    /**
     * Returns all devices that can use a new device to replace them.
     * @param address
     * 			HMID or hmIP address of the new device.
     * @param hmID
     * 			Returns devices associated with this HMID (optional, only HmIP interface).
     */
    @RpcMethod(value = "listReplaceableDevices")
    DeviceDescription[] listReplaceableDevices(String address, int hmID);

    /**
     * Returns all devices that can use a new device to replace them.
     * @param address HMID or hmIP address of the new device.
     */
    @RpcMethod(value = "listReplaceableDevices")
    DeviceDescription[] listReplaceableDevices(String address);

    /**
     * Returns an array (of strings) describing the functionalities (methods) supported by the RPC server.
     */
    @RpcMethod(value = "system.listMethods")
    String[] systemListMethods();

}
