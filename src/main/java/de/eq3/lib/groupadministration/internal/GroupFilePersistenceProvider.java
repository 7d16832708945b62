/*
 * Reads and writes the whole group list as one JSON array with Gson. Loading never throws: any
 * failure is logged and yields an empty list. Storing replaces the file's content, and write
 * errors are only logged, so the caller is not told.
 */
package de.eq3.lib.groupadministration.internal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import de.eq3.lib.groupadministration.Group;
import de.eq3.lib.groupadministration.IGroupPersistenceProvider;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the groups as JSON in the file groups.json of the given directory. The group definitions are not
 * stored; GroupAdministrationService.init attaches them again by group type.
 */
public class GroupFilePersistenceProvider implements IGroupPersistenceProvider {

	private static final Eq3Logger log = new Eq3Logger(GroupFilePersistenceProvider.class);

	private final File groupsFile;
	private final Gson gson = new Gson();

	public GroupFilePersistenceProvider(String directory) {
		// The file name is fixed, so one instance per directory shares one file.
		this.groupsFile = new File(directory, "groups.json");
	}

	@Override
	public List<Group> loadGroups() {
		if (groupsFile.exists()) {
			try {
				List<Group> groups = gson.fromJson(new String(Files.readAllBytes(groupsFile.toPath()), StandardCharsets.UTF_8),
						new TypeToken<List<Group>>() {}.getType());
				// Gson returns null for empty content or a JSON null; that case, like a missing
				// file or a read or parse error, ends in the empty list.
				if (groups != null) {
					return groups;
				}
			} catch (IOException | JsonParseException e) {
				log.error("Groups could not be loaded from " + groupsFile, e);
			}
		}
		return new ArrayList<>();
	}

	@Override
	public void storeGroups(List<Group> groups) {
		try {
			// Overwrites the whole file; if the write fails partway, the file may be left
			// incomplete.
			Files.write(groupsFile.toPath(), gson.toJson(groups).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log.error("Groups could not be stored in " + groupsFile, e);
		}
	}
}
