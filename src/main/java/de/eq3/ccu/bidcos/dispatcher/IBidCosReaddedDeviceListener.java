/*
 * Callback interface whose readdedDevice receives an array of device addresses.
 */
package de.eq3.ccu.bidcos.dispatcher;

public interface IBidCosReaddedDeviceListener {

    void readdedDevice(String[] addresses);

}
