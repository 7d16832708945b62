package de.eq3.ccu.virtualdevice.service.internal;

/**
 * Zerlegt Adressen der Form SERIENNUMMER (Gerät) oder SERIENNUMMER:KANAL (Kanal).
 */
public class DeviceAddressHelper {

	private DeviceAddressHelper() {
	}

	public static String getDeviceSerialNumberFromChannelOrDeviceAddress(String address) {
		int colon = address.indexOf(':');
		return colon == -1 ? address : address.substring(0, colon);
	}

	/**
	 * @return die Kanalnummer, oder -1 für eine Geräteadresse
	 */
	public static int getChannelIdFromVirtualDeviceAddress(String address) {
		int colon = address.indexOf(':');
		return colon == -1 ? -1 : Integer.parseInt(address.substring(colon + 1));
	}
}
