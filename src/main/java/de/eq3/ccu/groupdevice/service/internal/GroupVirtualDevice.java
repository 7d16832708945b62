/*
 * Turns an IGroup and its BidCosGroupDefinition into a complete VirtualDevice inside the
 * constructor. Channels are built first, and their addresses become the children of the device
 * description. Each parameter list of the definition becomes a ParamsetDescription through
 * createParamsetDescription and toValue. All helpers are static and hold no state.
 */
package de.eq3.ccu.groupdevice.service.internal;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.utils.VirtualDeviceUtils;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.ParameterDescription;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.groupadministration.IGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The virtual device of a group, built from the BidCos group definition of its group type: the device with the
 * config parameters of the virtual device definition and one channel per channel definition (channel index =
 * definition id), plus a maintenance channel 0 if the definition has none.
 */
public class GroupVirtualDevice extends VirtualDevice {

	/**
	 * Pairs the group's id and properties with the definition; reached through getBidCosGroup.
	 */
	private final BidCosGroup bidCosGroup;

	public GroupVirtualDevice(IGroup group, BidCosGroupDefinition definition) {
		this.bidCosGroup = new BidCosGroup(group, definition);
		String address = GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(group);
		String type = definition.getVirtualDeviceDefinition().getVirtualDeviceType();

		List<VirtualChannel> channels = new ArrayList<>();
		List<String> channelAddresses = new ArrayList<>();
		// Index 0 is reserved: if the definition supplies no channel 0, a maintenance channel
		// without status or config parameters takes it, and it comes first in the channel list.
		if (definition.getVirtualChannelDefinition(0) == null) {
			channels.add(createChannel(address, type, 0, VirtualDeviceUtils.MAINTENANCE_TYPE, Collections.<BidCosVirtualChannelParameter>emptyList(),
					Collections.<BidCosVirtualChannelParameter>emptyList()));
		}
		// Each definition's id is used as the channel index, so channel addresses follow the ids,
		// not the position in the list.
		for (BidCosVirtualChannelDefinition channelDefinition : definition.getVirtualChannelDefinitions()) {
			channels.add(createChannel(address, type, channelDefinition.getId(), channelDefinition.getType(),
					channelDefinition.getStatusParameters(), channelDefinition.getConfigParameters()));
		}
		// Children are read back from the built channels, so their order always matches the
		// channel list, maintenance channel first if it was added.
		for (VirtualChannel channel : channels) {
			channelAddresses.add(channel.getDeviceDescription().getAddress());
		}

		// The device itself exposes only the config paramset; its parameters come from the virtual
		// device definition, not from any channel.
		DeviceDescription description = createDescription(address, type, new String[] { Paramset.CONFIG_PARAMSET_KEY });
		description.setChildren(channelAddresses.toArray(new String[0]));
		// Empty parent and parent type mark this description as a top-level device, whereas
		// channels get the device address and type.
		description.setParent("");
		description.setParentType("");
		description.setFirmwareVersion("1.0");
		setDeviceDescription(description);
		Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();
		paramsetDescriptions.put(Paramset.CONFIG_PARAMSET_KEY, createParamsetDescription(definition.getVirtualDeviceDefinition().getConfigParameters()));
		setParamsetDescriptions(paramsetDescriptions);
		setChannels(channels);
	}

	public BidCosGroup getBidCosGroup() {
		return bidCosGroup;
	}

	private static VirtualChannel createChannel(String deviceAddress, String deviceType, int index, String type,
			List<? extends BidCosVirtualChannelParameter> statusParameters, List<? extends BidCosVirtualChannelParameter> configParameters) {
		DeviceDescription description = createDescription(VirtualDeviceUtils.getChannelAddress(deviceAddress, index), type,
				new String[] { Paramset.CONFIG_PARAMSET_KEY, Paramset.STATUS_PARAMSET_KEY });
		description.setParent(deviceAddress);
		description.setParentType(deviceType);
		description.setIndex(index);
		VirtualChannel channel = new VirtualChannel() {};
		channel.setDeviceDescription(description);
		Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();
		paramsetDescriptions.put(Paramset.CONFIG_PARAMSET_KEY, createParamsetDescription(configParameters));
		paramsetDescriptions.put(Paramset.STATUS_PARAMSET_KEY, createParamsetDescription(statusParameters));
		channel.setParamsetDescriptions(paramsetDescriptions);
		return channel;
	}

	/**
	 * Common fields for device and channel descriptions; empty link roles mean
	 * GroupDeviceHandler's role matching finds no link for these addresses.
	 */
	private static DeviceDescription createDescription(String address, String type, String[] paramsets) {
		DeviceDescription description = new DeviceDescription();
		description.setAddress(address);
		description.setType(type);
		description.setParamSets(paramsets);
		description.setVersion(1);
		description.setFlags(1);
		description.setLinkSourceRoles("");
		description.setLinkTargetRoles("");
		return description;
	}

	/**
	 * One ParameterDescription per parameter, keyed by its name; an empty list gives an empty
	 * paramset description.
	 */
	private static ParamsetDescription createParamsetDescription(List<? extends BidCosVirtualChannelParameter> parameters) {
		ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
		for (BidCosVirtualChannelParameter parameter : parameters) {
			ParameterDescription description = new ParameterDescription(new RpcStruct());
			description.setIdentifier(parameter.getName());
			description.setDataType(parameter.getType());
			description.setOperations(parameter.getOperations());
			description.setFlags(1);
			description.setTabOrder(parameter.getTabOrder());
			description.setControl(parameter.getControl() != null ? parameter.getControl() : "");
			description.setUnit(parameter.getUnit() != null ? parameter.getUnit() : "");
			// Min and max are set only when the definition gives them; otherwise they are left
			// unset.
			if (parameter.getMin() != null) {
				description.setMinimumValue(toValue(parameter.getType(), parameter.getMin()));
			}
			if (parameter.getMax() != null) {
				description.setMaximumValue(toValue(parameter.getType(), parameter.getMax()));
			}
			// The default is always set: a missing default becomes the type's empty value via
			// toValue, for example 0 for an INTEGER.
			description.setDefaultValue(toValue(parameter.getType(), parameter.getDefaultValue()));
			// Empty value lists are left unset; getValueList must not return null.
			if (!parameter.getValueList().isEmpty()) {
				description.setValueList(parameter.getValueList());
			}
			paramsetDescription.setParameterDesciption(parameter.getName(), description);
		}
		return paramsetDescription;
	}

	/**
	 * A value of the definition (text) as a value of the parameter's type; no text gives the type's empty value.
	 */
	private static Object toValue(String type, String text) {
		// For example FLOAT "2.5" gives 2.5 and INTEGER null gives 0. BOOL and ACTION use
		// Boolean.valueOf, so null or any text other than true (in any case) gives false. Numeric
		// text that does not parse throws NumberFormatException out of the constructor.
		switch (type) {
		case "FLOAT":
			return text == null ? 0.0 : Double.valueOf(text);
		case "INTEGER":
		case "ENUM":
			return text == null ? 0 : Integer.valueOf(text);
		case "BOOL":
		case "ACTION":
			return Boolean.valueOf(text);
		default:
			return text == null ? "" : text;
		}
	}
}
