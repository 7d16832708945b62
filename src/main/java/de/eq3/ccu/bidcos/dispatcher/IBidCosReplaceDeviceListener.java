/*
 * Callback interface whose replaceDevice receives the old and the new device.
 */
package de.eq3.ccu.bidcos.dispatcher;

public interface IBidCosReplaceDeviceListener {

    void replaceDevice(String oldDevice, String newDevice);

}
