/*
 * Keeps group memberships and group virtual devices in step with events from BidCos devices. The
 * constructor reads every group definition and collects the parameter names worth watching.
 * startListen then registers the instance with the dispatcher. A status event from a grouped
 * device is stored in the shared state holder. The stored values of all group members for the
 * matching virtual status parameter are then aggregated into one value on the group's virtual
 * device, while a config change is passed on without aggregation. Device deletion and replacement
 * become group membership changes, and new devices are handed to the group device handler for
 * initialization.
 */
package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.IBidCosDeleteDevicesListener;
import de.eq3.ccu.bidcos.dispatcher.IBidCosNewDevicesListener;
import de.eq3.ccu.bidcos.dispatcher.IBidCosReplaceDeviceListener;
import de.eq3.ccu.groupdevice.service.internal.GroupDeviceAddressHelper;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosStateHolder;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinitionAndConfigParameterWrapper;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinitionAndStatusParameterWrapper;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IBidCosStatusAndConfigChangedListener;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IntegerToBooleanConverter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.OptionToBooleanConverter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.Aggregation;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.BidCosValueAggregatorFactory;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.IBidCosValueAggregator;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.util.Eq3Logger;

import java.util.LinkedList;
import java.util.List;

public class BidCosDeviceEventHandler implements
		IBidCosDeleteDevicesListener, IBidCosReplaceDeviceListener, IBidCosNewDevicesListener, IBidCosStatusAndConfigChangedListener {

	private final static Eq3Logger log = new Eq3Logger(
			BidCosDeviceEventHandler.class);

	private VirtualDeviceHolder virtualDeviceHolder;
	private GroupAdministrationService groupService;
	private GroupDeviceHandler groupDeviceHandler;

	/**
	 * Source of all group definitions; it is read once in the constructor to build the two key
	 * lists.
	 */
	private IBidCosGroupDefinitionProvider bidCosGroupDefinitionProvider;
	/**
	 * Status parameter names, each held once, that appear in any status mapping of any group
	 * definition; event ignores every other key.
	 */
	private List<String> valueKeysToObserve;
	/**
	 * Holds the last reported value per address and parameter name; event writes it and
	 * aggregation reads it back, so a member's value only counts once it has arrived here.
	 */
	private BidCosStateHolder bidCosStateHolder;
	private BidCosValueAggregatorFactory aggregatorFactory;
	/**
	 * Config parameter names mapped by channel or device config parameters of any group
	 * definition; config ignores every other key.
	 */
	private List<String> masterKeysToObserve;

	public BidCosDeviceEventHandler(
			GroupAdministrationService groupAdministration,
			VirtualDeviceHolder virtualDeviceHolder,
			GroupDeviceHandler groupDeviceHandler) {
		this.groupService = groupAdministration;
		this.virtualDeviceHolder = virtualDeviceHolder;
		this.groupDeviceHandler = groupDeviceHandler;
		bidCosGroupDefinitionProvider = BidCosGroupDefinitionMapper
				.getBidCosGroupDefinitionProvider();
		bidCosStateHolder = new BidCosStateHolder();
		aggregatorFactory = new BidCosValueAggregatorFactory();
		// Must run after the provider is assigned, since it walks all definitions the provider
		// returns.
		fillValueKeysToObserveList();
	}

	private void fillValueKeysToObserveList() {
		valueKeysToObserve = new LinkedList<>();
		masterKeysToObserve = new LinkedList<>();
		for (BidCosGroupDefinition groupDefinition : bidCosGroupDefinitionProvider
				.getAllBidCosGroupDefinitions()) {
			for (BidCosVirtualChannelDefinition virtualChannelDefinitions : groupDefinition.getVirtualChannelDefinitions()) {
				for (BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter : virtualChannelDefinitions.getStatusParameters()) {
					for (BidCosParameterMapping mapping : bidCosVirtualChannelStatusParameter.getParameterMappings()) {
						// The contains check keeps each name once even when several definitions
						// map it; an empty definition list leaves both lists empty, and every
						// event and config call is then ignored.
						if (!valueKeysToObserve.contains(mapping.getParameterName())) {
							valueKeysToObserve.add(mapping.getParameterName());
						}
					}
				}
				for (BidCosVirtualChannelParameter bidCosVirtualChannelParameter : virtualChannelDefinitions.getConfigParameters()) {
					for (BidCosParameterMapping mapping : bidCosVirtualChannelParameter.getParameterMappings()) {
						if (!masterKeysToObserve.contains(mapping.getParameterName())) {
							masterKeysToObserve.add(mapping.getParameterName());
						}
					}
				}
			}
			// Device-level config parameters of the virtual device feed the same master list as
			// channel config parameters.
			for (BidCosVirtualChannelParameter bidCosVirtualChannelParameter : groupDefinition.getVirtualDeviceDefinition().getConfigParameters()) {
				for (BidCosParameterMapping mapping : bidCosVirtualChannelParameter.getParameterMappings()) {
					if (!masterKeysToObserve.contains(mapping.getParameterName())) {
						masterKeysToObserve.add(mapping.getParameterName());
					}
				}
			}
		}
	}


	/**
	 * The same instance acts as delete, status/config event, replace and new-device listener, so
	 * this one call wires all four.
	 */
	public void startListen(BidCosRpcDispatcher dispatcher) {
		dispatcher.addDeleteDevicesListener(this);
		dispatcher.addEventListener(this);
		dispatcher.addReplaceDeviceListener(this);
		dispatcher.addNewDevicesListener(this);
	}

	@Override
	public void deleteDevices(String[] addresses) {
		// Each deleted address is removed from every group it belongs to; an empty array changes
		// nothing.
		for (String address : addresses) {
			groupService.removeGroupMemberFromAllGroups(address);
		}
	}

	@Override
	public void event(String addressParam, String valueKey, Object value) {
		// Channel and device addresses reduce to the same serial number, so groups are found per
		// device whatever channel sent the event.
		String serialNumber = DeviceAddressHelper
				.getDeviceSerialNumberFromChannelOrDeviceAddress(addressParam);
		List<IGroup> assignedGroups = groupService
				.getAssignedGroups(serialNumber);
		// Events from ungrouped devices, or for keys that no group definition maps, are dropped
		// before anything is stored.
		if (assignedGroups.size() > 0 && valueKeysToObserve.contains(valueKey)) {
			// More than one group is logged as an error, but every assigned group is still
			// updated.
			if (assignedGroups.size() > 1) {
				log.error("Device is assigned to more than one group!");
			}
			// Stored before aggregation so the new value is in the list read back below. The key
			// is the address as received, channel suffix included. The cast requires the value to
			// be Comparable.
			bidCosStateHolder.addBidcosState(addressParam, valueKey,
					(Comparable<?>) value);
			for (IGroup group : assignedGroups) {
				GroupMember groupMember = getGroupMemberFromGroup(
						serialNumber, group);
				// A wrapper holding two nulls means no status parameter of the group definition
				// maps this member type and key, and the group is then skipped.
				BidCosVirtualChannelDefinitionAndStatusParameterWrapper wrapper = getBidCosVirtualChannelDefinitionAndStatusParameter(
						valueKey, group, groupMember);
				BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter = wrapper
						.getBidCosVirtualChannelStatusParameter();
				BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition = wrapper
						.getBidCosVirtualChannelDefinition();
				if (bidCosVirtualChannelStatusParameter != null && bidCosVirtualChannelDefinition != null) {
					String virtualDeviceAddress = GroupDeviceAddressHelper
							.getVirtualDeviceAddressFromGroup(group);
					Aggregation aggregation = bidCosVirtualChannelStatusParameter
							.getAggregation();
					if (aggregation != null) {
						IBidCosValueAggregator valueAggregator = aggregatorFactory
								.getAggregator(aggregation);
						// The member values gathered here are reduced to one value by the
						// aggregator that the factory returns for this parameter's aggregation.
						List<BidCosValue> valueList = getValuesForVirtualChannelFromGroup(bidCosVirtualChannelStatusParameter, group);
						Object aggregatedValue = valueAggregator.aggregate(valueList);
						virtualDeviceHolder.setValue(virtualDeviceAddress,
								aggregatedValue,
								bidCosVirtualChannelDefinition,
								bidCosVirtualChannelStatusParameter);
					} else {
						log.error("No aggregation in groupdefiniton");
					}
				}
			}
		}
	}

	@Override
	public void config(String addressParam, String valueKey, Object value) {
		String serialNumber = DeviceAddressHelper
				.getDeviceSerialNumberFromChannelOrDeviceAddress(addressParam);
		List<IGroup> assignedGroups = groupService
				.getAssignedGroups(serialNumber);
		// Unlike event, config values are neither stored nor aggregated: the member's value is
		// written straight to the virtual device.
		if (assignedGroups.size() > 0 && masterKeysToObserve.contains(valueKey)) {

			for (IGroup group : assignedGroups) {
				GroupMember groupMember = getGroupMemberFromGroup(
						serialNumber, group);
				BidCosVirtualChannelDefinitionAndConfigParameterWrapper wrapper = getBidCosVirtualChannelDefinitionAndConfigParameter(
						valueKey, group, groupMember);
				BidCosVirtualChannelParameter bidCosVirtualChannelParameter = wrapper
						.getBidCosVirtualChannelConfigParameter();
				BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition = wrapper
						.getBidCosVirtualChannelDefinition();
				// Only the parameter is checked. A device-level config parameter arrives with a
				// null channel definition, and that null is passed to setConfig as is.
				if (bidCosVirtualChannelParameter != null) {
					String virtualDeviceAddress = GroupDeviceAddressHelper
							.getVirtualDeviceAddressFromGroup(group);
					virtualDeviceHolder.setConfig(virtualDeviceAddress, value,
							bidCosVirtualChannelDefinition,
							bidCosVirtualChannelParameter);

				}
			}
		}
	}

	/**
	 * Builds the aggregation input. It pairs each member with each mapping of its device type that
	 * has the winning priority, and reads that member's stored value under its label plus ':' and
	 * the channel index, or the bare label when the index is -1. For example, label X and index 3
	 * give "X:3". Members with no stored value are left out.
	 */
	private List<BidCosValue> getValuesForVirtualChannelFromGroup(
			BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter,
			IGroup group) {
		List<BidCosValue> bidCosValues = new LinkedList<>();
		// Computed once per call. With a priority-1 mapping and a priority-2 mapping whose types
		// both have members, only the priority-1 mappings contribute values.
		int highestPriority = getHighestPriorityForMappings(bidCosVirtualChannelStatusParameter.getParameterMappings(), group);
		for (GroupMember groupMember : group.getGroupMembers()) {
			for (BidCosParameterMapping bidCosParameterMapping : bidCosVirtualChannelStatusParameter.getParameterMappings()) {
				if (groupMember.getGroupMemberType().equals(bidCosParameterMapping.getBidCosDeviceType())
						&& highestPriority == bidCosParameterMapping.getPriority()) {
					StringBuilder deviceAddress = new StringBuilder();
					deviceAddress.append(groupMember.getLabel());
					if (bidCosParameterMapping.getChannelIndex() != -1) {
						deviceAddress.append(":").append(bidCosParameterMapping.getChannelIndex());
					}

					BidCosValue value = bidCosStateHolder.getBidCosState(
							deviceAddress.toString(),
							bidCosParameterMapping.getParameterName());
					if (value != null) {
						OptionToBooleanConverter converter = bidCosParameterMapping.getOptionsToBooleanConverter();
						// With a converter, a value becomes true or false when its text is in one
						// of the converter's lists, and it is left out when it is in neither.
						if (converter != null) {
							for (String trueValue : converter.getOptionsMappingToTrue()) {
								if (trueValue.equals(value.getValue().toString())) {
									bidCosValues.add(new BidCosValue(true));
								}
							}
							for (String falseValue : converter.getOptionsMappingToFalse()) {
								if (falseValue.equals(value.getValue().toString())) {
									bidCosValues.add(new BidCosValue(false));
								}
							}
						} else {
							IntegerToBooleanConverter intConverter = bidCosParameterMapping.getIntegerToBooleanConverter();
							if (intConverter != null) {
								for (int trueValue : intConverter.getIntegersMappingToTrue()) {
									// Integer.parseInt throws NumberFormatException when the
									// stored value's text is not an integer.
									if (trueValue == Integer.parseInt(value.getValue().toString())) {
										bidCosValues.add(new BidCosValue(true));
									}
								}
								for (int falseValue : intConverter.getIntegersMappingToFalse()) {
									if (falseValue == Integer.parseInt(value.getValue().toString())) {
										bidCosValues.add(new BidCosValue(false));
									}
								}
							} else {
								// Without any converter the stored value is added unchanged.
								bidCosValues.add(value);
							}
						}
					}
				}
			}
		}
		return bidCosValues;
	}

	/**
	 * Returns the smallest priority number among mappings whose device type has a member in the
	 * group, so lower numbers win: priorities 3 and 1 with both types present give 1. If no type
	 * is present it stays Integer.MAX_VALUE, and the caller then matches no member and returns an
	 * empty list.
	 */
	private int getHighestPriorityForMappings(
			List<BidCosParameterMapping> parameterMappings, IGroup group) {
		int highestPriority = Integer.MAX_VALUE;
		for (BidCosParameterMapping parameterMapping : parameterMappings) {
			// only mappings of device types that are members of the group count
			boolean memberTypeInGroup = false;
			for (GroupMember groupMember : group.getGroupMembers()) {
				// The |= keeps scanning after a match; the result equals stopping at the first
				// matching member.
				memberTypeInGroup |= groupMember.getGroupMemberType().equals(parameterMapping.getBidCosDeviceType());
			}
			if (memberTypeInGroup && parameterMapping.getPriority() < highestPriority) {
				highestPriority = parameterMapping.getPriority();
			}
		}
		return highestPriority;
	}

	/**
	 * Walks channel definitions, their status parameters, then the mappings, in that order, and
	 * returns the first mapping with the member's device type and the given name. When nothing
	 * matches it returns a wrapper of two nulls rather than null, so callers test the parts.
	 */
	private BidCosVirtualChannelDefinitionAndStatusParameterWrapper getBidCosVirtualChannelDefinitionAndStatusParameter(
			String valueKey, IGroup group, GroupMember groupMember) {
		BidCosGroupDefinition groupDefinition = BidCosGroupDefinitionMapper
				.getBidCosGroupDefinition(group.getGroupDefinition());
		for (BidCosVirtualChannelDefinition virtualChannelDefinitions : groupDefinition
				.getVirtualChannelDefinitions()) {
			for (BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter : virtualChannelDefinitions
					.getStatusParameters()) {
				for (BidCosParameterMapping parameterMapping : bidCosVirtualChannelStatusParameter
						.getParameterMappings()) {
					if (parameterMapping.getBidCosDeviceType().equals(
							groupMember.getGroupMemberType())
							&& parameterMapping.getParameterName().equals(
									valueKey)) {
						return new BidCosVirtualChannelDefinitionAndStatusParameterWrapper(
								virtualChannelDefinitions,
								bidCosVirtualChannelStatusParameter);
					}
				}
			}

		}
		return new BidCosVirtualChannelDefinitionAndStatusParameterWrapper(
				null, null);
	}

	/**
	 * Same search over channel config parameters first, then the virtual device's own config
	 * parameters; a device-level match carries a null channel definition.
	 */
	private BidCosVirtualChannelDefinitionAndConfigParameterWrapper getBidCosVirtualChannelDefinitionAndConfigParameter(
			String valueKey, IGroup group, GroupMember groupMember) {
		BidCosGroupDefinition groupDefinition = BidCosGroupDefinitionMapper
				.getBidCosGroupDefinition(group.getGroupDefinition());

		for (BidCosVirtualChannelDefinition virtualChannelDefinitions : groupDefinition
				.getVirtualChannelDefinitions()) {
			for (BidCosVirtualChannelParameter bidCosVirtualChannelParameter : virtualChannelDefinitions
					.getConfigParameters()) {
				for (BidCosParameterMapping parameterMapping : bidCosVirtualChannelParameter
						.getParameterMappings()) {
					if (parameterMapping.getBidCosDeviceType().equals(
							groupMember.getGroupMemberType())
							&& parameterMapping.getParameterName().equals(
									valueKey)) {
						return new BidCosVirtualChannelDefinitionAndConfigParameterWrapper(
								virtualChannelDefinitions,
								bidCosVirtualChannelParameter);
					}
				}
			}

		}
		for (BidCosVirtualChannelParameter bidCosVirtualChannelParameter : groupDefinition
				.getVirtualDeviceDefinition().getConfigParameters()) {
			for (BidCosParameterMapping parameterMapping : bidCosVirtualChannelParameter
					.getParameterMappings()) {
				if (parameterMapping.getBidCosDeviceType().equals(
						groupMember.getGroupMemberType())
						&& parameterMapping.getParameterName().equals(valueKey)) {
					return new BidCosVirtualChannelDefinitionAndConfigParameterWrapper(
							null, bidCosVirtualChannelParameter);
				}
			}
		}
		return new BidCosVirtualChannelDefinitionAndConfigParameterWrapper(
				null, null);
	}

	/**
	 * Compares each member's label with the given serial number and returns the first match, or
	 * null when no member matches.
	 */
	private GroupMember getGroupMemberFromGroup(String address, IGroup group) {
		GroupMember groupMember = null;
		for (GroupMember member : group.getGroupMembers()) {
			if (member.getLabel().equals(address)) {
				groupMember = member;
				break;
			}
		}
		return groupMember;
	}

	@Override
	public void replaceDevice(String oldDevice, String newDevice) {
		List<IGroup> groups = groupService.getAssignedGroups(oldDevice);
		if (groups.size() > 0) {
			log.info("Device of group must be changed : " + oldDevice + " -> " + newDevice);
			for (IGroup group : groups) {
				groupService.removeGroupMemberFromGroup(oldDevice,
						group.getId());
				GroupMember newGroupMember = groupService
						.getGroupMemberProvider().getAvailableGroupMember(
								newDevice);
				if (newGroupMember != null) {
					groupService.addGroupMemberToGroup(newGroupMember,
							group.getId());
					log.info("Group member changed : " + oldDevice + " -> " + newDevice);
				} else {
					log.error("Groupmember not found: " + newDevice);
				}
			}
		}
	}

	@Override
	public void newDevices(DeviceDescription[] deviceDescriptions) {
		// New devices only trigger value initialization of the virtual devices; group membership
		// is not touched here.
		groupDeviceHandler.initializeVirtualDevicesWithValuesFromDevices(deviceDescriptions);
	}

}
