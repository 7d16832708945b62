/*
 * Keeps the in-memory list of groups and their member assignments, and one shared instance is
 * reached through getInstance. init must run first: it wires the optional persistence,
 * propagation, member and definition providers, loads stored groups, binds each to a matching
 * definition and announces them all. Group and membership changes update the list, write the whole
 * list back through the persistence provider and report the change through the propagation
 * service. Failures from that reporting are mostly logged rather than thrown. The query methods
 * combine the group list, the definitions and the member provider to work out which members fit
 * which group types and whether they are already assigned.
 */
package de.eq3.lib.groupadministration;

import de.eq3.lib.groupadministration.internal.AssignmentInfo;
import de.eq3.lib.util.Eq3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupAdministrationService implements IGroupAdministrationService {

    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * obtain an instance.
     */
    private static GroupAdministrationService instance = null;
    private static Eq3Logger log = new Eq3Logger(GroupAdministrationService.class);

    /**
     * Groups owned by this service; the create, delete, member-change and property-edit methods
     * write this whole list back through storeGroups.
     */
    private List<Group> groups = new ArrayList<>();
    /**
     * Replaced by the definition provider's list in init. Without a provider it stays empty, so no
     * group can be created because createGroupInternally finds no definition.
     */
    private List<GroupDefinition> groupDefinitions = new ArrayList<>();
    /**
     * Highest group id seen so far, used to pick the next id. It is raised when groups are added
     * and recomputed from the loaded groups in init, but deleting a group never lowers it.
     */
    private int biggestUsedGroupId = 0;

    /**
     * Each provider may be null. Several methods check before use, but getAssignmentInfos, both
     * getSuitableGroupMembersWithAssignmentInfo variants, getGroupMembers and
     * getSuitableGroupMembers call the member provider directly and so need it set by init.
     */
    private IGroupPersistenceProvider groupPersistanceProvider;
    private IGroupPropagationService groupPropagationService;
    private IGroupMemberProvider groupMemberProvider;
    private IGroupDefinitionProvider groupDefinitionProvider;

    private GroupAdministrationService() {
    }

    /**
     * Returns the same instance on every call after the first; that instance has no providers
     * until init is called.
     */
    public static GroupAdministrationService getInstance() {
        if (instance == null) {
            instance = new GroupAdministrationService();
        }
        return instance;
    }

    /**
     * Loaded groups are appended to the current list rather than replacing it, so a second call
     * would add every loaded group again.
     */
    public void init(IGroupPersistenceProvider groupPersistanceProvider, IGroupPropagationService groupPropagationService, IGroupMemberProvider groupMemberProvider, IGroupDefinitionProvider groupDefinitionProvider) {
        this.groupPersistanceProvider = groupPersistanceProvider;
        this.groupPropagationService = groupPropagationService;
        this.groupMemberProvider = groupMemberProvider;
        this.groupDefinitionProvider = groupDefinitionProvider;

        // Without a definition provider the definitions list stays empty, so loaded groups with a
        // null type get no definition and later lookups by type find nothing.
        if (this.groupDefinitionProvider != null) {
            this.groupDefinitions = this.groupDefinitionProvider.getAllGroupDefinitions();
        }

        boolean groupListChanged = false;
        if (this.groupPersistanceProvider != null) {
            List<Group> loadedGroups = this.groupPersistanceProvider.loadGroups();
            // update loaded groups with new group definitions
            for (Group group : loadedGroups) {
                // A group with a stored type is bound to the first definition of the same type. If
                // none matches, its definition is left as loaded and the list is not marked
                // changed.
                GroupType type = group.getGroupType();
                if (type != null) {
                    for (GroupDefinition definition : this.groupDefinitions) {
                        if (definition.getGroupType().equals(type)) {
                            group.setGroupDefinition(definition);
                            break;
                        }
                    }
                } else {
                    // A group without a type gets the first definition in the list. Only this case
                    // marks the list for saving, so the assigned definition is persisted.
                    if (this.groupDefinitions.size() >= 1) {
                        group.setGroupDefinition(this.groupDefinitions.get(0));
                        groupListChanged = true;
                    }
                }
                this.groups.add(group);
            }

            // detect biggest id
            for (IGroup group : this.groups) {
                // Recomputes the id counter from the loaded groups; for example, loaded ids 2, 5
                // and 3 leave it at 5, so the next created group gets 6.
                if (this.biggestUsedGroupId < group.getId()) {
                    this.biggestUsedGroupId = group.getId();
                }
            }
        }


        // Store changed groups
        if (groupListChanged) {
            // groupListChanged can only become true inside the persistence-provider branch above,
            // so the provider is non-null here.
            this.groupPersistanceProvider.storeGroups(this.groups);
        }

        if (this.groupPropagationService != null) {
            // All groups, including ones just rebound to definitions, are reported once.
            // Exceptions from this call are not caught here.
            this.groupPropagationService.propagateExistingGroups(this.listGroups());
        }
    }


    @Override
    public List<IGroup> listGroups() {
        // Copies references into a new list, so callers can add to or remove from the result
        // without changing the service's list; the group objects themselves are shared.
        List<IGroup> allGroups = new ArrayList<>();
        for (Group group : this.groups) {
            allGroups.add(group);
        }
        return allGroups;
    }

    @Override
    public IGroup createGroup(GroupType groupType, HashMap<String, Object> propertyMap, List<GroupMember> groupMembers) {
        // The new group is stored and propagated before its members are set. Listeners therefore
        // see the group first, then one member-added event per new member, then a single
        // members-changed event if any member was added.
        IGroup group = this.createGroup(groupType, propertyMap);
        if (group != null) {
            this.setGroupMembersOfGroup(groupMembers, group);
        }
        return group;
    }

    @Override
    public IGroup createGroup(GroupType groupType, HashMap<String, Object> propertyMap) {
        // Returns null, with nothing stored or propagated, when no definition exists for the type.
        Group group = this.createGroupInternally(groupType);
        // no group definition for this group type
        if (group == null) {
            return null;
        }
        group.setProperties(propertyMap);
        // addGroup runs before storeGroups so the saved list includes the new group, and it raises
        // the id counter so the next create gets a fresh id.
        this.addGroup(group);
        this.storeGroups();
        this.propagateNewGroup(group);
        return group;
    }

    private Group createGroupInternally(GroupType groupType) {
        GroupDefinition groupDefinition = this.getGroupDefinition(groupType);
        if (groupDefinition != null) {
            Group group = new Group(groupDefinition);
            // The id is one above the highest seen; for example, with groups 1 and 4 present the
            // new group gets 5, even though 2 and 3 are free. The counter itself is only raised
            // later in addGroup.
            group.setId(this.biggestUsedGroupId + 1);
            return group;
        }
        return null;
    }

    private GroupDefinition getGroupDefinition(GroupType groupType) {
        // Linear search that returns the first definition whose type equals the argument, or null
        // if none does, including when the definitions list is empty.
        for (GroupDefinition groupDefinition : this.groupDefinitions) {
            if (groupDefinition.getGroupType().equals(groupType)) {
                return groupDefinition;
            }
        }
        return null;
    }

    private void propagateNewGroup(IGroup group) {
        if (this.groupPropagationService != null) {
            // Propagation failures are logged and swallowed, so the local change stands even if
            // listeners could not be told. The next three helpers follow the same pattern.
            try {
                this.groupPropagationService.propagateNewGroup(group);
            } catch (Exception ex) {
                log.error("Error in propagateNewGroup", ex);
            }
        }
    }

    private void propagateGroupMemberAdded(IGroup group, GroupMember groupMember) {
        if (this.groupPropagationService != null) {
            try {
                this.groupPropagationService.propagateGroupMemberAdded(group, groupMember);
            } catch (Exception ex) {
                log.error("Error in propagateGroupMemberAdded", ex);
            }
        }
    }

    private void propagateGroupMemberRemoved(IGroup group, GroupMember groupMember) {
        if (this.groupPropagationService != null) {
            try {
                this.groupPropagationService.propagateGroupMemberRemoved(group, groupMember);
            } catch (Exception ex) {
                log.error("Error in propagateGroupMemberRemoved", ex);
            }
        }
    }

    private void propagateGroupMembersChanged(int groupId) {
        if (this.groupPropagationService != null) {
            try {
                // Looks the group up again by id; an unknown id passes null to the propagation
                // service.
                IGroup group = this.getGroup(groupId);
                this.groupPropagationService.propagateGroupMembersChanged(group);
            } catch (Exception ex) {
                log.error("Error in propagateGroupMembersChanged", ex);
            }
        }
    }

    private void storeGroups() {
        if (this.groupPersistanceProvider != null) {
            // Writes the full list on every change, not just the changed group; without a
            // persistence provider, changes live only in memory.
            this.groupPersistanceProvider.storeGroups(this.groups);
        }
    }

    private void addGroup(Group group) {
        // Only ever raises the counter, so adding a group whose id is below the current maximum
        // leaves it unchanged.
        if (group.getId() > this.biggestUsedGroupId) {
            this.biggestUsedGroupId = group.getId();
        }

        this.groups.add(group);
    }

    @Override
    public void deleteGroup(int groupId) {
        IGroup group = this.getGroup(groupId);
        if (group != null) {
            // Unlike the other propagation paths, an exception from propagateGroupDeleted is not
            // caught here; it leaves the group in the list and nothing is stored. Unknown ids are
            // ignored.
            if (this.groupPropagationService != null) {
                this.groupPropagationService.propagateGroupDeleted(group);
            }
            this.groups.remove(group);
            this.storeGroups();
        }
    }

    @Override
    public void addGroupMemberToGroup(GroupMember groupMember, int groupId) {
        IGroup group = this.getGroup(groupId);
        // The member is announced before it is added locally; a failed announcement is logged, and
        // the add still happens and is saved. The id must belong to an existing group.
        this.propagateGroupMemberAdded(group, groupMember);
        group.addGroupMember(groupMember);
        this.storeGroups();
    }

    @Override
    public void addGroupMembersToGroup(List<GroupMember> groupMembers, int groupId) {
        // Each member goes through the single-member path, so the list is saved and one added
        // event is sent per member.
        for (GroupMember groupMember : groupMembers) {
            this.addGroupMemberToGroup(groupMember, groupId);
        }
    }

    @Override
    public List<GroupMember> setGroupMembersOfGroup(List<String> groupMemberIds, int groupId) {
        // Ids that the member provider does not know, or whose type the group's definition does
        // not allow, are dropped silently. Members currently in the group with such ids therefore
        // end up removed.
        IGroup group = this.getGroup(groupId);
        List<GroupMember> groupMembersToSet = new ArrayList<>();
        // get group members with correct id
        List<GroupMember> assignableGroupMembers = this.getSuitableGroupMembers(groupMemberIds, group.getGroupDefinition().getGroupType());
        // iterate to recognize correct order
        for (String groupMemberId : groupMemberIds) {
            // Builds the target list in the order of the given ids, taking the first matching
            // member for each id.
            for (GroupMember groupMember : assignableGroupMembers) {
                if (groupMember.getId().equals(groupMemberId)) {
                    groupMembersToSet.add(groupMember);
                    break;
                }
            }
        }
        setGroupMembersOfGroup(groupMembersToSet, group);
        // Returns the group's member list after the removals and additions, not the list that was
        // requested.
        return group.getGroupMembers();
    }


    /**
     * Compares members by id only: members in the group but not in the target are removed, target
     * members not yet in the group are added, and members in both are left untouched. For example,
     * group [A, B] with target [B, C] removes A, adds C and keeps B.
     */
    private void setGroupMembersOfGroup(List<GroupMember> groupMembers, IGroup group) {
        // Both lists are filled before any change, so every comparison sees the group as it was at
        // the start.
        List<GroupMember> groupMembersToRemove = new ArrayList<>();
        List<GroupMember> groupMembersToAdd = new ArrayList<>();

        // search all members to remove
        for (GroupMember existingGroupMember : group.getGroupMembers()) {
            boolean found = false;
            for (GroupMember groupMemberToSet : groupMembers) {
                if (existingGroupMember.getId().equals(groupMemberToSet.getId())) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                groupMembersToRemove.add(existingGroupMember);
            }
        }

        // search all members to add
        for (GroupMember groupMemberToSet : groupMembers) {
            boolean found = false;
            for (GroupMember existingGroupMember : group.getGroupMembers()) {
                if (existingGroupMember.getId().equals(groupMemberToSet.getId())) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                groupMembersToAdd.add(groupMemberToSet);
            }
        }

        // remove searched group members
        for (GroupMember groupMember : groupMembersToRemove) {
            // Removals run before additions, and each goes through the public method, so every
            // step is saved and propagated on its own.
            this.removeGroupMemberFromGroup(groupMember.getId(), group.getId());
        }

        // add searched group members
        for (GroupMember groupMember : groupMembersToAdd) {
            this.addGroupMemberToGroup(groupMember, group.getId());
        }

        // propagate changes
        if (groupMembersToRemove.size() > 0 || groupMembersToAdd.size() > 0) {
            // One summary event follows the individual ones, and only if something changed;
            // setting the same members again sends nothing.
            this.propagateGroupMembersChanged(group.getId());
        }
    }

    @Override
    public void removeGroupMemberFromGroup(String groupMemberId, int groupId) {
        IGroup group = this.getGroup(groupId);
        // Stops after the first member with that id, so at most one is removed per call. Nothing
        // is saved or propagated when no member matches, and the group must exist.
        for (GroupMember groupMember : group.getGroupMembers()) {
            if (groupMember.getId().equals(groupMemberId)) {
                this.propagateGroupMemberRemoved(group, groupMember);
                group.removeGroupMember(groupMemberId);
                this.storeGroups();
                break;
            }
        }
    }

    @Override
    public void removeGroupMemberFromAllGroups(String groupMemberId) {
        // Calls the single-group removal for each group, so every group that held the member
        // causes its own save and removed event.
        for (IGroup group : this.groups) {
            this.removeGroupMemberFromGroup(groupMemberId, group.getId());
        }
    }

    @Override
    public IGroup getGroup(int groupId) {
        // Linear search by id that returns null for an unknown id.
        for (IGroup group : this.groups) {
            if (groupId == group.getId()) {
                return group;
            }
        }
        return null;
    }


    @Override
    public List<GroupMember> getAllAssignableGroupMembers(GroupType groupType) {
        // The type must have a definition, because its allowed member types are read for every
        // member.
        GroupDefinition groupDefinition = this.getGroupDefinition(groupType);
        if (this.groupMemberProvider != null) {
            // Members are dropped from the provider's list in place, and that same list is
            // returned.
            List<GroupMember> allMembers = this.groupMemberProvider.getAllAvailableAndAssignableGroupMembers();

            outerloop:
            for (int i = allMembers.size() - 1; i >= 0; i--) {
                // Walks backwards so that removing index i only shifts entries already checked;
                // walking forwards would skip the element after each removal.
                GroupMember groupMember = allMembers.get(i);
                // check GroupMemberType
                if (groupDefinition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                    // check if GroupMember is already assigned
                    for (IGroup group : this.groups) {
                        // A member already in any group is removed, and continue outerloop moves
                        // straight to the next index so it is not tested against further groups.
                        if (group.getGroupMembers().contains(groupMember)) {
                            allMembers.remove(i);
                            continue outerloop;
                        }
                    }
                } else {
                    allMembers.remove(i);
                }
            }

            return allMembers;

        } else {
            // Without a member provider, no member is assignable.
            return new ArrayList<GroupMember>();
        }
    }

    @Override
    public List<IGroup> getAssignedGroups(String groupMemberId) {
        // Membership is matched by id; the break adds each group at most once, in the order of the
        // group list.
        List<IGroup> assignedGroups = new ArrayList<IGroup>();
        for (IGroup group : this.groups) {
            for (GroupMember groupMember : group.getGroupMembers()) {
                if (groupMember.getId().equals(groupMemberId)) {
                    assignedGroups.add(group);
                    break;
                }
            }
        }
        return assignedGroups;
    }

    @Override
    public void editGroupProperties(IGroup editedGroup) {
        // Copies only the properties from the edited object onto the stored group with the same
        // id, then saves. Nothing is propagated, and an unknown id changes nothing.
        for (IGroup group : this.groups) {
            if (group.getId() == editedGroup.getId()) {
                group.setProperties(editedGroup.getProperties());
                this.storeGroups();
                break;
            }
        }
    }

    @Override
    public List<GroupType> getAllGroupTypes() {
        // Types come straight from the definition provider and are not checked against the loaded
        // definitions.
        if (this.groupDefinitionProvider != null) {
            return this.groupDefinitionProvider.getAllPossibleGroupTypes();
        } else {
            return new ArrayList<>();
        }
    }

    public IGroupMemberProvider getGroupMemberProvider() {
        return this.groupMemberProvider;
    }

    @Override
    public List<IGroup> getAllAssignableGroups(String groupMemberIdentifier) {
        List<IGroup> groups = new ArrayList<>();
        if (this.groupMemberProvider != null) {
            // A member the provider does not return gives an empty list; otherwise each group
            // decides through isGroupMemberAllowedToBeAdded.
            GroupMember groupMember = this.groupMemberProvider.getAvailableAndAssignableGroupMember(groupMemberIdentifier);
            if ( groupMember != null)
                for (IGroup group : this.groups) {
                    if (group.isGroupMemberAllowedToBeAdded(groupMember)) {
                        groups.add(group);
                    }
                }
        }

        return groups;
    }


    @Override
    public boolean isAssignableGroupMemberForAnyGroupType(String groupMemberIdentifier) {
        // True as soon as one definition allows the member's type. False when there is no member
        // provider, the member is not returned, or no definition allows its type.
        if (this.groupMemberProvider != null) {
            GroupMember groupMember = this.groupMemberProvider.getAvailableAndAssignableGroupMember(groupMemberIdentifier);
            if (groupMember != null) {
                for (GroupDefinition groupDefinition : this.groupDefinitions) {
                    if (groupDefinition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public List<GroupType> getAllAssignableGroupTypes(String groupMemberIdentifier) {
        // Same test as isAssignableGroupMemberForAnyGroupType, but it collects every matching type
        // in definition order instead of stopping at the first.
        List<GroupType> groupTypes = new ArrayList<>();
        if (this.groupMemberProvider != null) {
            GroupMember groupMember = this.groupMemberProvider.getAvailableAndAssignableGroupMember(groupMemberIdentifier);
            if (groupMember != null) {
                for (GroupDefinition groupDefinition : this.groupDefinitions) {
                    if (groupDefinition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                        groupTypes.add(groupDefinition.getGroupType());
                    }
                }
            }
        }
        return groupTypes;
    }

    @Override
    public List<GroupMember> getAllSuitableGroupMembers(GroupType groupType) {
            List<GroupMember> result = new ArrayList<>();
        GroupDefinition groupDefinition = this.getGroupDefinition(groupType);

        // Filters by type only, so members already in a group are still included. An unknown type
        // is logged and gives an empty list.
        if (groupDefinition != null) {
            if (this.groupMemberProvider != null) {
                List<GroupMember> availableGroupMembers = this.groupMemberProvider.getAllAvailableGroupMembers();
                for (GroupMember groupMember : availableGroupMembers) {
                    if (groupDefinition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                        result.add(groupMember);
                    }
                }
            }
        } else {
                log.error("GroupType not found: " + groupType.getId());
        }
        return result;
    }

    @Override
    public Map<String, IAssignmentInfo> getAssignmentInfos(List<String> groupMemberIdentifiers) {
        // Works in three passes over the requested ids. Pass one sets the assigned and
        // type-suitable flags from the group list and definitions, and pass two collects members
        // that are suitable and unassigned. Pass three asks the member provider which of those are
        // assignable and sets the two assignable flags for them.
        HashMap<String, AssignmentInfo> assignmentInfos = new HashMap<>();

        List<GroupMember> availableGroupMembers = this.groupMemberProvider.getAllAvailableGroupMembers();

        // Init AssignmentInfo for all members
        for (String groupMemberIdentifier : groupMemberIdentifiers) {
            // Every requested id gets an entry, even one not among the available members; that
            // entry keeps all four flags false.
            AssignmentInfo info = this.createAssignmentInfo();

            for (GroupMember groupMember : availableGroupMembers) {
                if (groupMember.getId().equals(groupMemberIdentifier)) {
                    // Get AssignedToAnyGroup and IsSuitableRegardingGroupType
                    for (IGroup group : this.groups) {
                        if (group.getGroupMembers().contains(groupMember)) {
                            info.setIsAssignedToAnyGroup(true);
                            info.setIsAssignableToExistingGroup(false);
                            info.setIsAssignableToNewGroup(false);
                            info.setIsSuitableRegardingGroupType(true);// always true if already in any group
                            break;
                        }
                    }
                    // An unassigned member is type-suitable if any definition allows its type.
                    if (info.isAssignedToAnyGroup() == false) {
                        // Get IsSuitableRegardingGroupType
                        for (GroupDefinition groupDefinition : this.groupDefinitions) {
                            if (groupDefinition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                                info.setIsSuitableRegardingGroupType(true);
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            assignmentInfos.put(groupMemberIdentifier, info);
        }


        // Gather all not assigned AND suitable members
        List<GroupMember> notAssignedButSuitableRelevantGroupMembers = new ArrayList<>();

        for (GroupMember groupMember : availableGroupMembers) {
            AssignmentInfo info = assignmentInfos.get(groupMember.getId());
            if (info != null) {
                // For example, take requested ids a, b and c, where a is in a group, b's type is
                // allowed by some definition and c's is not; only b is passed on to the provider.
                if (info.isSuitableRegardingGroupType() && info.isAssignedToAnyGroup() == false) {
                    notAssignedButSuitableRelevantGroupMembers.add(groupMember);
                }
            }
        }

        // Set IsAssignableToNewGroup and IsAssignableToExistingGroup
        List<GroupMember> availableAndAssignableGroupMembers = this.groupMemberProvider.getAssignableGroupMembers(notAssignedButSuitableRelevantGroupMembers);

        for (GroupMember groupMember : availableAndAssignableGroupMembers) {
            // Members returned by the provider are looked up by id in the map built from the
            // request. A member can be assignable to a new group yet not to an existing one when
            // no group accepts it.
            AssignmentInfo info = assignmentInfos.get(groupMember.getId());
            info.setIsAssignableToNewGroup(true);

            for (IGroup group : this.groups) {
                if (group.isGroupMemberAllowedToBeAdded(groupMember)) {
                    info.setIsAssignableToExistingGroup(true);
                    break;
                }
            }
        }

        // Copies into a map typed with the interface, since a HashMap with AssignmentInfo values
        // cannot be returned as a map with IAssignmentInfo values.
        HashMap<String, IAssignmentInfo> result = new HashMap<>();
        for (String key : assignmentInfos.keySet()) {
            result.put(key, assignmentInfos.get(key));
        }

        return result;
    }


    @Override
    public Map<GroupMember, IAssignmentInfo> getSuitableGroupMembersWithAssignmentInfo(int groupId) {

        HashMap<GroupMember, AssignmentInfo> assignmentInfos = new HashMap<>();

        // An unknown group id gives an empty map without calling the member provider.
        IGroup group = this.getGroup(groupId);

        if (group != null) {
            List<GroupMember> availableGroupMembers = this.groupMemberProvider.getAllAvailableGroupMembers();

            // Init AssignmentInfo for all members
            for (GroupMember groupMember : availableGroupMembers) {
                AssignmentInfo info = this.createAssignmentInfo();

                // Get AssignedToAnyGroup and IsSuitableRegardingGroupType
                if (group.getGroupMembers().contains(groupMember)) {
                    // Here assigned means assigned to this group only; members of other groups
                    // pass this step and are caught later by isGroupMemberInAnyGroup.
                    info.setIsAssignedToAnyGroup(true);
                    info.setIsAssignableToExistingGroup(false);
                    info.setIsAssignableToNewGroup(false);
                    info.setIsSuitableRegardingGroupType(true);// always true if already in any group
                }
                if (info.isAssignedToAnyGroup() == false) {
                    // Get IsSuitableRegardingGroupType
                    GroupDefinition groupDefinition = group.getGroupDefinition();
                    if (groupDefinition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                        info.setIsSuitableRegardingGroupType(true);
                    }
                }

                // Only fill map with suitable members
                if (info.isSuitableRegardingGroupType()) {
                    // Members whose type this group's definition does not allow are left out of
                    // the result entirely, while this group's own members are always kept.
                    assignmentInfos.put(groupMember, info);
                }
            }

            // Gather all not assigned AND suitable members
            List<GroupMember> notAssignedButSuitableRelevantGroupMembers = new ArrayList<>();
            for (GroupMember groupMember : availableGroupMembers) {
                AssignmentInfo info = assignmentInfos.get(groupMember);
                if (info != null) {
                    if (info.isSuitableRegardingGroupType() && info.isAssignedToAnyGroup() == false) {
                        notAssignedButSuitableRelevantGroupMembers.add(groupMember);
                    }
                }
            }

            // Set IsAssignableToNewGroup and IsAssignableToExistingGroup
            List<GroupMember> availableAndAssignableGroupMembers = this.groupMemberProvider.getAssignableGroupMembers(notAssignedButSuitableRelevantGroupMembers);
            for (GroupMember groupMember : availableAndAssignableGroupMembers) {
                AssignmentInfo info = assignmentInfos.get(groupMember);

                // A member of another group gets both assignable flags false. Otherwise it can go
                // into a new group, and into this group if the group allows it.
                if (isGroupMemberInAnyGroup(groupMember) == false) {
                    info.setIsAssignableToNewGroup(true);
                    if (group.isGroupMemberAllowedToBeAdded(groupMember)) {
                        info.setIsAssignableToExistingGroup(true);
                    }
                } else {
                    // The GroupMember is already assigned to another group
                    info.setIsAssignableToNewGroup(false);
                    info.setIsAssignableToExistingGroup(false);
                }
            }
        }
        return convertConcreteMapToInterfaceMap(assignmentInfos);
    }

    private boolean isGroupMemberInAnyGroup(GroupMember groupMember) {
        // Uses contains, so the result depends on GroupMember equality, as do the map lookups
        // keyed by member.
        for (Group group : groups) {
            if (group.getGroupMembers().contains(groupMember)) {
                return true;
            }
        }
        return false;
    }

    private AssignmentInfo createAssignmentInfo() {
        // Every flag starts false, so a member that the later passes never reach reports nothing
        // as true.
        AssignmentInfo info = new AssignmentInfo();
        info.setIsSuitableRegardingGroupType(false);// default 
        info.setIsAssignableToExistingGroup(false);// default
        info.setIsAssignableToNewGroup(false);// default
        info.setIsAssignedToAnyGroup(false);// default
        return info;
    }

    @Override
    public Map<GroupMember, IAssignmentInfo> getSuitableGroupMembersWithAssignmentInfo(GroupType groupType) {
        HashMap<GroupMember, AssignmentInfo> assignmentInfos = new HashMap<>();

        List<GroupMember> availableGroupMembers = this.groupMemberProvider.getAllAvailableGroupMembers();

        // Init AssignmentInfo for all members
        for (GroupMember groupMember : availableGroupMembers) {
            AssignmentInfo info = this.createAssignmentInfo();

            // Get AssignedToAnyGroup
            for (IGroup group : this.groups) {
                // Unlike the group-id variant, this checks every group. Suitability below is
                // judged for every member regardless of assignment, so assigned members of the
                // right type appear with both assignable flags false.
                if (group.getGroupMembers().contains(groupMember)) {
                    info.setIsAssignedToAnyGroup(true);
                    info.setIsAssignableToExistingGroup(false);
                    info.setIsAssignableToNewGroup(false);
                    break;// skip further testing for this member
                }
            }
            // Get IsSuitableRegardingGroupType
            GroupDefinition groupDefinition = this.getGroupDefinition(groupType);
            // The definition is looked up again for each member, and the type must have one,
            // because its allowed types are read directly.
            if (groupDefinition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                info.setIsSuitableRegardingGroupType(true);
            }

            // Only fill map with suitable members
            if (info.isSuitableRegardingGroupType()) {
                assignmentInfos.put(groupMember, info);
            }
        }

        // Gather all not assigned AND suitable members
        List<GroupMember> notAssignedButSuitableRelevantGroupMembers = new ArrayList<>();
        for (GroupMember groupMember : availableGroupMembers) {
            AssignmentInfo info = assignmentInfos.get(groupMember);
            if (info != null) {
                if (info.isSuitableRegardingGroupType() && info.isAssignedToAnyGroup() == false) {
                    notAssignedButSuitableRelevantGroupMembers.add(groupMember);
                }
            }
        }

        // Set IsAssignableToNewGroup and IsAssignableToExistingGroup
        List<GroupMember> availableAndAssignableGroupMembers = this.groupMemberProvider.getAssignableGroupMembers(notAssignedButSuitableRelevantGroupMembers);
        // Each member the provider returns is assignable to a new group, and also to an existing
        // one if at least one group accepts it.
        for (GroupMember groupMember : availableAndAssignableGroupMembers) {
            AssignmentInfo info = assignmentInfos.get(groupMember);
            // set by default
            info.setIsAssignableToNewGroup(true);

            // check if it can be added to a group
            for (IGroup group : this.groups) {
                if (group.isGroupMemberAllowedToBeAdded(groupMember)) {
                    info.setIsAssignableToExistingGroup(true);
                    break;// one is enough for IsAssignableToExistingGroup
                }
            }
        }
        return convertConcreteMapToInterfaceMap(assignmentInfos);
    }


    @Override
    public List<GroupMember> getGroupMembers(List<String> groupMemberIds) {
        // Results follow the order of the given ids; ids with no available member are skipped, and
        // a repeated id yields the member twice.
        List<GroupMember> result = new ArrayList<>();
        List<GroupMember> allGroupMembers = this.groupMemberProvider.getAllAvailableGroupMembers();
        for (String groupMemberId : groupMemberIds) {
            for (GroupMember groupMember : allGroupMembers) {
                if (groupMember.getId().equals(groupMemberId)) {
                    // add to result
                    result.add(groupMember);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Needed because generic maps are invariant: a HashMap with AssignmentInfo values is not a
     * HashMap with IAssignmentInfo values, so the entries are copied one by one.
     */
    private HashMap<GroupMember, IAssignmentInfo> convertConcreteMapToInterfaceMap(HashMap<GroupMember, AssignmentInfo> assignmentInfos) {
        HashMap<GroupMember, IAssignmentInfo> result = new HashMap<>();
        for (GroupMember key : assignmentInfos.keySet()) {
            result.put(key, assignmentInfos.get(key));
        }
        return result;
    }

    /**
     * For each id in order, takes the first available member with that id and keeps it only if the
     * definition allows its type. The group type must have a definition.
     */
    private List<GroupMember> getSuitableGroupMembers(List<String> groupMemberIds, GroupType groupType) {
        List<GroupMember> result = new ArrayList<>();
        // get groupDefinition
        GroupDefinition definition = this.getGroupDefinition(groupType);
        // get available group members
        List<GroupMember> assignableGroupMembers = this.groupMemberProvider.getAllAvailableGroupMembers();
        // filter 
        for (String groupMemberId : groupMemberIds) {
            for (GroupMember groupMember : assignableGroupMembers) {
                if (groupMember.getId().equals(groupMemberId)) {
                    if (definition.getAllowedGroupMemberTypes().contains(groupMember.getGroupMemberType())) {
                        result.add(groupMember);
                    }
                    // The break after the id match means a second member with the same id is never
                    // considered, whether or not the first was kept.
                    break;
                }
            }
        }
        return result;
    }
}
