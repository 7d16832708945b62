package de.eq3.ccu.groupadministration.http.service;

/**
 * Ein BidCos-Gerät als (mögliches) Gruppenmitglied; Gson schreibt die Felder.
 */
public class BidCosGroupMember extends Device {

    public BidCosGroupMember(String label, String id, String type) {
        super(id, label, type);
    }
}
