/*
 * A virtual device that owns its channel list and writes values into channel paramsets. Status
 * values go to the VALUES paramset and configuration values go to MASTER. Channels are selected
 * either by matching their type against a channel definition or by exact address. A write is
 * skipped when the target lacks the named paramset.
 */
package de.eq3.ccu.virtualdevice.service.internal;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.util.Eq3Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class VirtualDevice extends AbstractVirtualDevice {

	private static final Eq3Logger log = new Eq3Logger(VirtualDevice.class);

    private List<VirtualChannel> channels = new ArrayList<>();

	public List<VirtualChannel> getChannels() {
		return channels;
	}

	
	/**
	 * Stores the given list by reference, replacing the default empty list.
	 */
	public void setChannels(List<VirtualChannel> channels) {
		this.channels = channels;
	}

	/**
	 * Sets a value in the VALUES paramset of every channel whose type matches the channel definition.
	 */
	public void setValue(Object aggregate, BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
			BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter) {

		// Several channels can share a type, so one call may update more than one channel.
		for (VirtualChannel channel : getChannels()) {
			if (channel.getDeviceDescription().getType().equals(bidCosVirtualChannelDefinition.getType())) {
				setValueInParamset(aggregate, channel, bidCosVirtualChannelStatusParameter.getName(), "VALUES");
			}
		}
	}

	/**
	 * Only channels whose address equals the given one are updated; if none match, nothing
	 * changes.
	 */
	public void setValue(Object value, String address, String value_key) {
        for (VirtualChannel channel : getChannels()) {
            if (channel.getDeviceDescription().getAddress().equals(address)) {
                setValueInParamset(value, channel, value_key, "VALUES");
            }
        }
    }

	/**
	 * If the target has no paramset under this key, the write is silently skipped; otherwise it is
	 * logged at debug level before being applied.
	 */
	private void setValueInParamset(Object value,
	                                AbstractVirtualDevice virtualChannelOrDevice,
	                                String value_key, String paramSetKey) {
		Paramset paramset = virtualChannelOrDevice.getParamset(paramSetKey);
		if (paramset != null) {
			log.debug("Setting value '{}' in Channel '{}' for Parameter '{}' of type {}", value, virtualChannelOrDevice
					.getDeviceDescription().getType(), value_key, paramSetKey);
			paramset.setParameterValue(value_key, value);
		}
	}

	
	/**
	 * A null definition writes to this device's own MASTER paramset. Otherwise every channel whose
	 * type matches the definition's type receives the value.
	 */
	public void setConfig(Object value,
			BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
			BidCosVirtualChannelParameter bidCosVirtualChannelParameter) {

		if (bidCosVirtualChannelDefinition != null) {
			for (VirtualChannel channel : getChannels()) {
				if (channel.getDeviceDescription().getType().equals(bidCosVirtualChannelDefinition.getType())) {
					setValueInParamset(value, channel, bidCosVirtualChannelParameter.getName(), "MASTER");
				}
			}
		} else {
			setValueInParamset(value, this, bidCosVirtualChannelParameter.getName(), "MASTER");
		}
	}

}
