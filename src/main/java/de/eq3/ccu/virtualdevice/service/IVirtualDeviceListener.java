/*
 * Callback contract for observers of virtual devices; VirtualDeviceHolder.setValueAndPropagate
 * calls valueChanged on every registered listener after storing the value.
 */
package de.eq3.ccu.virtualdevice.service;

import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.lib.bidcos.rpc.Paramset;

public interface IVirtualDeviceListener {

	void valueChanged(VirtualDevice virtualDevice, String address,
			String value_key, Object value);

    void paramsetChanged(String address, String paramset_key, Paramset set);

    void virtualDeviceDeleted(VirtualDevice virtualDevice);
}
