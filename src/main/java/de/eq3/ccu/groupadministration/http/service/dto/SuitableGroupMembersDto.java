/*
 * Sorts BidCosGroupMember entries into two lists that the caller fills through the two add
 * methods; a member may be added to both, since neither method checks the other list.
 */
package de.eq3.ccu.groupadministration.http.service.dto;

import de.eq3.ccu.groupadministration.http.service.BidCosGroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Die zu einem Gruppentyp passenden Geräte: zuordenbare und übrige; Gson schreibt die Felder.
 */
public class SuitableGroupMembersDto {

    /**
     * Both lists start empty and keep insertion order.
     */
    private List<BidCosGroupMember> assignableGroupMembers = new ArrayList<BidCosGroupMember>();
    private List<BidCosGroupMember> leftoverGroupMembers = new ArrayList<BidCosGroupMember>();

    public void addAssignableGroupMember(BidCosGroupMember groupMember) {
        assignableGroupMembers.add(groupMember);
    }

    public void addLeftoverGroupMember(BidCosGroupMember groupMember) {
        leftoverGroupMembers.add(groupMember);
    }
}
