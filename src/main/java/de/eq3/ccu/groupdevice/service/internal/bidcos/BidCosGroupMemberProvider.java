/*
 * Answers the group administration's member queries from the dispatcher: every member is built by
 * toGroupMember from a DeviceInfo, and each assignable variant filters through isAssignable, which
 * reads the LinkInfoShort the dispatcher returns.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.DeviceInfo;
import de.eq3.ccu.bidcos.dispatcher.LinkInfoShort;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.IGroupMemberProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The BidCos devices the dispatcher knows are the available group members (id and label: the device address,
 * type: the device type). A device may be assigned as long as it has no links.
 */
public class BidCosGroupMemberProvider implements IGroupMemberProvider {

	private final BidCosRpcDispatcher dispatcher;

	public BidCosGroupMemberProvider(BidCosRpcDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public List<GroupMember> getAllAvailableGroupMembers() {
		List<GroupMember> groupMembers = new ArrayList<>();
		for (DeviceInfo deviceInfo : dispatcher.getAllExistingDeviceInfos()) {
			groupMembers.add(toGroupMember(deviceInfo));
		}
		return groupMembers;
	}

	@Override
	public List<GroupMember> getAllAvailableAndAssignableGroupMembers() {
		// Queries the dispatcher once for all DeviceInfos, then once per member for its link info.
		return getAssignableGroupMembers(getAllAvailableGroupMembers());
	}

	@Override
	public List<GroupMember> getAssignableGroupMembers(List<GroupMember> groupMembers) {
		List<GroupMember> assignableGroupMembers = new ArrayList<>();
		for (GroupMember groupMember : groupMembers) {
			if (isAssignable(groupMember.getId())) {
				assignableGroupMembers.add(groupMember);
			}
		}
		return assignableGroupMembers;
	}

	@Override
	public GroupMember getAvailableGroupMember(String groupMemberIdentifier) {
		DeviceInfo deviceInfo = dispatcher.getDeviceInfo(groupMemberIdentifier);
		// Null for unknown addresses and for channel addresses, since only entries marked as
		// device count.
		if (deviceInfo != null && deviceInfo.isDevice()) {
			return toGroupMember(deviceInfo);
		}
		return null;
	}

	@Override
	public GroupMember getAvailableAndAssignableGroupMember(String groupMemberIdentifier) {
		GroupMember groupMember = getAvailableGroupMember(groupMemberIdentifier);
		// Null unless available and assignable; isAssignable runs only for an available device.
		return groupMember != null && isAssignable(groupMemberIdentifier) ? groupMember : null;
	}

	private static GroupMember toGroupMember(DeviceInfo deviceInfo) {
		// The address serves as both id and label.
		return new GroupMember(deviceInfo.getAddress(), deviceInfo.getAddress(), new GroupMemberType(deviceInfo.getType()));
	}

	/**
	 * A device without link info counts as not assignable, as does a linked one; only a present,
	 * unlinked LinkInfoShort allows it.
	 */
	private boolean isAssignable(String deviceAddress) {
		LinkInfoShort linkInfo = dispatcher.getLinkInfo(deviceAddress);
		return linkInfo != null && !linkInfo.isLinked();
	}
}
