package de.eq3.ccu.groupadministration.http.service.dto;

/**
 * Ob ein Gerät einer bestehenden oder einer neuen Gruppe zugeordnet werden kann; Gson schreibt die Felder.
 */
public class GroupAssignmentDto {

    private String serialNumber;
    private boolean assignableToExistingGroup;
    private boolean assignableToNewGroup;

    public GroupAssignmentDto(String serialNumber, boolean assignableToExistingGroup, boolean assignableToNewGroup) {
        this.serialNumber = serialNumber;
        this.assignableToExistingGroup = assignableToExistingGroup;
        this.assignableToNewGroup = assignableToNewGroup;
    }
}
