package de.eq3.lib.bidcos.rpc;

/**
 * BidCos-RF RPC Client.<br/>
 */
public interface IBidCosRFClient extends IBidCosClient {

}
