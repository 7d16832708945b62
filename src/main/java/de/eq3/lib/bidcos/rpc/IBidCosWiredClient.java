package de.eq3.lib.bidcos.rpc;

/**
 * BidCos-Wired RPC Client.<br/>
 */
public interface IBidCosWiredClient extends IBidCosClient {

}
