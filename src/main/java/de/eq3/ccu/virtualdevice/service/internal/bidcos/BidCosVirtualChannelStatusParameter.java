/*
 * Extends a channel parameter with an aggregation setting, written as the XML attribute
 * aggregation, and offers a constructor that sets the name, aggregation and operations in one
 * call.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.Aggregation;

import javax.xml.bind.annotation.XmlAttribute;

public class BidCosVirtualChannelStatusParameter extends BidCosVirtualChannelParameter {
    /**
     * Null when the instance is built with the no-argument or the name-only constructor.
     */
    private Aggregation aggregation;

    public BidCosVirtualChannelStatusParameter() {
    }


    public BidCosVirtualChannelStatusParameter(final String name) {
        super(name);
    }

    public BidCosVirtualChannelStatusParameter(final String name, final Aggregation aggregation, final int operations) {
        super(name);
        setAggregation(aggregation);
        // The operations value is stored through the inherited setter.
        setOperations(operations);
    }

    @XmlAttribute(name = "aggregation")
    public Aggregation getAggregation() {
        return aggregation;
    }

    public void setAggregation(final Aggregation aggregation) {
        this.aggregation = aggregation;
    }

}
