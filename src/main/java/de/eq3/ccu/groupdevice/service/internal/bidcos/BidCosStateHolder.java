package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the last reported value of each parameter of the member devices, by address and value key.
 */
public class BidCosStateHolder {

	private final Map<String, BidCosValue> states = new ConcurrentHashMap<>();

	public void addBidcosState(String address, String valueKey, Comparable<?> value) {
		states.put(address + "\t" + valueKey, new BidCosValue(value));
	}

	/**
	 * @return the last value of the parameter, or null if none was reported
	 */
	public BidCosValue getBidCosState(String address, String valueKey) {
		return states.get(address + "\t" + valueKey);
	}
}
