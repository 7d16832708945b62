package de.eq3.ccu.groupdevice.service.internal;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.lib.groupadministration.Group;
import de.eq3.lib.groupadministration.IGroup;

/**
 * A group together with the BidCos group definition of its group type.
 */
public class BidCosGroup extends Group {

	public BidCosGroup(IGroup group, BidCosGroupDefinition bidCosGroupDefinition) {
		super(bidCosGroupDefinition);
		setId(group.getId());
		setProperties(group.getProperties());
	}

	public BidCosGroupDefinition getBidCosGroupDefinition() {
		return (BidCosGroupDefinition) groupDefinition;
	}
}
