package de.eq3.ccu.groupdevice.service.internal;

import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.lib.groupadministration.IGroup;

/**
 * The address (serial number) of a group's virtual device: a prefix of three characters and the group id,
 * e.g. INT0000001 for group 1.
 */
public class GroupDeviceAddressHelper {

	private static final String PREFIX = "INT";

	private GroupDeviceAddressHelper() {
	}

	public static String getVirtualDeviceAddressFromGroup(IGroup group) {
		return String.format("%s%07d", PREFIX, group.getId());
	}

	/**
	 * @param address address of the virtual device or of one of its channels
	 */
	public static int getGroupIdFromVirtualDeviceAddress(String address) {
		return Integer.parseInt(DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(address).substring(PREFIX.length()));
	}
}
