/*
 * Callback interface whose deleteDevices receives an array of device addresses.
 */
package de.eq3.ccu.bidcos.dispatcher;

public interface IBidCosDeleteDevicesListener {

    void deleteDevices(String[] addresses);

}
