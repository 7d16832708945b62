/*
 * Collects GroupAssignmentDto entries in insertion order for serialization; addGroupAssignment
 * only appends, duplicates included.
 */
package de.eq3.ccu.groupadministration.http.service.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Zuordnungsinformationen mehrerer Geräte; Gson schreibt die Felder.
 */
public class GroupAssignmentsDto {

    /**
     * Starts empty, so an unfilled instance serializes an empty list.
     */
    private List<GroupAssignmentDto> groupAssignments = new ArrayList<GroupAssignmentDto>();

    public void addGroupAssignment(GroupAssignmentDto groupAssignment) {
        groupAssignments.add(groupAssignment);
    }
}
