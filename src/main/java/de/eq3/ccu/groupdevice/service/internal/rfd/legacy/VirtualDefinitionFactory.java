/*
 * Turns parsed RF descriptions into virtual device and channel definitions. The two public create
 * methods walk a parameter set and drop names the ParameterFilter ignores. Each remaining
 * parameter goes to createConfigParameter or createStatusParameter, which share
 * fillChannelParameter to copy its attributes and attach one mapping back to the given device type
 * and channel. Channel definitions take config parameters from the master set and status
 * parameters from the values set. The device definition takes only the master set, with channel
 * index -1.
 */
package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.Aggregation;
import de.eq3.lib.bidcos.rpc.ParameterDescription;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.Iterator;

/**
 *         This houses some methods to create Virtual Device descriptions from
 *         parsed description classes
 *
 */
public class VirtualDefinitionFactory {

	/**
	 * Create a {@link BidCosVirtualChannelDefinition} from a
	 * {@link ChannelDescription}
	 * 
	 * @param channelDescription
	 * @param deviceType
	 *            used for parameter mappings
	 * @return the channel definition
	 */
	public static BidCosVirtualChannelDefinition createVirtualChannelDefinition(ChannelDescription channelDescription,
			String deviceType, ParameterFilter parameterFilter) {

		// Master Parameter
		BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition = new BidCosVirtualChannelDefinition(
				channelDescription.getIndex(), channelDescription.getType());

		ParamsetDescription masterParameterSet = channelDescription.getMasterParameterSet();
		// A channel without a master or values set simply contributes no parameters of that kind.
		if (masterParameterSet != null) {
			Iterator<String> parameterIterator = masterParameterSet.keySet().iterator();
			// The tab order counts only the parameters that are kept, in keySet order. For keys A,
			// B, C with B filtered out, A gets 0 and C gets 1. The master and values loops keep
			// separate counters, each starting at 0.
			int i = 0;
			while (parameterIterator.hasNext()) {
				String parameterName = parameterIterator.next();
				if (!parameterFilter.ignoreParameter(parameterName)) {
					bidCosVirtualChannelDefinition.addConfigParameter(createConfigParameter(
							masterParameterSet.getParameterDescription(parameterName), deviceType, i,
							channelDescription.getIndex()));
					i++;
				}
			}
		}

		// Values
		ParamsetDescription valuesParameterSet = channelDescription.getValuesParameterSet();
		if (valuesParameterSet != null) {
			Iterator<String> parameterIterator = valuesParameterSet.keySet().iterator();
			int i = 0;
			while (parameterIterator.hasNext()) {
				String parameterName = parameterIterator.next();
				if (!parameterFilter.ignoreParameter(parameterName)) {
					bidCosVirtualChannelDefinition.addStatusParameter(
							createStatusParameter(valuesParameterSet.getParameterDescription(parameterName), deviceType,
									i, channelDescription.getIndex()));
					i++;
				}
			}
		}
		return bidCosVirtualChannelDefinition;
	}

	/**
	 * Create a {@link BidCosVirtualDeviceDefinition} from a
	 * {@link RFDDeviceDescription}
	 * 
	 * @param deviceDescription
	 * @param parameterFilter
	 * @param deviceType
	 * @param virtualDeviceType
	 * @return the VirtualDeviceDefinition
	 */
	public static BidCosVirtualDeviceDefinition createVirtualDeviceDefinition(RFDDeviceDescription deviceDescription,
			ParameterFilter parameterFilter, String deviceType, String virtualDeviceType) {

		// The definition is named by the virtual type, while each parameter's mapping names
		// deviceType.
		BidCosVirtualDeviceDefinition bidCosVirtualDeviceDefinition = new BidCosVirtualDeviceDefinition(
				virtualDeviceType);

		ParamsetDescription masterParameterSet = deviceDescription.getMasterParameterSet();
		if (masterParameterSet != null) {
			Iterator<String> parameterIterator = masterParameterSet.keySet().iterator();
			int i = 0;
			while (parameterIterator.hasNext()) {
				String parameterName = parameterIterator.next();
				if (!parameterFilter.ignoreParameter(parameterName)) {
					bidCosVirtualDeviceDefinition.addConfigParameter(createConfigParameter(
							masterParameterSet.getParameterDescription(parameterName), deviceType, i, -1));
					i++;
				}
			}
		}

		return bidCosVirtualDeviceDefinition;

	}

