package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A value reported by a member device, with the time it was reported.
 */
public class BidCosValue {
    private final Object value;
    private final long timeStamp;

    public BidCosValue(final Object value) {
        this.value = value;
        this.timeStamp = System.currentTimeMillis();
    }

    public Object getValue() {
        return value;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
