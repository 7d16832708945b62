package de.eq3.ccu.groupadministration.http.service;

/**
 * Ein BidCos-Gerät als (mögliches) Gruppenmitglied; Gson schreibt die Felder.
 */
public class BidCosGroupMember {

    private String label;
    private String id;
    private String type;

    public BidCosGroupMember(String label, String id, String type) {
        this.label = label;
        this.id = id;
        this.type = type;
    }
}