	private static BidCosVirtualChannelStatusParameter createStatusParameter(ParameterDescription parameterDescription,
			String deviceType, int index, int channelIndex) {
		BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter = new BidCosVirtualChannelStatusParameter();
		fillChannelParameter(parameterDescription, bidCosVirtualChannelStatusParameter,
				deviceType, index, channelIndex);
		// Status parameters are aggregated with LAST across members.
		bidCosVirtualChannelStatusParameter.setAggregation(Aggregation.LAST);
		return bidCosVirtualChannelStatusParameter;
	}

	private static BidCosVirtualChannelParameter createConfigParameter(ParameterDescription parameterDescription,
			String deviceType, int index, int channelIndex) {
		BidCosVirtualChannelParameter bidCosVirtualChannelParameter = new BidCosVirtualChannelParameter();
		fillChannelParameter(parameterDescription, bidCosVirtualChannelParameter, deviceType, index, channelIndex);
		// This overrides the operations value that fillChannelParameter copied from the
		// description, so every config parameter ends up with 3 whatever its source says.
		bidCosVirtualChannelParameter.setOperations(3);
		return bidCosVirtualChannelParameter;
	}

	/**
	 * The target is typed as BidCosVirtualChannelParameter so that status parameters can be filled
	 * here too. Optional attributes are copied only when non-null; otherwise the target keeps its
	 * own values.
	 */
	private static void fillChannelParameter(ParameterDescription parameterDescription,
			BidCosVirtualChannelParameter bidCosVirtualChannelParameter, String deviceType, int index,
			int channelIndex) {
		bidCosVirtualChannelParameter.setName(parameterDescription.getIdentifier());
		bidCosVirtualChannelParameter.setTabOrder(index);
		bidCosVirtualChannelParameter.setControl(parameterDescription.getControl());
		bidCosVirtualChannelParameter.setOperations(parameterDescription.getOperation());

		if (parameterDescription.getMaximumValue() != null)
			bidCosVirtualChannelParameter.setMax(String.valueOf(parameterDescription.getMaximumValue()));
		if (parameterDescription.getMinimumValue() != null)
			bidCosVirtualChannelParameter.setMin(String.valueOf(parameterDescription.getMinimumValue()));

		if (parameterDescription.getUnit() != null)
			bidCosVirtualChannelParameter.setUnit(parameterDescription.getUnit());

		if (parameterDescription.getDataType() != null) {
			bidCosVirtualChannelParameter.setType(convertType(parameterDescription.getDataType()));

			// The value list is copied only for the "option" type, which convertType turns into
			// ENUM.
			if (parameterDescription.getDataType().equals("option"))
				bidCosVirtualChannelParameter.setValueList(parameterDescription.getValueList());
		}
		if (parameterDescription.getDefaultValue() != null)
			bidCosVirtualChannelParameter.setDefaultValue(String.valueOf(parameterDescription.getDefaultValue()));

		// add a parameter mapping
		GroupMemberType groupMemberType = new GroupMemberType(deviceType);
		BidCosParameterMapping bidCosParameterMapping = new BidCosParameterMapping();
		bidCosParameterMapping.setBidCosDeviceType(groupMemberType);
		bidCosParameterMapping.setChannelIndex(channelIndex);
		bidCosParameterMapping.setParameterName(bidCosVirtualChannelParameter.getName());
		bidCosVirtualChannelParameter.addParameterMapping(bidCosParameterMapping);

	}

	/**
	 * Join a String array with a comma
	 * 
	 * @param values
	 *            a array of strings
	 * @return the array as comma separated string
	 */
	public static String joinString(String[] values) {
		// Appends a comma after every element, then deletes the trailing one. For example,
		// {"a","b"} builds "a,b," and returns "a,b". An empty array skips the delete and returns
		// an empty string.
		StringBuilder sb = new StringBuilder();

		for (String st : values) {
			sb.append(st).append(',');
		}

		if (values.length != 0)
			sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Converts the dataype of a parameter from String to
	 * VirtualChannelParameter
	 * 
	 * @param dataType
	 * @return the converted type
	 */
	private static String convertType(String dataType) {
		// "boolean" becomes BOOL and "option" becomes ENUM. Any other type is upper-cased, so
		// "integer" becomes "INTEGER". A null dataType would throw in the switch, which is why the
		// caller checks for null first.
		switch (dataType) {
		case "boolean":
			return "BOOL";
		case "option":
			return "ENUM";
		}

		// Just use it, as it is
		return dataType.toUpperCase();
	}

}
