/*
 * Mutable holder for one channel of an RF device description: its type, its index and its MASTER
 * and VALUES parameter set descriptions. Values are filled in through the setters after
 * construction. Until then the references are null and the index is 0, and no setter checks its
 * input.
 */
package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import de.eq3.lib.bidcos.rpc.ParamsetDescription;

/**
 * A channel of a RF device description file: type, index and its MASTER and VALUES parameter sets.
 */
public class ChannelDescription {
	private String type;
	private int index;
	private ParamsetDescription masterParameterSet;
	private ParamsetDescription valuesParameterSet;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public ParamsetDescription getMasterParameterSet() {
		return masterParameterSet;
	}

	public void setMasterParameterSet(ParamsetDescription masterParameterSet) {
		this.masterParameterSet = masterParameterSet;
	}

	public ParamsetDescription getValuesParameterSet() {
		return valuesParameterSet;
	}

	public void setValuesParameterSet(ParamsetDescription valuesParameterSet) {
		this.valuesParameterSet = valuesParameterSet;
	}
}
