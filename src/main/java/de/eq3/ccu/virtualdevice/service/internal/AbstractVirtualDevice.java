/*
 * Common state for virtual devices and channels: a device description, the paramset descriptions,
 * and the live paramsets built from them. setParamsetDescriptions must run before values can be
 * read or written, because it rebuilds every paramset from the default values in the descriptions.
 * putParamset later merges values into those paramsets. Identity rests on the description address:
 * equals compares addresses, and hashCode uses the description.
 */
package de.eq3.ccu.virtualdevice.service.internal;

import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.ParameterDescription;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcStruct;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractVirtualDevice {

    private Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();

    private Map<String, Paramset> parameterSets =
            new HashMap<String, Paramset>();

    private DeviceDescription deviceDescription;


    public ParamsetDescription getParamsetDescription(String paramsetKey) {
        return paramsetDescriptions.get(paramsetKey);
    }

    public Paramset getParamset(String paramsetKey) {
        return parameterSets.get(paramsetKey);
    }

    /**
     * Discards all earlier values and stores the given map by reference. Each new value is keyed
     * by the parameter's identifier, not by the key it has in the description. Null parameter
     * descriptions are skipped.
     */
    public void setParamsetDescriptions(Map<String, ParamsetDescription> paramsetDescriptions) {
        this.paramsetDescriptions = paramsetDescriptions;
        parameterSets.clear();
        for (String paramsetDescriptionKey : paramsetDescriptions.keySet()) {
            ParamsetDescription paramsetDescription = paramsetDescriptions.get(paramsetDescriptionKey);
            Map<String, Object> parameterValuesForParamset = new HashMap<String, Object>();
            for (String parameterDescriptionKey : paramsetDescription.keySet()) {
                ParameterDescription parameterDescription =
                        paramsetDescription.getParameterDescription(parameterDescriptionKey);
                if (parameterDescription != null) {
                    parameterValuesForParamset.put(parameterDescription.getIdentifier(), parameterDescription.getDefaultValue());
                }
            }
            parameterSets.put(paramsetDescriptionKey, new Paramset(new RpcStruct(parameterValuesForParamset)));
        }
    }

    /**
     * Returns null when there are no paramsets, when the named paramset is missing or empty, or
     * when the key is absent.
     */
    public Object getParameterValue(String paramsetKey, String valueKey) {
        if (parameterSets != null && !parameterSets.isEmpty()) {
            Map<String, Object> parameters = parameterSets.get(paramsetKey);
            if (parameters != null && !parameters.isEmpty()) {
                return parameters.get(valueKey);
            }
        }
        return null;
    }

    public DeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(DeviceDescription deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    /**
     * Merges into an existing paramset, so given keys are overwritten and other keys are kept. If
     * the paramset is absent, a new Paramset wrapping the given struct is stored.
     */
    public void putParamset(String paramset_key, RpcStruct set) {
        if (this.parameterSets.containsKey(paramset_key)) {
            Paramset paramset = this.getParamset(paramset_key);
            for (String key : set.keySet()) {
                paramset.put(key, set.get(key));
            }
        } else {
            this.parameterSets.put(paramset_key, new Paramset(set));
        }
    }

    /**
     * Only the device description contributes to the hash; a null description gives 31 * 1 + 0 =
     * 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((deviceDescription == null) ? 0 : deviceDescription
                .hashCode());
        return result;
    }

    /**
     * Requires the same concrete class, so a device never equals a channel. Beyond that, only the
     * description addresses are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AbstractVirtualDevice other = (AbstractVirtualDevice) obj;
        if (deviceDescription == null) {
            if (other.getDeviceDescription() != null)
                return false;
        } else if (!deviceDescription.getAddress().equals(
                other.getDeviceDescription().getAddress()))
            return false;
        return true;
    }
}
