/*
 * Reads the group definitions once, in the constructor, from an XML file through
 * BidCosGroupDefinitionListParser and keeps them for the life of the object. Both interface views
 * read that one list. getAllGroupDefinitions hands out a copy typed as GroupDefinition,
 * getAllBidCosGroupDefinitions hands out the list itself, and getAllPossibleGroupTypes collects
 * the group types from it in file order. If the file is missing or can't be parsed, the error is
 * logged and the provider serves an empty list instead of failing. The two static helpers build
 * member type lists for heating groups without using the file.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.groupdevice.service.IBidCosGroupDefinitionProvider;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroupDefinitionProvider;
import de.eq3.lib.util.Eq3Logger;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

/**
 * Loads the group definitions from a group definitions XML file (see {@link BidCosGroupDefinitionListParser}).
 */
public class DefaultBidCosGroupDefinitionProvider implements IGroupDefinitionProvider, IBidCosGroupDefinitionProvider {

	private static final Eq3Logger log = new Eq3Logger(DefaultBidCosGroupDefinitionProvider.class);

	/**
	 * Starts empty, so a failed or null parse still leaves every getter with a usable list.
	 */
	private List<BidCosGroupDefinition> bidCosGroupDefinitions = new ArrayList<>();

	public DefaultBidCosGroupDefinitionProvider(String groupDefinitionsFilePath) {
		try {
			List<BidCosGroupDefinition> definitions = new BidCosGroupDefinitionListParser(groupDefinitionsFilePath).deserialize();
			// A null result from the parser keeps the empty default list.
			if (definitions != null) {
				bidCosGroupDefinitions = definitions;
			}
		} catch (JAXBException | FileNotFoundException e) {
			// Logged and not rethrown, so construction still succeeds and callers then see no
			// definitions.
			log.error("Group definitions could not be loaded from " + groupDefinitionsFilePath, e);
		}
	}

	/** Member types of a heating group led by radiator thermostats. */
	public static List<GroupMemberType> getHeatingGroupMemberTypes() {
		List<GroupMemberType> memberTypes = new ArrayList<>();
		for (String type : new String[] { "HM-CC-RT-DN", "HM-Sec-SC", "HM-Sec-SC-2", "HM-Sec-SCo", "HM-Sec-RHS" }) {
			memberTypes.add(new GroupMemberType(type));
		}
		return memberTypes;
	}

	/** Member types of a heating group that may also hold a wall thermostat. */
	public static List<GroupMemberType> getHeatingGroupMemberTypesWithTCITWM() {
		// The base list is a new ArrayList on each call, so adding the wall thermostat here leaves
		// later results of getHeatingGroupMemberTypes unchanged; this list ends up with six
		// entries.
		List<GroupMemberType> memberTypes = getHeatingGroupMemberTypes();
		memberTypes.add(new GroupMemberType("HM-TC-IT-WM-W-EU"));
		return memberTypes;
	}

	@Override
	public List<GroupDefinition> getAllGroupDefinitions() {
		// The copy widens the element type to GroupDefinition and keeps callers from changing the
		// stored list through this view.
		return new ArrayList<GroupDefinition>(bidCosGroupDefinitions);
	}

	@Override
	public List<GroupType> getAllPossibleGroupTypes() {
		List<GroupType> groupTypes = new ArrayList<>();
		// One entry per definition, so a type shared by two definitions appears twice.
		for (BidCosGroupDefinition definition : bidCosGroupDefinitions) {
			groupTypes.add(definition.getGroupType());
		}
		return groupTypes;
	}

	@Override
	public List<BidCosGroupDefinition> getAllBidCosGroupDefinitions() {
		// This is the stored list itself, not a copy, so a caller's changes show in the other
		// getters too.
		return bidCosGroupDefinitions;
	}
}
