/*
 * Forwards changes made on group virtual devices down to the real member devices of the group. The
 * group id and channel id are read from the virtual device address, and the group definition maps
 * each virtual parameter to member parameters. A single value change goes out as one setValue call
 * per matching member mapping. A changed paramset is regrouped into one paramset per member device
 * or channel address and sent with one putParameterSet call each. Deleting a group's virtual
 * device deletes the group itself.
 */
package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.groupdevice.service.internal.GroupDeviceAddressHelper;
import de.eq3.ccu.groupdevice.service.internal.GroupVirtualDevice;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.groupadministration.IGroupAdministrationService;
import de.eq3.lib.util.Eq3Logger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupDeviceDispatcher implements IVirtualDeviceListener {

	private final static Eq3Logger log = new Eq3Logger(GroupDeviceDispatcher.class);

    /**
     * Receives the values and paramsets sent to member devices.
     */
    private BidCosRpcDispatcher bidCosDispatcher = null;
    /**
     * Resolves group ids to groups and deletes groups.
     */
    private IGroupAdministrationService groupAdministrationService = null;

    public GroupDeviceDispatcher(BidCosRpcDispatcher bidCosDispatcher, IGroupAdministrationService groupAdministrationService) {
    	this.bidCosDispatcher = bidCosDispatcher;
    	this.groupAdministrationService = groupAdministrationService;
    }

	@Override
	public void valueChanged(VirtualDevice virtualDevice, String address, String valueKey, Object value) {
		// Changes on any other kind of virtual device are ignored.
		if (virtualDevice instanceof GroupVirtualDevice) {
			GroupVirtualDevice groupVirtualDevice = (GroupVirtualDevice) virtualDevice;
			// The definition comes from the device object here, whereas paramsetChanged looks it
			// up through the group.
			BidCosGroupDefinition groupDefinition = groupVirtualDevice.getBidCosGroup().getBidCosGroupDefinition();
			int channelId = DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address);
			int groupId = GroupDeviceAddressHelper.getGroupIdFromVirtualDeviceAddress(address);
			IGroup group = groupAdministrationService.getGroup(groupId);
			List<GroupMember> groupMembers = group.getGroupMembers();
			if (groupDefinition != null) {
				BidCosVirtualChannelParameter channelParameter = groupDefinition.getVirtualChannelParameter(channelId, valueKey);
				// a value that the group definition does not map stays with the virtual device
				if (channelParameter == null) {
					return;
				}
				List<BidCosParameterMapping> mappings = channelParameter.getParameterMappings();
				// Each member gets every mapping of its device type, so one virtual value can
				// reach several parameters or channels of one member. A channel index of 2 targets
				// the member id followed by ":2", and a negative index targets the device id
				// itself.
				for (GroupMember groupMember : groupMembers) {
					for (BidCosParameterMapping mapping : mappings) {
						if (mapping.getBidCosDeviceType().equals(groupMember.getGroupMemberType())) {
							if (mapping.getChannelIndex() >= 0) {
								// Set value on the member's channel
								bidCosDispatcher.setValue(groupMember.getId() + ":" + mapping.getChannelIndex(), mapping.getParameterName(), value);
							} else {
								// Set value on the member's device address
								bidCosDispatcher.setValue(groupMember.getId(), mapping.getParameterName(), value);
							}
						}
					}
				}
			} else {
				log.error("BidCos group definition not found for address " + address);
			}
		}
	}

	/**
	 * A paramset of the virtual device or one of its channels changed: each member gets the mapped values on its
	 * own device or channel address.
	 */
	@Override
	public void paramsetChanged(String address, String paramsetKey, Paramset paramset) {
		IGroup group = groupAdministrationService.getGroup(GroupDeviceAddressHelper.getGroupIdFromVirtualDeviceAddress(address));
		if (group == null) {
			log.error("Group not found for address " + address);
			return;
		}
		BidCosGroupDefinition groupDefinition = BidCosGroupDefinitionMapper.getBidCosGroupDefinition(group.getGroupDefinition());
		int channelId = DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address);
		// One paramset per target address, kept in order of first use, so keys that map to the
		// same member channel go out together in a single put.
		Map<String, Paramset> memberParamsets = new LinkedHashMap<>();
		for (String valueKey : paramset.keySet()) {
			// Keys the definition does not map for this channel are dropped.
			BidCosVirtualChannelParameter channelParameter = groupDefinition.getVirtualChannelParameter(channelId, valueKey);
			if (channelParameter != null) {
				for (GroupMember groupMember : group.getGroupMembers()) {
					for (BidCosParameterMapping mapping : channelParameter.getParameterMappings()) {
						if (mapping.getBidCosDeviceType().equals(groupMember.getGroupMemberType())) {
							// A non-negative index targets that member channel, for example index
							// 1 gives the id followed by ":1"; a negative index targets the device
							// id itself.
							String memberAddress = mapping.getChannelIndex() >= 0 ? groupMember.getId() + ":" + mapping.getChannelIndex() : groupMember.getId();
							if (!memberParamsets.containsKey(memberAddress)) {
								memberParamsets.put(memberAddress, new Paramset(new RpcStruct()));
							}
							// If two mappings write the same parameter name to one address, the
							// later value overwrites the earlier.
							memberParamsets.get(memberAddress).setParameterValue(mapping.getParameterName(), paramset.get(valueKey));
						}
					}
				}
			}
		}
		// Nothing is sent when no key mapped, and each put reuses the paramset key of the original
		// change.
		for (Map.Entry<String, Paramset> memberParamset : memberParamsets.entrySet()) {
			bidCosDispatcher.putParameterSet(memberParamset.getKey(), paramsetKey, memberParamset.getValue());
		}
	}

	@Override
	public void virtualDeviceDeleted( VirtualDevice virtualDevice ) {
		// The group id comes from the deleted device's own address, so the group is removed along
		// with its virtual device.
		int groupId = GroupDeviceAddressHelper.getGroupIdFromVirtualDeviceAddress( virtualDevice.getDeviceDescription().getAddress() );
		groupAdministrationService.deleteGroup(groupId);
	}
}
