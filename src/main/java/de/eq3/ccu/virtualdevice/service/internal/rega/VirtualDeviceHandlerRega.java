/*
 * Answers ReGa's RPC calls for the virtual devices held in a VirtualDeviceHolder, and pushes
 * changes back to every registered ReGa client. Clients arrive through init (registerCallback) or
 * initFromHandlerFile. updateDevicesForClient synchronizes each one before it is stored, and
 * writeHandlerList then saves the URL-to-interface-id map so it can be reloaded. Queries such as
 * getDeviceDescription, getParamset and getValue are answered from the holder.
 * createVirtualDevice, deleteVirtualDevice and event broadcast to all clients. putParamset and
 * deleteDevice coming from ReGa are passed on to the registered IVirtualDeviceListeners.
 */
package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.ccu.virtualdevice.service.IRegaConfiguration;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.AbstractVirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcIOException;
import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.util.Eq3Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Main class to handle virtual device communication with ccu
 * 
 * 
 */
public class VirtualDeviceHandlerRega implements IRegaServer {

	private static Eq3Logger log = new Eq3Logger(VirtualDeviceHandlerRega.class);

	/**
	 * RPC clients keyed by interface id. Every broadcast (newDevices, setReadyConfig,
	 * deleteDevices, event) iterates this map, so an entry here is what makes a ReGa interface
	 * receive updates.
	 */
	private Map<String, IRegaClient> regaClients = new HashMap<>();

	/**
	 * Callback URL mapped to interface id. This is the content writeHandlerList saves, and it lets
	 * a new registration on the same URL find and drop the client of the earlier id.
	 */
	private Map<String, String> urlInterfaceIds = new HashMap<String, String>();

	/**
	 * Supplies the handler file path, the debug flag and the ReGa IP used in debug mode.
	 */
	private IRegaConfiguration regaConfiguration = null;

	private VirtualDeviceHolder virtualDeviceHolder;

	// Uses if virtual devices get deleted from CCU / ReGa or ReGa puts a paramset
	private List<IVirtualDeviceListener> virtualDeviceListeners = new ArrayList<>();

	/**
	 * Registers this handler with the holder, as setVirtualDeviceHolder also does when the holder
	 * is replaced.
	 */
	public VirtualDeviceHandlerRega(final IRegaConfiguration regaConfiguration, final VirtualDeviceHolder virtualDeviceHolder) {
		this.regaConfiguration = regaConfiguration;
		this.virtualDeviceHolder = virtualDeviceHolder;
		this.virtualDeviceHolder.setVirtualDeviceHandlerRega(this);
	}

	@Override
	@RpcMethod(value = "init")
	public void registerCallback(final String url, final String interface_id) {
		log.info("(un)registerCallback on VirtualDeviceHandlerRega called from url: " + url);

		String httpUrl = getUrlAshttpUrl(url);
		// In debug mode the loopback address is swapped for the configured ReGa IP before the
		// client is built, and before the URL is used as a map key.
		if (regaConfiguration.isDebug()) {
			httpUrl = httpUrl.replaceAll("127.0.0.1", regaConfiguration.getRegaIp());
		}

		// This is the unregister form of init. Only the id stored under this URL is dropped, and
		// an unknown URL changes nothing.
		if ((interface_id == null) || interface_id.isEmpty()) {
			// Remove
			String oldInterfaceId = urlInterfaceIds.get(httpUrl);
			if (oldInterfaceId != null) {
				log.info("Removed InterfaceId: " + oldInterfaceId);
				regaClients.remove(oldInterfaceId);
				urlInterfaceIds.remove(httpUrl);
			}
		} else {
			// New
			IRegaClient regaClient = RpcFactory.httpClient(RpcType.XmlRpc, IRegaClient.class, httpUrl, "ISO-8859-1");

			try {
				// Synchronizing runs before the client is stored. If it throws RpcIOException,
				// nothing is recorded and any earlier registration for this URL stays in place.
				updateDevicesForClient(regaClient, interface_id);
				// Add listener, in place of an interface id registered before under this url
				String oldInterfaceId = urlInterfaceIds.put(httpUrl, interface_id);
				if (oldInterfaceId != null) {
					regaClients.remove(oldInterfaceId);
				}
				regaClients.put(interface_id, regaClient);
				log.info("Added InterfaceId: " + interface_id);
			} catch (RpcIOException ex) {
				log.error("Could not add interface: " + interface_id, ex);
			}
		}

		// The file is rewritten after every init call, including failed and no-op ones, so it
		// mirrors urlInterfaceIds.
		writeHandlerList();
	}

