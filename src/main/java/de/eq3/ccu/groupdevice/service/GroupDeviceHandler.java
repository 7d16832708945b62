package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.IBidCosUpdateDeviceListener;
import de.eq3.ccu.groupdevice.service.internal.GroupDeviceAddressHelper;
import de.eq3.ccu.groupdevice.service.internal.GroupVirtualDevice;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IBidCosStatusAndConfigChangedListener;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.groupadministration.IGroupAdministrationService;
import de.eq3.lib.groupadministration.IGroupPropagationService;
import de.eq3.lib.util.Eq3Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Carries the groups to ReGa as virtual devices ({@link GroupVirtualDevice}), links the channels of the members
 * of a group by their link roles and fills the virtual devices with the members' values and config.
 */
public class GroupDeviceHandler implements IGroupPropagationService, IBidCosUpdateDeviceListener {

	private final static Eq3Logger log = new Eq3Logger(GroupDeviceHandler.class);

	private final BidCosRpcDispatcher dispatcher;
	private final VirtualDeviceHandlerRega virtualDeviceHandlerRega;
	private final IGroupAdministrationService groupAdministrationService;
	private IBidCosStatusAndConfigChangedListener statusAndConfigChangedListener;

	public GroupDeviceHandler(BidCosRpcDispatcher dispatcher, VirtualDeviceHandlerRega virtualDeviceHandlerRega,
			IGroupAdministrationService groupAdministrationService) {
		this.dispatcher = dispatcher;
		this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
		this.groupAdministrationService = groupAdministrationService;
	}

	/**
	 * Receives the members' values (event) and config (config) when the virtual devices are filled.
	 */
	public void setStatusAndConfigChangedListener(IBidCosStatusAndConfigChangedListener listener) {
		this.statusAndConfigChangedListener = listener;
	}

	@Override
	public void propagateExistingGroups(List<IGroup> groups) {
		List<VirtualDevice> virtualDevices = new ArrayList<>();
		for (IGroup group : groups) {
			virtualDevices.add(new GroupVirtualDevice(group, BidCosGroupDefinitionMapper.getBidCosGroupDefinition(group.getGroupDefinition())));
		}
		virtualDeviceHandlerRega.setExistingVirtualDevices(virtualDevices);
		for (IGroup group : groups) {
			initializeVirtualDevice(group.getGroupMembers());
		}
	}

	@Override
	public void propagateNewGroup(IGroup group) {
		virtualDeviceHandlerRega.createVirtualDevice(new GroupVirtualDevice(group, BidCosGroupDefinitionMapper.getBidCosGroupDefinition(group.getGroupDefinition())));
		initializeVirtualDevice(group.getGroupMembers());
	}

	@Override
	public void propagateGroupDeleted(IGroup group) {
		List<GroupMember> members = new ArrayList<>(group.getGroupMembers());
		while (!members.isEmpty()) {
			linkMember(group, members.remove(0), members, false);
		}
		virtualDeviceHandlerRega.deleteVirtualDevice(GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(group));
	}

	/**
	 * Called before the member is added: links it with the members of the group.
	 */
	@Override
	public void propagateGroupMemberAdded(IGroup group, GroupMember groupMember) {
		linkMember(group, groupMember, group.getGroupMembers(), true);
	}

	/**
	 * Called before the member is removed: removes its links with the other members of the group.
	 */
	@Override
	public void propagateGroupMemberRemoved(IGroup group, GroupMember groupMember) {
		List<GroupMember> others = new ArrayList<>(group.getGroupMembers());
		others.remove(groupMember);
		linkMember(group, groupMember, others, false);
	}

	@Override
	public void propagateGroupMembersChanged(IGroup group) {
		initializeVirtualDevice(group.getGroupMembers());
	}

	/**
	 * Reads VALUES and MASTER of the given devices and channels that belong to group members and hands them to
	 * the listener, which sets them in the virtual devices.
	 */
	public void initializeVirtualDevicesWithValuesFromDevices(DeviceDescription[] deviceDescriptions) {
		for (DeviceDescription deviceDescription : deviceDescriptions) {
			if (deviceDescription.getParamSets() != null && isGroupMember(deviceDescription.getAddress())) {
				for (String paramsetKey : deviceDescription.getParamSets()) {
					readParamset(deviceDescription.getAddress(), paramsetKey);
				}
			}
		}
	}

