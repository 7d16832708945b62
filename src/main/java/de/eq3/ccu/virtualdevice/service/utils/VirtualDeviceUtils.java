/*
 * Creates the default channel layout for a virtual device. initVirtualDevice reads the address and
 * type from the device's own DeviceDescription and builds channel 0 with type MAINTENANCE. It uses
 * getChannelAddress to form that channel's address, then replaces the device's channel list with a
 * new list that holds only this channel. The device must already carry a DeviceDescription before
 * initVirtualDevice is called.
 */
package de.eq3.ccu.virtualdevice.service.utils;

import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.communication.rpc.RpcStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Some util class to spare common code lines and work with virtual devices.
 *
 */
public class VirtualDeviceUtils {

	/**
	 * Written into the channel description as its TYPE, so it names the type of the channel that
	 * initVirtualDevice creates.
	 */
	public static final String MAINTENANCE_TYPE = "MAINTENANCE";
	/**
	 * Channel number used as the suffix of the maintenance channel address, so a device at ABC123
	 * gets the channel ABC123:0.
	 */
	public static final int MAINTENANCE_CHANNEL_INDEX = 0;
	/**
	 * Used twice and has to match in both places: once as the only entry of the description's
	 * PARAMSETS list and once as the key of the empty paramset that is stored on the channel.
	 */
	public static final String PARAMSET_KEY_MASTER = "MASTER";

	/**
	 * Constructor is hidden because this clss is static only.
	 */
	private VirtualDeviceUtils() {

	}

	/**
	 * Initializes the device with all default values.
	 * @param virtualDevice The virtual device to initialize.
	 */
	public static void initVirtualDevice(VirtualDevice virtualDevice) {

		//Build virtual maintenance channel device description
		DeviceDescription maintenanceChannelDescription = new DeviceDescription();
		maintenanceChannelDescription.setType(MAINTENANCE_TYPE);
		// A null DeviceDescription on the device throws a NullPointerException here, before any
		// channel is built.
		maintenanceChannelDescription.setAddress(getChannelAddress(virtualDevice.getDeviceDescription().getAddress(), MAINTENANCE_CHANNEL_INDEX));
		maintenanceChannelDescription.setParent(virtualDevice.getDeviceDescription().getAddress());
		maintenanceChannelDescription.setParentType(virtualDevice.getDeviceDescription().getType());
		maintenanceChannelDescription.setParamSets(new String[] {PARAMSET_KEY_MASTER});

		//Build maintenance channel with empty master parameter set
		VirtualChannel maintenanceChannel = new VirtualChannel() {};
		// Each call stores a fresh, empty RpcStruct, so channels built by separate calls never
		// share a master paramset.
		maintenanceChannel.putParamset(PARAMSET_KEY_MASTER, new RpcStruct());
		maintenanceChannel.setDeviceDescription(maintenanceChannelDescription);

		List<VirtualChannel> virtualChannels = new ArrayList<VirtualChannel>();
		virtualChannels.add(maintenanceChannel);
		// The new list replaces whatever channels the device had, so calling this on a device that
		// is already set up discards its existing channels.
		virtualDevice.setChannels(virtualChannels);
	}

	/**
	 * A channel address is built as [parent address]:[channel nr]
	 * @param parentAddress The address of the parent device description.
	 * @param channelNr The number of the channel.
	 * @return Returns the channel address depending on the parent address.
	 */
	public static String getChannelAddress(String parentAddress, int channelNr) {
		// Joins the parts with a colon, so ("ABC123", 3) gives "ABC123:3"; %s prints a null parent
		// as "null:3" and %d prints negative numbers unchanged.
		return String.format("%s:%d", parentAddress, channelNr);
	}

}
