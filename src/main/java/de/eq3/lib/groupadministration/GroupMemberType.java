package de.eq3.lib.groupadministration;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.MemberType;

/**
 * The type of a group member, e.g. the device type of a BidCos device.
 */
public class GroupMemberType extends MemberType {

    public GroupMemberType() {
    }

    public GroupMemberType(String id) {
        super(id);
    }
}
