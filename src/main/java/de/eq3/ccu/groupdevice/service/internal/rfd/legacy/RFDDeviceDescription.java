package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;

import java.util.HashMap;

/**
 * 
 *         This class is used to encapsulate device channel parameter sets
 *
 */
public class RFDDeviceDescription extends DeviceDescription
{
	private ParamsetDescription masterParameterSet;
	private ParamsetDescription valuesParameterSet;
	private HashMap<Integer,ChannelDescription> channelList = new HashMap<Integer,ChannelDescription>();
	
	/**
	 * Constructor of a new {@link RFDDeviceDescription}
	 */
	public RFDDeviceDescription()
	{		
	}

	/**
	 * Setter of the master parameters
	 * @param parameterSet master parameters
	 */
	public void setMasterParameterSet(ParamsetDescription parameterSet) {
		this.masterParameterSet = parameterSet;
	}
	
	/**
	 * Getter of the master parameters
	 * @return the master parameters
	 */
	public ParamsetDescription getMasterParameterSet() {
		return masterParameterSet;
	}

	/**
	 * Setter of the value parameters
	 * @param parameterSet the value parameters
	 */
	public void setValuesParameterSet(ParamsetDescription parameterSet) {
		this.valuesParameterSet = parameterSet;
	}
	
	/**
	 * Getter of the values parameters
	 * @return the parameters
	 */
	public ParamsetDescription getValuesParameterSet() {
		return valuesParameterSet;
	}
	
	/**
	 * Add a channel description
	 * @param channel the channel description, stored under its index
	 */
	public void addChannelDescription(ChannelDescription channel)
	{
		this.channelList.put(new Integer(channel.getIndex()), channel);
	}
	
	/**
	 * Get the channels
	 * @return the channels
	 */
	public HashMap<Integer,ChannelDescription> getChannels()
	{
		return this.channelList;
	}
}