	/**
	 * Called by CCU to get list of parameters
	 */
	@Override
	@RpcMethod("getParamsetDescription")
	public ParamsetDescription getParamsetDescription(final String address, final String paramsetType) {
		AbstractVirtualDevice virtualChannelOrDevice = virtualDeviceHolder.getVirtualDeviceOrChannel(address);

		if (virtualChannelOrDevice != null) {
			log.debug("Returning paramset description for address " + address + " of type " + paramsetType);
			return virtualChannelOrDevice.getParamsetDescription(paramsetType);
		}
		// An unknown address gets an empty description instead of null, so the RPC reply is still
		// a struct.
		log.debug("Returning no paramset description for address " + address + " of type " + paramsetType);
		return new ParamsetDescription(new RpcStruct());
	}

	@Override
	public Object[] getLinks(final String channelId, final Integer flags) {
		log.debug("ReGa is calling to get link partners...");
		// No links are kept; addLink and removeLink do nothing, so this is always empty.
		return new Object[0];
	}

	@Override
	public DeviceDescription getDeviceDescription(final String address) {
		log.debug("ReGa is calling to get device description for address " + address);

		if (address != null) {
			// This is a linear search. A case-insensitive exact match returns the device.
			// Otherwise, a device whose address occurs in the requested one has its channels
			// searched: ABC0000001:2 contains ABC0000001 and matches channel ABC0000001:2. The
			// contains test is case-sensitive, unlike the equality tests.
			for (VirtualDevice virtualDevice : virtualDeviceHolder.getVirtualDevices()) {
				String virtualDeviceAddress = virtualDevice.getDeviceDescription().getAddress();
				if (virtualDeviceAddress.equalsIgnoreCase(address)) {
					log.debug("Returning device description for address " + address);
					if (address.indexOf(":") == -1) {
						log.debug(virtualDevice.getDeviceDescription().toString());
					}
					return virtualDevice.getDeviceDescription();
				} else if (address.contains(virtualDeviceAddress)) {
					// was searching for channel
					for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
						if (virtualChannel.getDeviceDescription().getAddress().equalsIgnoreCase(address)) {
							log.debug("Returning device description for address " + address);
							log.debug(virtualChannel.getDeviceDescription().toString());
							return virtualChannel.getDeviceDescription();
						}
					}
				}
			}
		} else {
			log.error("getDeviceDescription called for address null!");
		}
		log.info("getDeviceDescription: Found no matching device description for address " + address);
		// A miss, or a null address, returns an empty DeviceDescription rather than null.
		return new DeviceDescription();
	}

	@Override
	public String getParamsetId(final String address, String type) {
		log.debug("ReGa is calling to get paramset id for address " + address + " of type " + type);

		VirtualDevice virtualDevice = getVirtualDeviceHolder().getVirtualDevice(address);
		if (virtualDevice != null) {
			String deviceType = virtualDevice.getDeviceDescription().getType();
			// A result of -1 is treated as a device address. With device type VD and paramset type
			// MASTER, channel 3 gives vd_3_master and the device gives vd_master.
			int channelId = DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address);
			if (channelId == -1) {
				return (deviceType + "_" + type).toLowerCase();
			} else {
				return (deviceType + "_" + channelId + "_" + type).toLowerCase();
			}
		}

		// An address the holder does not resolve yields an empty id.
		return "";
	}

	@Override
	public Paramset getParamset(String address, String type) {
		log.debug("ReGa is calling to get paramset for address " + address + " of type " + type);
		AbstractVirtualDevice virtualChannelOrDevice = virtualDeviceHolder.getVirtualDeviceOrChannel(address);

		if (virtualChannelOrDevice != null) {
			return virtualChannelOrDevice.getParamset(type);
		}
		log.error("getParamset: VirtualDevice not found for address " + address);
		// An unknown address gets an empty paramset instead of null.
		return new Paramset(new RpcStruct());
	}

	@Override
	public String[] systemListMethods() {
		log.debug("system.listMethods");
		// The names are a fixed literal, not read from the RpcMethod annotations, so this list
		// changes only when it is edited here.
		return new String[] { "init", "getParamsetDescription", "getLinks", "getDeviceDescription", "getParamsetId", "getParamset",
				"putParamset", "system.listMethods", "listDevices", "getValue", "setValue", "listReplaceableDevices", "deleteDevice" };
	}

	/**
	 * Returns true whether or not device is null. An RpcIOException from a client is unchecked and
	 * escapes, by which point the device is already in the holder and earlier clients may already
	 * have been told.
	 */
	public boolean createVirtualDevice(final VirtualDevice device) {
		if (device != null) {
			// create list of device descriptions (incl. childs)
			List<DeviceDescription> devices = new ArrayList<DeviceDescription>();
			// The device description comes first, then each channel's, all in one array.
			devices.add(device.getDeviceDescription());
			for (VirtualChannel channel : device.getChannels()) {
				devices.add(channel.getDeviceDescription());
			}
			// Sized exactly, so toArray fills this same array, which is then reused for every
			// client.
			DeviceDescription[] deviceDescriptions = new DeviceDescription[devices.size()];

			// The device is stored in the holder before any client is notified.
			virtualDeviceHolder.addVirtualDevice(device);

			// Send to all connected RegaServers the devices via rpc call
			for (String interfaceId : regaClients.keySet()) {
				IRegaClient regaClient = regaClients.get(interfaceId);
				regaClient.newDevices(interfaceId, devices.toArray(deviceDescriptions));
			}

			// setReadyConfig is sent only after newDevices has reached every client, and only for
			// descriptions with a non-empty children array.
			for (DeviceDescription dd : devices) {
				if (dd.getChildren() != null && dd.getChildren().length > 0) {
					// Send to all connected RegaServers the devices via rpc call
					for (String interfaceId : regaClients.keySet()) {
						IRegaClient regaClient = regaClients.get(interfaceId);
						log.info("set ready config of " + dd.getAddress());
						regaClient.setReadyConfig(interfaceId, dd.getAddress());
					}
				}
			}
		}
		return true;
	}

	public void deleteVirtualDevice(final String virtualDeviceId) {
		// A failed lookup passes null, which the overload ignores.
		deleteVirtualDevice(getVirtualDeviceHolder().getVirtualDevice(virtualDeviceId));
	}

	/**
	 * Clients are told first, and the device leaves the holder only afterwards. An RpcIOException
	 * from any client therefore leaves it in the holder.
	 */
	public void deleteVirtualDevice(final VirtualDevice device) {
		if (device != null) {
			// create list of device descriptions (incl. childs)
			List<String> deviceAdresses = new ArrayList<String>();
			deviceAdresses.add(device.getDeviceDescription().getAddress());
			for (VirtualChannel channel : device.getChannels()) {
				deviceAdresses.add(channel.getDeviceDescription().getAddress());
			}
			String[] adressesArray = new String[deviceAdresses.size()];

			// Send to all connected RegaServers the devices via rpc call
			for (String interfaceId : regaClients.keySet()) {
				IRegaClient regaClient = regaClients.get(interfaceId);
				regaClient.deleteDevices(interfaceId, deviceAdresses.toArray(adressesArray));
			}

			virtualDeviceHolder.removeVirtualDevice(device);
		}
	}

	/**
	 * Replaces the holder's device list without notifying any client. The next
	 * updateDevicesForClient run reconciles ReGa with it.
	 */
	public void setExistingVirtualDevices(final List<VirtualDevice> existingDevices) {
		virtualDeviceHolder.setVirtualDevices(existingDevices);
	}

	@Override
	public DeviceDescription[] listDevices() {
		log.debug("listDevices called");

		// Each device is followed by its channels, the same order createVirtualDevice sends.
		List<DeviceDescription> deviceDescriptions = new ArrayList<DeviceDescription>();
		for (VirtualDevice virtualDevice : virtualDeviceHolder.getVirtualDevices()) {
			deviceDescriptions.add(virtualDevice.getDeviceDescription());
			for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
				deviceDescriptions.add(virtualChannel.getDeviceDescription());
			}
		}

		DeviceDescription[] result = new DeviceDescription[deviceDescriptions.size()];
		return deviceDescriptions.toArray(result);
	}

	@Override
	public String systemMethodHelp(String arg) {
		return "";
	}

	@Override
	public Object getValue(String address, String value_key) {
		Object value = virtualDeviceHolder.getValue(address, value_key);
		log.debug("getValue({}, {}) called returns {}", address, value_key, value);
		return value;
	}

	@Override
	public void setValue(String address, String value_key, Object value) {
		log.debug("setValue({}, {}, {}) called", address, value_key, value);
		virtualDeviceHolder.setValueAndPropagate(address, value_key, value);
	}

	/**
	 * This is not part of IRegaServer. It forwards a value change to every registered interface,
	 * and each call carries that client's own interface id.
	 */
	public void event(String address, String value_key, Object value) {
		for (String interfaceId : regaClients.keySet()) {
			IRegaClient regaClient = regaClients.get(interfaceId);
			regaClient.event(interfaceId, address, value_key, value);
			log.debug("event({}, {}, {}) called for {}", address, value_key, value, interfaceId);
		}
	}

	@Override
	public void addLink(String senderAddress, String receiverAddress, String name, String description) {
	}

	@Override
	public void removeLink(String senderAddress, String receiverAddress) {
	}

	@Override
	@RpcMethod("putParamset")
	public void putParamset(String address, String paramset_key, RpcStruct set) {
		Paramset paramset = new Paramset(set);
		log.debug("putParamset for " + address + " : " + paramset_key + " : " + paramset);
		// The address must be known to the holder, because the lookup result is used without a
		// null check.
		AbstractVirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDeviceOrChannel(address);
		virtualDevice.putParamset(paramset_key, set);
		// Listeners run after the device has stored the struct, in the order they were added, and
		// receive the Paramset wrapping that same struct.
		for (IVirtualDeviceListener virtualDeviceListener : virtualDeviceListeners) {
			virtualDeviceListener.paramsetChanged(address, paramset_key, paramset);
		}
	}

	public VirtualDeviceHolder getVirtualDeviceHolder() {
		return virtualDeviceHolder;
	}

	public void setVirtualDeviceHolder(VirtualDeviceHolder virtualDeviceHolder) {
		// Re-registers this handler with the new holder, as the constructor does.
		this.virtualDeviceHolder = virtualDeviceHolder;
		this.virtualDeviceHolder.setVirtualDeviceHandlerRega(this);
	}

	@Override
	public boolean reportValueUsage(String address, String value_id, int ref_counter) {
		return true;
	}

	@Override
	public boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress) {
		// Device replacement is always refused.
		return false;
	}

	@Override
	public DeviceDescription[] listReplaceableDevices(String newDeviceAddress) {
		return new DeviceDescription[0];
	}

	@Override
	public void deleteDevice(String address, Integer flags) {
		// This only notifies listeners: the device stays in the holder here and no client is
		// called. An unknown address is only logged.
		VirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDevice(address);
		if (virtualDevice != null) {
			for (IVirtualDeviceListener virtualDeviceListener : virtualDeviceListeners) {
				virtualDeviceListener.virtualDeviceDeleted(virtualDevice);
			}
			log.info("Virtual device deleted: " + address);
		} else {
			log.info("Virtual device not deleted, because not found: " + address);
		}
	}

	public void addVirtualDeviceListener(final IVirtualDeviceListener virtualDeviceListener) {
		virtualDeviceListeners.add(virtualDeviceListener);
	}

	public void removeVirtualDeviceListener(final IVirtualDeviceListener virtualDeviceListener) {
		virtualDeviceListeners.remove(virtualDeviceListener);
	}

	/**
	 * Restores clients from the file writeHandlerList produces, one "url TAB id" per line, and
	 * syncs each client before storing it. Unlike registerCallback, it applies no debug IP swap,
	 * and an existing URL entry is overwritten without removing the older id's client. Nothing
	 * happens if the file is absent.
	 */
	public void initFromHandlerFile() {
		File handlerFile = new File(regaConfiguration.getHandlerFilePath());

		if (handlerFile.exists()) {
			// Open the file
			log.info("Add Interfaces from handler list");
			BufferedReader br = null;

			try {
				br = new BufferedReader(new FileReader(handlerFile));

				String line;
				while ((line = br.readLine()) != null) {
					// Empty lines and lines without a tab are skipped. Only the first two
					// tab-separated fields are used.
					if (!line.isEmpty() && line.contains("\t")) {
						String httpUrl = line.split("\t")[0];
						String interfaceId = line.split("\t")[1];
						IRegaClient regaClient = RpcFactory.httpClient(RpcType.XmlRpc, IRegaClient.class, httpUrl, "ISO-8859-1");

						try {
							updateDevicesForClient(regaClient, interfaceId);
							// Add listener
							urlInterfaceIds.put(httpUrl, interfaceId);
							regaClients.put(interfaceId, regaClient);
							log.info("Added InterfaceId: " + interfaceId);
						} catch (RpcIOException ex) {
							// A client that fails to sync is only logged. It is left out of both
							// maps, so the rewrite below drops its line from the file.
							log.info("Could not add interface: " + interfaceId, ex);
						}
					}

				}
			} catch (IOException ex) {
				log.error("Could not initialize from handler file", ex);
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					log.error("Could not close handler file", e);
				}
			}
			// The rewrite happens only when the file existed, even after a read error. It keeps
			// exactly the entries that synced.
			writeHandlerList();
		}
	}

	private String getUrlAshttpUrl(final String url) {
		String httpUrl = "http://";

		httpUrl += url.split("//")[1];

		return httpUrl;
	}

	/**
	 * Overwrites the whole file with one "url TAB id" line per map entry, in HashMap order. On
	 * IOException only a log entry is written and the maps are untouched.
	 */
	private void writeHandlerList() {
		File handlerFile = new File(regaConfiguration.getHandlerFilePath());
		try {
			FileWriter outFile = new FileWriter(handlerFile, false); // false to overwrite.
			PrintWriter out = new PrintWriter(outFile);
			for (String interfaceUrl : urlInterfaceIds.keySet()) {
				String interfaceId = urlInterfaceIds.get(interfaceUrl);
				out.println(interfaceUrl + '\t' + interfaceId);
			}
			out.close();
		} catch (IOException e) {
			log.error("The handler list could not be written", e);
		}
	}

	/**
	 * Add all new devices by CCU got lost and check for device deletions
	 * 
	 * @param regaClient
	 * @param interfaceId
	 */
	private void updateDevicesForClient(IRegaClient regaClient, String interfaceId) {
		// A null or empty reply is treated as ReGa knowing no devices. The deletion pass is
		// skipped and every local device and channel is sent.
		DeviceDescription[] deviceDescriptionsOfRega = regaClient.listDevices(interfaceId);
		List<VirtualDevice> ownVirtualDevices = virtualDeviceHolder.getVirtualDevices();
		List<String> devicesToDelete = new ArrayList<>();

		// Check for devices to delete
		if (deviceDescriptionsOfRega != null && deviceDescriptionsOfRega.length > 0) {
			for (DeviceDescription deviceDescription : deviceDescriptionsOfRega) {
				boolean found = false;
				for (VirtualDevice virtualDevice : ownVirtualDevices) {
					// Gerät
					if (virtualDevice.getDeviceDescription().getAddress().equals(deviceDescription.getAddress())) {
						found = true;
						break;
					}
					// Kanäle
					for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
						if (virtualChannel.getDeviceDescription().getAddress().equals(deviceDescription.getAddress())) {
							found = true;
							break;
						}
					}
					// The break above only leaves the channel loop; this check also ends the
					// device loop.
					if (found) {
						break;
					}
				}
				if (!found) {
					devicesToDelete.add(deviceDescription.getAddress());
				}
			}

			// Delete devices if needed
			if (devicesToDelete.size() > 0) {
				log.info("updateDevicesForClient -> {} device addresses will be deleted", devicesToDelete.size());
				String[] devicesToDeleteArray = new String[devicesToDelete.size()];
				regaClient.deleteDevices(interfaceId, devicesToDelete.toArray(devicesToDeleteArray));
			}

		}

		// Check for devices to add
		List<DeviceDescription> devicesToAdd = new ArrayList<>();
		// A local device or channel is sent when ReGa lacks its address or holds a description
		// that is not equal. For example, a channel whose description changed locally is announced
		// again under the same address.
		if (deviceDescriptionsOfRega != null && deviceDescriptionsOfRega.length > 0) {
			for (VirtualDevice virtualDevice : ownVirtualDevices) {
				boolean equals = false;
				DeviceDescription description = virtualDevice.getDeviceDescription();
				String deviceAddress = description.getAddress();
				// Compare device
				for (DeviceDescription deviceDescription : deviceDescriptionsOfRega) {
					if (deviceAddress.equals(deviceDescription.getAddress())) {
						// Only the first ReGa entry with the same address is compared.
						equals = description.equals(deviceDescription);
						break;
					}
				}
				if (!equals) {
					devicesToAdd.add(description);
				}
				// Compare channels
				for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
					// Reset for each channel, so a device's result does not carry over to it.
					equals = false;
					description = virtualChannel.getDeviceDescription();
					deviceAddress = description.getAddress();
					// Compare device
					for (DeviceDescription deviceDescription : deviceDescriptionsOfRega) {
						if (deviceAddress.equals(deviceDescription.getAddress())) {
							equals = description.equals(deviceDescription);
							break;
						}
					}
					if (!equals) {
						devicesToAdd.add(description);
					}
				}
			}

		} else {
			// No devices on CCU => add all devices
			for (VirtualDevice virtualDevice : ownVirtualDevices) {
				devicesToAdd.add(virtualDevice.getDeviceDescription());
				for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
					devicesToAdd.add(virtualChannel.getDeviceDescription());
				}
			}
		}

		if (devicesToAdd.size() > 0) {
			log.info("updateDevicesForClient -> {} device addresses will be added", devicesToAdd.size());
			DeviceDescription[] devicesToAddArray = new DeviceDescription[devicesToAdd.size()];
			// toArray fills devicesToAddArray because it has the exact size, so the ready-config
			// loop below walks the same descriptions, after newDevices.
			regaClient.newDevices(interfaceId, devicesToAdd.toArray(devicesToAddArray));

			// send ready config
			for (DeviceDescription dd : devicesToAddArray) {
				if (dd.getChildren() != null && dd.getChildren().length > 0) {
					log.info("set ready config of " + dd.getAddress());
					regaClient.setReadyConfig(interfaceId, dd.getAddress());
				}
			}
		}
	}
}
