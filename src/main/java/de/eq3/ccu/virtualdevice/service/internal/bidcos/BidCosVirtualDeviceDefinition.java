/*
 * Describes a virtual device by its type string plus two lists of status and config parameters. It
 * uses the same XML layout and lookup behaviour as the channel definition: each list sits in its
 * own wrapper element, entries are appended in order, and each lookup returns the first name match
 * or null. The no-argument constructor is private, so other code must supply a type, while JAXB
 * can still create instances through it.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A model for a definition of a virtual device, that contains config parameters and status parameters.
 */
@XmlRootElement
public class BidCosVirtualDeviceDefinition {

    private String virtualDeviceType;
    /**
     * Both lists start empty under either constructor, because field initialisers run before the
     * constructor body.
     */
    private List<BidCosVirtualChannelStatusParameter> statusParameters = new ArrayList<BidCosVirtualChannelStatusParameter>();
    private List<BidCosVirtualChannelParameter> configParameters = new ArrayList<BidCosVirtualChannelParameter>();

    public BidCosVirtualDeviceDefinition(final String virtualDeviceType) {
        this.virtualDeviceType = virtualDeviceType;

    }

    private BidCosVirtualDeviceDefinition() {

    }

    @XmlElement(name = "virtual_device_type")
    public String getVirtualDeviceType() {
        return virtualDeviceType;
    }

    public void setVirtualDeviceType(final String virtualDeviceType) {
        this.virtualDeviceType = virtualDeviceType;
    }

    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "status_params")
    public List<BidCosVirtualChannelStatusParameter> getStatusParameters() {
        return statusParameters;
    }

    public void setStatusParameters(final List<BidCosVirtualChannelStatusParameter> statusParameters) {
        this.statusParameters = statusParameters;
    }

    public void addStatusParameter(final BidCosVirtualChannelStatusParameter statusParameter) {
        this.statusParameters.add(statusParameter);
    }

    /**
     * Linear scan that compares names with equals; an entry with a null name throws
     * NullPointerException, and a null argument returns null.
     */
    public BidCosVirtualChannelStatusParameter getStatusParameter(final String name) {
        for (final BidCosVirtualChannelStatusParameter parameter : getStatusParameters()) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "config_params")
    public List<BidCosVirtualChannelParameter> getConfigParameters() {
        return configParameters;
    }

    public void setConfigParameters(final List<BidCosVirtualChannelParameter> configParameters) {
        this.configParameters = configParameters;
    }

    public void addConfigParameter(final BidCosVirtualChannelParameter configParameter) {
        this.configParameters.add(configParameter);
    }

    /**
     * Searches the config parameters only, so a status parameter with the same name is not found
     * here.
     */
    public BidCosVirtualChannelParameter getConfigParameter(final String name) {
        for (final BidCosVirtualChannelParameter parameter : getConfigParameters()) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }
}
