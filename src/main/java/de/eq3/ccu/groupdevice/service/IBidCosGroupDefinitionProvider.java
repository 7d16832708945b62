package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;

import java.util.List;

/**
 * Provides the BidCos group definitions (group type, virtual device, channels and parameter mappings).
 */
public interface IBidCosGroupDefinitionProvider {

	List<BidCosGroupDefinition> getAllBidCosGroupDefinitions();

}
