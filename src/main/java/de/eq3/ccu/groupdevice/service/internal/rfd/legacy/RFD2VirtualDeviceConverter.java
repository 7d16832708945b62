/*
 * Builds one heating group definition from two parsed RF device files and writes it out as XML.
 * The boolean flag sets the leading type string, the group type, the member list, which parsed
 * device supplies the virtual device and channels, and the output file. The description in
 * deviceMapRTDN is read in both modes. In flagged mode its master and values parameters are
 * attached as extra mappings onto the virtual parameters taken from the other device. A hand-built
 * window channel is then appended, and the list holding the single definition is serialized.
 */
package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinitionListParser;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosLinkIgnore;
import de.eq3.ccu.groupdevice.service.internal.bidcos.DefaultBidCosGroupDefinitionProvider;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IntegerToBooleanConverter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.Aggregation;
import de.eq3.lib.groupadministration.AllowedGroupMemberTypeDefinition;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.GroupType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Converts HomeMatic RFD Description Files to VirtualDeviceDefinitions and Group Definitions
 */
public class RFD2VirtualDeviceConverter {
	
	/**
	 * Runs the conversion once with the flag set to true, so only the flagged variant and its
	 * output file are produced.
	 */
	public static void main(String[] args) {
		RFD2VirtualDeviceConverter rfd2VirtualDeviceConverter = new RFD2VirtualDeviceConverter();
		boolean useTCITWMInsteadOfCCRTDN = true;
		rfd2VirtualDeviceConverter.createGroupDefinition("D:/SVN/HomeMatic/central/trunk/JavaSource/de.eq3.ccu.server/src/main/resources",useTCITWMInsteadOfCCRTDN);
	}

