package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.lib.groupadministration.GroupDefinition;

/**
 * Maps a group definition to the BidCos group definition of its group type. The start sets the provider.
 */
public class BidCosGroupDefinitionMapper {

	private static IBidCosGroupDefinitionProvider bidCosGroupDefinitionProvider;

	private BidCosGroupDefinitionMapper() {
	}

	public static void setBidCosGroupDefinitionProvider(IBidCosGroupDefinitionProvider provider) {
		bidCosGroupDefinitionProvider = provider;
	}

	public static IBidCosGroupDefinitionProvider getBidCosGroupDefinitionProvider() {
		return bidCosGroupDefinitionProvider;
	}

	/**
	 * @return the BidCos group definition with the group type of the given definition, or null
	 */
	public static BidCosGroupDefinition getBidCosGroupDefinition(GroupDefinition groupDefinition) {
		for (BidCosGroupDefinition bidCosGroupDefinition : bidCosGroupDefinitionProvider.getAllBidCosGroupDefinitions()) {
			if (bidCosGroupDefinition.getGroupType().equals(groupDefinition.getGroupType())) {
				return bidCosGroupDefinition;
			}
		}
		return null;
	}
}
