package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

/**
 * How the values of the members are combined into the value of the virtual parameter.
 */
public enum Aggregation {
    /** The newest value. */
    LAST,
    /** True if any value is true. */
    OR
}