	/**
	 * Hint 0: the config of a device or channel changed; a member's MASTER goes to its virtual device.
	 */
	@Override
	public void updateDevice(String address, int hint) {
		if (hint == 0 && isGroupMember(address)) {
			readParamset(address, Paramset.CONFIG_PARAMSET_KEY);
		}
	}

	private boolean isGroupMember(String address) {
		return !groupAdministrationService.getAssignedGroups(DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(address)).isEmpty();
	}

	private void readParamset(String address, String paramsetKey) {
		boolean values = Paramset.STATUS_PARAMSET_KEY.equals(paramsetKey);
		if (!values && !Paramset.CONFIG_PARAMSET_KEY.equals(paramsetKey)) {
			return;
		}
		try {
			Paramset paramset = dispatcher.getParameterSet(address, paramsetKey);
			for (String valueKey : paramset.keySet()) {
				if (values) {
					statusAndConfigChangedListener.event(address, valueKey, paramset.get(valueKey));
				} else {
					statusAndConfigChangedListener.config(address, valueKey, paramset.get(valueKey));
				}
			}
		} catch (RpcException e) {
			log.error("Paramset " + paramsetKey + " of " + address + " could not be read", e);
		}
	}

	private void initializeVirtualDevice(List<GroupMember> groupMembers) {
		for (GroupMember groupMember : groupMembers) {
			initializeVirtualDevicesWithValuesFromDevices(getDeviceAndChannels(groupMember).toArray(new DeviceDescription[0]));
		}
	}

	/**
	 * @return the descriptions of the member device and its channels, empty if the dispatcher does not know it
	 */
	private List<DeviceDescription> getDeviceAndChannels(GroupMember groupMember) {
		List<DeviceDescription> descriptions = new ArrayList<>();
		try {
			DeviceDescription device = dispatcher.getDeviceDescription(groupMember.getId());
			if (device != null) {
				descriptions.add(device);
				for (String channelAddress : device.getChildren()) {
					descriptions.add(dispatcher.getDeviceDescription(channelAddress));
				}
			}
		} catch (RpcException e) {
			log.error("Device " + groupMember.getId() + " could not be read", e);
		}
		return descriptions;
	}

	/**
	 * Adds (or removes) the links between the channels of the member and those of the other members, both ways,
	 * where a source role of one channel is a target role of the other; roles the group definition ignores for
	 * the member type do not count.
	 */
	private void linkMember(IGroup group, GroupMember groupMember, List<GroupMember> others, boolean add) {
		BidCosGroupDefinition definition = BidCosGroupDefinitionMapper.getBidCosGroupDefinition(group.getGroupDefinition());
		List<DeviceDescription> channels = getDeviceAndChannels(groupMember);
		for (GroupMember other : others) {
			List<DeviceDescription> otherChannels = getDeviceAndChannels(other);
			linkChannels(definition, group.getName(), groupMember, channels, other, otherChannels, add);
			linkChannels(definition, group.getName(), other, otherChannels, groupMember, channels, add);
		}
	}

	private void linkChannels(BidCosGroupDefinition definition, String name, GroupMember sender, List<DeviceDescription> senderChannels,
			GroupMember receiver, List<DeviceDescription> receiverChannels, boolean add) {
		for (DeviceDescription senderChannel : senderChannels) {
			List<String> sourceRoles = getRoles(senderChannel.getLinkSourceRoles());
			sourceRoles.removeAll(definition.getLinkRolesToIgnore(sender.getGroupMemberType(), true));
			for (DeviceDescription receiverChannel : receiverChannels) {
				List<String> targetRoles = getRoles(receiverChannel.getLinkTargetRoles());
				targetRoles.removeAll(definition.getLinkRolesToIgnore(receiver.getGroupMemberType(), false));
				if (!Collections.disjoint(sourceRoles, targetRoles)) {
					try {
						if (add) {
							dispatcher.addLink(senderChannel.getAddress(), receiverChannel.getAddress(), name, "");
						} else {
							dispatcher.removeLink(senderChannel.getAddress(), receiverChannel.getAddress());
						}
					} catch (RpcException e) {
						log.error("Link " + senderChannel.getAddress() + " -> " + receiverChannel.getAddress() + " could not be changed", e);
					}
				}
			}
		}
	}

	private static List<String> getRoles(String roles) {
		List<String> result = new ArrayList<>();
		if (roles != null && !roles.trim().isEmpty()) {
			result.addAll(Arrays.asList(roles.trim().split("[\\s,]+")));
		}
		return result;
	}
}
