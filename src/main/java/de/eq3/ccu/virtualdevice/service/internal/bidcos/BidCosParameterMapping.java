/*
 * Holds where a value maps to among bidcos parameters: a parameter name, an optional member type
 * and channel index, a converter that turns option strings or integers into booleans, and a
 * priority. Every field is bound to XML through its annotated getter, so the element names in the
 * @XmlElement annotations define the file format. The priority is kept as a nullable Integer so
 * that "not set" survives a round trip. Callers read it through getPriority, which turns unset and
 * non-positive values into Integer.MAX_VALUE.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A mapping to a bidcos parameter, optionally within a specific bidcos channel.
 */
public class BidCosParameterMapping {

    private MemberType bidCosDeviceType;
    private String parameterName;
    private OptionToBooleanConverter optionsToBooleanConverter;
    private IntegerToBooleanConverter integerToBooleanConverter;
    /**
     * Stays 0 when a constructor without a channel index is used.
     */
    private int channelIndex;
    /**
     * Null means no priority; setPriority never stores a value of zero or below, but
     * setPriorityInternal stores whatever it is given.
     */
    private Integer priority;

    public BidCosParameterMapping() {
    }


    public BidCosParameterMapping(final String parameterName) {
        this();
        setParameterName(parameterName);
    }

    public BidCosParameterMapping(final String parameterName, final int channelIndex) {
        this(parameterName);
        setChannelIndex(channelIndex);
    }

    public BidCosParameterMapping(final String parameterName, final MemberType bidCosDeviceType) {
        this(parameterName);
        this.bidCosDeviceType = bidCosDeviceType;
    }

    public BidCosParameterMapping(final String parameterName, final MemberType bidCosDeviceType, final int channelIndex) {
        this(parameterName, bidCosDeviceType);
        setChannelIndex(channelIndex);
    }

    @XmlElement(name = "device_type")
    public MemberType getBidCosDeviceType() {
        return bidCosDeviceType;
    }

    public void setBidCosDeviceType(final MemberType bidCosDeviceType) {
        this.bidCosDeviceType = bidCosDeviceType;
    }

    @XmlElement(name = "parameter_name")
    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(final String parameterName) {
        this.parameterName = parameterName;
    }

    @XmlElement(name = "options_converter")
    public OptionToBooleanConverter getOptionsToBooleanConverter() {
        return optionsToBooleanConverter;
    }

    public void setOptionsToBooleanConverter(final OptionToBooleanConverter optionsToBooleanConverter) {
        this.optionsToBooleanConverter = optionsToBooleanConverter;
    }

    @XmlElement(name = "integer_converter")
    public IntegerToBooleanConverter getIntegerToBooleanConverter() {
        return integerToBooleanConverter;
    }

    public void setIntegerToBooleanConverter(final IntegerToBooleanConverter integersToBooleanConverter) {
        this.integerToBooleanConverter = integersToBooleanConverter;
    }

    /**
     * The index is a primitive, so an index that was never set is written as 0.
     */
    @XmlElement(name = "channel_index", type = int.class)
    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(final int channelIndex) {
        this.channelIndex = channelIndex;
    }

    /**
     * Returns the priority, or {@link Integer#MAX_VALUE} if none is set.
     */
    @XmlTransient
    public int getPriority() {
        // Example: null, 0 or -3 all give Integer.MAX_VALUE, and 5 gives 5; the positivity check
        // also covers a non-positive value stored through setPriorityInternal.
        if (priority != null && priority > 0) {
            return priority.intValue();
        }
        return Integer.MAX_VALUE;
    }

    @XmlElement(name = "priority", type = Integer.class)
    private Integer getPriorityInternal() {
        return priority;
    }

    private void setPriorityInternal(final Integer priority) {
        this.priority = priority;
    }

    /**
     * Zero or a negative number clears the priority, so after setPriority(0) getPriority returns
     * Integer.MAX_VALUE.
     */
    public void setPriority(final int priority) {
        if (priority <= 0) {
            this.priority = null;
        } else {
            this.priority = Integer.valueOf(priority);
        }
    }

}
