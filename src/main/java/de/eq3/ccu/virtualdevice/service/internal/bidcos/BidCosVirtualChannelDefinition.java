/*
 * Describes one channel by a numeric id and a type string, both written as XML attributes,
 * together with two separate lists of status parameters and config parameters. Each list is
 * wrapped in its own element, status_params or config_params, with one parameter element per
 * entry. The add methods append entries in order, and the lookups find an entry by name with a
 * linear scan that returns the first match or null.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A definition of a logical channel that contains status parameters and config parameters.
 */
@XmlRootElement
public class BidCosVirtualChannelDefinition {
    private int id;
    private String type;
    /**
     * Starts empty so the add methods work on a new instance; setStatusParameters replaces the
     * whole list, and passing null makes later adds and lookups throw NullPointerException.
     */
    private List<BidCosVirtualChannelStatusParameter> statusParameters = new ArrayList<BidCosVirtualChannelStatusParameter>();
    private List<BidCosVirtualChannelParameter> configParameters = new ArrayList<BidCosVirtualChannelParameter>();

    public BidCosVirtualChannelDefinition() {
    }


    public BidCosVirtualChannelDefinition(final int id, final String type) {
        this.id = id;
        this.type = type;
    }

    @XmlAttribute(name = "id")
    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    @XmlAttribute(name = "type")
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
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
     * Compares with parameter.getName().equals(name), so an entry whose name is null throws
     * NullPointerException, while a null argument matches nothing and returns null. When two
     * entries share a name, the earlier one is returned.
     */
    public BidCosVirtualChannelStatusParameter getVirtualChannelStatusParameter(final String name) {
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
     * Same first-match scan as the status lookup, but over the config list only; a name that
     * exists only among the status parameters returns null.
     */
    public BidCosVirtualChannelParameter getVirtualChannelConfigParameter(final String name) {
        for (final BidCosVirtualChannelParameter parameter : getConfigParameters()) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }


}