	/**
	 * All work is done in one pass on a local group definition. configurationDir must contain the
	 * three parameter-filter text files read below, and it is also where the XML file is written.
	 */
	public void createGroupDefinition(String configurationDir, boolean useTCITWMInsteadOfCCRTDN)
	{
		String leadingDeviceType = "";
		if (useTCITWMInsteadOfCCRTDN)
			leadingDeviceType = "HM-TC-IT-WM-W-EU";
		else
			leadingDeviceType = "HM-CC-RT-DN";
		
		List<BidCosGroupDefinition> groupDefinitions = new ArrayList<>();
		
		BidCosGroupDefinition groupDefinitionHeating = new BidCosGroupDefinition();
		GroupType heating;
		if (useTCITWMInsteadOfCCRTDN)
			heating = new GroupType("HomeMatic.heating2","Heating_Control_v2");
		else 		heating = new GroupType("HomeMatic.heating","Heating_Control");
		groupDefinitionHeating.setGroupType(heating);
		
		List<GroupMemberType> groupMemberTypes;
		if (useTCITWMInsteadOfCCRTDN)
			groupMemberTypes = DefaultBidCosGroupDefinitionProvider.getHeatingGroupMemberTypesWithTCITWM();
		else
			groupMemberTypes = DefaultBidCosGroupDefinitionProvider.getHeatingGroupMemberTypes();
		
		// Every member type is added without a count limit except one whose id equals the flagged
		// mode's leading type string, which is capped at one. This check runs in both modes.
		List<AllowedGroupMemberTypeDefinition> allowedGroupMemberTypes = new ArrayList<>();
		for(GroupMemberType groupMemberType:groupMemberTypes)
		{
			AllowedGroupMemberTypeDefinition allowedGroupMemberType = new AllowedGroupMemberTypeDefinition();
			allowedGroupMemberType.setGroupMemberType(groupMemberType);
			if (groupMemberType.getId().equals("HM-TC-IT-WM-W-EU"))
				allowedGroupMemberType.setMaxCount(1);
			allowedGroupMemberTypes.add(allowedGroupMemberType);
		}
		groupDefinitionHeating.setAllowedGroupMemberTypeDefinitions(allowedGroupMemberTypes);
		// The definition is put in the list before it is filled in. The list holds the same
		// object, so everything set below still reaches serialization.
		groupDefinitions.add(groupDefinitionHeating);
		
		
		RFDDeviceFileParser rfdDeviceFileParser = new RFDDeviceFileParser("D:/SVN/HomeMatic/devicetypes/rf_tc_it_wm-w-eu.xml");
		RFDDeviceFileParser rfdDeviceFileParserRTDN = new RFDDeviceFileParser("D:/SVN/HomeMatic/devicetypes/rf_cc_rt_dn.xml");
		
		// parse returns an empty map if its file cannot be read or parsed, so the next() call on
		// the RTDN iterator would then throw NoSuchElementException.
		Map deviceMap = rfdDeviceFileParser.parse();
		Map deviceMapRTDN = rfdDeviceFileParserRTDN.parse();
		
		Iterator<RFDDeviceDescription> deviceIteratorRTDN = deviceMapRTDN.values().iterator();
		RFDDeviceDescription rfdDeviceDescriptionRTDN = deviceIteratorRTDN.next(); // only one device in the map
		
		Iterator<RFDDeviceDescription> deviceIterator;
		// In unflagged mode the RTDN map is walked again with a fresh iterator. The same
		// description is then both the source of the virtual definitions and the reference used
		// for mappings.
		if (useTCITWMInsteadOfCCRTDN)
			deviceIterator =  deviceMap.values().iterator();
		else deviceIterator = deviceMapRTDN.values().iterator();
		
		while(deviceIterator.hasNext()) // only one device in the map
		{
			RFDDeviceDescription rfdDeviceDescription = deviceIterator.next();
			// Device-level master parameters that the filter file does not ignore become config
			// parameters. Each is mapped to the leading type with channel index -1.
			BidCosVirtualDeviceDefinition bidCosVirtualDeviceDefinition = VirtualDefinitionFactory.createVirtualDeviceDefinition(rfdDeviceDescription, new ParameterFilter(configurationDir+"/GroupDeviceHeatingControlParameterFilter.txt"), leadingDeviceType, "HM-CC-VG-1");
			
			if (useTCITWMInsteadOfCCRTDN)
			{
				// A device-level parameter whose name also appears in the RTDN master set gets a
				// second mapping to the RTDN member type under the same name. It uses channel -1,
				// like the factory's device-level mappings.
				for(BidCosVirtualChannelParameter parameter:bidCosVirtualDeviceDefinition.getConfigParameters()) {		
					if (rfdDeviceDescriptionRTDN.getMasterParameterSet().containsKey(parameter.getName()))
					{
						BidCosParameterMapping mapping = new BidCosParameterMapping(parameter.getName(),new GroupMemberType("HM-CC-RT-DN"),-1);
						parameter.addParameterMapping(mapping);
					}
				}
			}
			
			groupDefinitionHeating.setVirtualDeviceDefinition(bidCosVirtualDeviceDefinition);
			
			HashMap<Integer, ChannelDescription> channels = rfdDeviceDescription.getChannels();
			Iterator<ChannelDescription> channelIterator = channels.values().iterator();
			
			HashMap<Integer, ChannelDescription> channelsRTDN = rfdDeviceDescriptionRTDN.getChannels();
			// Channel 4 is fetched in both modes but used only when flagged. In that mode it must
			// exist, since its parameter sets are dereferenced below without a null check.
			ChannelDescription channelDescriptionRTDNChannel4 = channelsRTDN.get(4); // we only need channel 4 of RTDN 
			int channelIndexClimateControl;
			// Picks the source channel that becomes the virtual climate channel: 2 on the flagged
			// leading device, 4 on RTDN.
			if (useTCITWMInsteadOfCCRTDN)
				channelIndexClimateControl =2;
			else channelIndexClimateControl = 4;
			
			
			while(channelIterator.hasNext())
			{
				ChannelDescription channelDescription = channelIterator.next();
				
				BidCosVirtualChannelDefinition virtualChannel;
				// Only channel 0 and the chosen climate channel are copied. Any other index,
				// including whichever of 2 or 4 was not chosen, matches no branch and is skipped.
				// For example, in flagged mode index 4 enters the case, fails the index test and
				// leaves the switch because case 4 is last.
				switch(channelDescription.getIndex())
				{
				case 0:
					virtualChannel = VirtualDefinitionFactory.createVirtualChannelDefinition(channelDescription, leadingDeviceType, new ParameterFilter(configurationDir+"/GroupDeviceHeatingControlChannel0Filter.txt"));
					
					groupDefinitionHeating.addVirtualChannelDefinition(virtualChannel);
					break;
				case 2:
				case 4:
					if (channelDescription.getIndex() == channelIndexClimateControl)
					{
						virtualChannel = VirtualDefinitionFactory.createVirtualChannelDefinition(channelDescription, leadingDeviceType, new ParameterFilter(configurationDir+"/GroupDeviceHeatingControlChannel1Filter.txt"));
						// The climate channel is renumbered to virtual id 1 and retyped whatever
						// its source index. Both modes therefore end with virtual channels 0, 1
						// and the window channel 2.
						virtualChannel.setType("CLIMATECONTROL_RT_TRANSCEIVER");
						virtualChannel.setId(1);
						
						
						if (useTCITWMInsteadOfCCRTDN)
						{
							// collect master parameters for CC-RT-DN
							for(BidCosVirtualChannelParameter parameter:virtualChannel.getConfigParameters()) {		
								// get(0) is the mapping the factory attached for the leading type.
								// It gets priority 1 before the RTDN channel-4 mapping is
								// appended, so only the leading type's mapping carries that
								// priority.
								parameter.getParameterMappings().get(0).setPriority(1);	
								
								if (channelDescriptionRTDNChannel4.getMasterParameterSet().containsKey(parameter.getName()))
								{
									BidCosParameterMapping mapping = new BidCosParameterMapping(parameter.getName(),new GroupMemberType("HM-CC-RT-DN"),4);
									parameter.addParameterMapping(mapping);
								}
							}
							
							// collect values parameters for CC-RT-DN
							for(BidCosVirtualChannelStatusParameter parameter:virtualChannel.getStatusParameters()) {		
								// Status parameters are handled the same way as the config
								// parameters above, but matched against the RTDN channel 4 values
								// set instead of its master set.
								parameter.getParameterMappings().get(0).setPriority(1);
								if (channelDescriptionRTDNChannel4.getValuesParameterSet().containsKey(parameter.getName()))
								{
									BidCosParameterMapping mapping = new BidCosParameterMapping(parameter.getName(),new GroupMemberType("HM-CC-RT-DN"),4);
									parameter.addParameterMapping(mapping);
								}
							}
						}
						
						
						groupDefinitionHeating.addVirtualChannelDefinition(virtualChannel);
						
						break;
					}
				}
			}

			
		}
		
		// add door_sensor channel
		BidCosVirtualChannelDefinition virtualChannelWindow = new BidCosVirtualChannelDefinition();
		virtualChannelWindow.setId(2);
		virtualChannelWindow.setType("SHUTTER_CONTACT");
		       
		// STATE is combined with OR across all mapped sensor types, and its default value is true.
		BidCosVirtualChannelStatusParameter statusParameter = new BidCosVirtualChannelStatusParameter("STATE",Aggregation.OR,5);

		statusParameter.setControl("DOOR_SENSOR.STATE");
		statusParameter.setDefaultValue("true");
		statusParameter.setType("BOOL");
		
		BidCosParameterMapping mapping1 = new BidCosParameterMapping();
		mapping1.setBidCosDeviceType(new GroupMemberType("HM-Sec-SC"));
		mapping1.setChannelIndex(1);
		mapping1.setParameterName("STATE");
		statusParameter.addParameterMapping(mapping1);
		
		BidCosParameterMapping mapping2 = new BidCosParameterMapping();
		mapping2.setBidCosDeviceType(new GroupMemberType("HM-Sec-SC-2"));
		mapping2.setChannelIndex(1);
		mapping2.setParameterName("STATE");
		statusParameter.addParameterMapping(mapping2);
		
		// The third and fourth mappings share one converter instance: 0 maps to false, and 1 and 2
		// map to true. Changing that converter changes both mappings.
		BidCosParameterMapping mapping3 = new BidCosParameterMapping();
		mapping3.setBidCosDeviceType(new GroupMemberType("HM-Sec-RHS"));
		mapping3.setChannelIndex(1);
		mapping3.setParameterName("STATE");
		IntegerToBooleanConverter converter = new IntegerToBooleanConverter();
		converter.addIntegerMappingToFalse(0);
		converter.addIntegerMappingToTrue(1);
		converter.addIntegerMappingToTrue(2);
		mapping3.setIntegerToBooleanConverter(converter);
		statusParameter.addParameterMapping(mapping3);
		
		
		BidCosParameterMapping mapping4 = new BidCosParameterMapping();
		mapping4.setBidCosDeviceType(new GroupMemberType("HM-Sec-xx"));
		mapping4.setChannelIndex(1);
		mapping4.setParameterName("STATE");
		mapping4.setIntegerToBooleanConverter(converter);
		statusParameter.addParameterMapping(mapping4);
		
		
		virtualChannelWindow.addStatusParameter(statusParameter);
		groupDefinitionHeating.addVirtualChannelDefinition(virtualChannelWindow);
		
		// Only in flagged mode are links with source role WEATHER_TH on the leading type ignored
		// for this group.
		if (useTCITWMInsteadOfCCRTDN)
		{
			BidCosLinkIgnore linkIgnore = new BidCosLinkIgnore(new GroupMemberType("HM-TC-IT-WM-W-EU"));
			linkIgnore.addSourceRole("WEATHER_TH");
			groupDefinitionHeating.addIgnoreLinkRole(linkIgnore);
		}
		
		
		// -----------------------
		// serialize the group definitions
		// ------------------------
		BidCosGroupDefinitionListParser parser;
		// The output file name depends on the mode. A JAXBException from creating the parser or
		// serializing is only printed, and the method returns normally either way.
		try {
			if (useTCITWMInsteadOfCCRTDN)
				parser = new BidCosGroupDefinitionListParser(configurationDir+"/groupdefinitions_wandthermostat.xml");
			else parser = new BidCosGroupDefinitionListParser(configurationDir+"/groupdefinitions.xml");
			parser.serialize(groupDefinitions);
			System.out.println("Definitions created successfully");
			
		} catch (JAXBException e) {
			System.out.println("The group definition could not be created or serialized");
			e.printStackTrace();
		}
		
	}
	
}
