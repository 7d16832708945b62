/*
 * Keeps the in-memory list of virtual devices and routes reads and writes to them by address.
 * Lookups reduce a channel or device address to a serial number with DeviceAddressHelper and pick
 * the device whose description address equals it. Where a channel is wanted, they then scan that
 * device's channels for an exact address match. Status writes update the VALUES paramsets of
 * matching channels and, once a Rega handler is set, also forward an event to it.
 * setValueAndPropagate instead notifies the registered listeners.
 */
package de.eq3.ccu.virtualdevice.service;

import de.eq3.ccu.virtualdevice.service.internal.AbstractVirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;

import java.util.ArrayList;
import java.util.List;

public class VirtualDeviceHolder {

	private List<VirtualDevice> virtualDevices = new ArrayList<>();
	private VirtualDeviceHandlerRega virtualDeviceHandlerRega;
	private List<IVirtualDeviceListener> valueChangedListeners = new ArrayList<>();

	/**
	 * Returns the live list, so changes a caller makes to it affect every later lookup.
	 */
	public List<VirtualDevice> getVirtualDevices() {
		return virtualDevices;
	}

	/**
	 * Appends to the current list rather than replacing it, and does not check for duplicates;
	 * call clearVirtualDevices first to replace the contents.
	 */
	public void setVirtualDevices(List<VirtualDevice> virtualDevices) {
		for (VirtualDevice device : virtualDevices) {
			this.virtualDevices.add(device);
		}
	}

	public void clearVirtualDevices() {
		virtualDevices.clear();
	}

	public void addVirtualDevice(VirtualDevice virtualDevice) {
		virtualDevices.add(virtualDevice);
	}

	/**
	 * Removal goes through AbstractVirtualDevice.equals, so the first held device of the same
	 * class with the same description address is removed, even if it is a different instance.
	 */
	public void removeVirtualDevice(VirtualDevice virtualDevice) {
		virtualDevices.remove(virtualDevice);
	}

	/**
	 * Does nothing when no device matches the address. Otherwise every channel whose type equals
	 * the definition's type receives the value, and the Rega event address is the device address,
	 * a colon and the definition id; for example, device "ABC" with id 1 gives "ABC:1".
	 */
	public void setValue(String virtualDeviceAddress, Object aggregatedValue,
			BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
			BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter) {
		VirtualDevice virtualDevice = getVirtualDevice(virtualDeviceAddress);
		if (virtualDevice != null) {
			virtualDevice.setValue(aggregatedValue,
					bidCosVirtualChannelDefinition,
					bidCosVirtualChannelStatusParameter);

			// Until setVirtualDeviceHandlerRega has been called, the local value is still stored
			// but no Rega event is sent.
			if (virtualDeviceHandlerRega != null) {
				String regaAddress = virtualDeviceAddress
						+ ":" + bidCosVirtualChannelDefinition.getId();
				virtualDeviceHandlerRega.event(regaAddress,
						bidCosVirtualChannelStatusParameter.getName(), aggregatedValue);
			}
		}
	}

	/**
	 * The address must resolve to a held device, because the lookup result is dereferenced
	 * directly. Listeners are notified in registration order even when no channel has exactly this
	 * address.
	 */
	public void setValueAndPropagate(String address, String value_key, Object value) {
	    VirtualDevice virtualDevice = this.getVirtualDevice(address);
        virtualDevice.setValue(value, address, value_key);
	    for (IVirtualDeviceListener eventListener: this.valueChangedListeners) {
	        eventListener.valueChanged(virtualDevice, address, value_key, value);
        }
    }

    /**
     * When no channel has this exact address, the result is the Integer 0 rather than null.
     */
    public Object getValue(String address, String value_key) {
	    VirtualChannel virtualChannel = this.getVirtualChannel(address);
	    if (virtualChannel != null) {
	        return virtualChannel.getParamset("VALUES").getParameterValue(value_key);
        }
	    return 0;
    }

	/**
	 * Works in two stages: the serial number selects the device, then the full address must equal
	 * one of its channel addresses. Returns null if either stage fails.
	 */
	public VirtualChannel getVirtualChannel(String address) {
		String serialNumber = DeviceAddressHelper
				.getDeviceSerialNumberFromChannelOrDeviceAddress(address);
		for (VirtualDevice virtualDevice : getVirtualDevices()) {
			if (virtualDevice.getDeviceDescription().getAddress()
					.equals(serialNumber)) {

				for (VirtualChannel virtualChannel : virtualDevice
						.getChannels()) {
					if (virtualChannel.getDeviceDescription().getAddress()
							.equals(address)) {
						return virtualChannel;
					}
				}
			}
		}

		return null;
	}

	public VirtualDevice getVirtualDevice(String address) {
		String serialNumber = DeviceAddressHelper
				.getDeviceSerialNumberFromChannelOrDeviceAddress(address);
		for (VirtualDevice virtualDevice : getVirtualDevices()) {
			if (virtualDevice.getDeviceDescription().getAddress()
					.equals(serialNumber)) {

				return virtualDevice;
			}
		}
		return null;
	}

	/**
	 * If the address equals its own serial number, it is treated as a device address and the
	 * device itself is returned. Otherwise that device's channels are searched.
	 */
	public AbstractVirtualDevice getVirtualDeviceOrChannel(String address) {
		String serialNumber = DeviceAddressHelper
				.getDeviceSerialNumberFromChannelOrDeviceAddress(address);
		for (VirtualDevice virtualDevice : getVirtualDevices()) {
			if (virtualDevice.getDeviceDescription().getAddress()
					.equals(serialNumber)) {

				if (serialNumber.equals(address)) {
					return virtualDevice;
				}

				for (VirtualChannel virtualChannel : virtualDevice.getChannels()) {
					if (virtualChannel.getDeviceDescription().getAddress()
							.equals(address)) {
						return virtualChannel;
					}
				}
			}
		}

		return null;
	}

	public void setVirtualDeviceHandlerRega(
			VirtualDeviceHandlerRega virtualDeviceHandlerRega) {
		this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
	}

	/**
	 * Listeners are appended without a duplicate check, so a listener added twice is notified
	 * twice.
	 */
	public void addEventListener(IVirtualDeviceListener virtualDeviceSetValueListener) {
		this.valueChangedListeners.add(virtualDeviceSetValueListener);
	}

	/**
	 * Unlike setValue, this sends no Rega event and notifies no listeners.
	 */
	public void setConfig(String virtualDeviceAddress, Object value,
			BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
			BidCosVirtualChannelParameter bidCosVirtualChannelParameter) {
		VirtualDevice virtualDevice = getVirtualDevice(virtualDeviceAddress);
		if (virtualDevice != null) {
			virtualDevice.setConfig(value, bidCosVirtualChannelDefinition, bidCosVirtualChannelParameter);
		}
	}
}
