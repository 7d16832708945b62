/*
 * Maps an Aggregation to a new aggregator on each call. OR gets the OR aggregator; LAST and any
 * other constant get the last-value one. A null aggregation makes the switch throw
 * NullPointerException.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

public class BidCosValueAggregatorFactory {

    /**
     * Returns the aggregator for the given aggregation.
     */
    public IBidCosValueAggregator getAggregator(final Aggregation aggregation) {
        switch (aggregation) {
        case OR:
            return new OrBidCosValueAggregator();
        default:
            return new LastBidCosValueAggregator();
        }
    }

}
