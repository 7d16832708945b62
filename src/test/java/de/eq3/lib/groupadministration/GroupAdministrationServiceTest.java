/*
 * Creates and deletes a group with the group administration singleton. It is initialised with file
 * persistence in a temporary folder, null for its two middle arguments, and group definitions from
 * the main resources. The group files on disk are checked after each step.
 */
package de.eq3.lib.groupadministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.eq3.ccu.groupdevice.service.internal.bidcos.DefaultBidCosGroupDefinitionProvider;
import de.eq3.lib.groupadministration.internal.GroupFilePersistenceProvider;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The group administration without a propagation service, as init allows it.
 */
public class GroupAdministrationServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void groupsAreDeletedWithoutPropagationService() {
        GroupAdministrationService service = GroupAdministrationService.getInstance();
        GroupFilePersistenceProvider persistence = new GroupFilePersistenceProvider(dir.getRoot().getPath());
        // The definitions path is relative, so the test must run from the project root.
        service.init(persistence, null, null, new DefaultBidCosGroupDefinitionProvider("src/main/resources/groupdefinitions.xml"));
        // Uses the first available group type with an empty property map.
        IGroup group = service.createGroup(service.getAllGroupTypes().get(0), new HashMap<String, Object>());
        // Creating a group must already have written it to the temporary folder.
        assertEquals(1, persistence.loadGroups().size());
        service.deleteGroup(group.getId());
        assertNull(service.getGroup(group.getId()));
        // Deleting must remove the stored group as well as the in-memory one.
        assertEquals(0, persistence.loadGroups().size());
    }
}
