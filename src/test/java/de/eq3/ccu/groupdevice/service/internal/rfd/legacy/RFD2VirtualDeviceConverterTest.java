/*
 * Checks that RFD2VirtualDeviceConverter's main turns two RF device type files into one heating
 * group definition. The test builds the device XML and filter files in a temporary folder and runs
 * main in a child JVM with that folder as its working directory. It then loads the generated
 * groupdefinitions_wandthermostat.xml through DefaultBidCosGroupDefinitionProvider and compares
 * the virtual device, its channels and each parameter mapping with the expected values. Because
 * main resolves its input and output paths against the working directory, all files must sit at
 * exactly the relative paths written here.
 */
package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.groupdevice.service.internal.bidcos.DefaultBidCosGroupDefinitionProvider;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.Aggregation;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RFD2VirtualDeviceConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Placeholders in order: parameter id, operations, logical type, then extra attributes placed
	 * inside the logical element; a non-empty attribute string must begin with a space.
	 */
	private static final String P = "<parameter id=\"%s\" operations=\"%s\"><logical type=\"%s\"%s/></parameter>";

	private static String param(String id, String operations, String type, String attributes) {
		return String.format(P, id, operations, type, attributes);
	}

	/**
	 * Creates any parent folders first, so deep relative paths such as the resources tree can be
	 * written in one call; the content is always stored as UTF-8.
	 */
	private void write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs main as a user does, in a directory that holds the RF files at the relative paths main names. */
	@Test
	public void mainConvertsRfDeviceFilesToGroupDefinitions() throws Exception {
		String temperature = param("SET_TEMPERATURE", "read,write,event", "float", " min=\"4.5\" max=\"30.5\" unit=\"C\"");
		String comfort = param("COMFORT_TEMPERATURE", "read,write", "float", " min=\"5.0\" max=\"30.0\" default=\"21.0\"");
		String buttonLock = param("BUTTON_LOCK", "read,write", "boolean", " default=\"false\"");
		// The wall thermostat file has BUTTON_LOCK and BURST_RX as device MASTER parameters, a
		// maintenance channel 0, and channel 2 with COMFORT_TEMPERATURE, SET_TEMPERATURE and the
		// CONTROL_MODE option list.
		write("D:/SVN/HomeMatic/devicetypes/rf_tc_it_wm-w-eu.xml", "<device><paramset type=\"MASTER\">" + buttonLock
				+ param("BURST_RX", "read,write", "boolean", "") + "</paramset><channels>"
				+ "<channel index=\"0\" type=\"MAINTENANCE\"><paramset type=\"VALUES\">" + param("UNREACH", "read,event", "boolean", "") + "</paramset></channel>"
				+ "<channel index=\"2\" type=\"THERMALCONTROL_TRANSMIT\"><paramset type=\"MASTER\">" + comfort + "</paramset><paramset type=\"VALUES\">"
				+ temperature + "<parameter id=\"CONTROL_MODE\" operations=\"read,event\"><logical type=\"option\"><option id=\"AUTO\" default=\"true\"/>"
				+ "<option id=\"MANU\"/></logical></parameter></paramset></channel></channels></device>");
		// The radiator thermostat shares BUTTON_LOCK, COMFORT_TEMPERATURE and SET_TEMPERATURE, but
		// on channel 4, so the mappings below show each member type with its own channel index.
		write("D:/SVN/HomeMatic/devicetypes/rf_cc_rt_dn.xml", "<device><paramset type=\"MASTER\">" + buttonLock + "</paramset><channels>"
				+ "<channel index=\"4\" type=\"CLIMATECONTROL_RT_TRANSCEIVER\"><paramset type=\"MASTER\">" + comfort + "</paramset><paramset type=\"VALUES\">"
				+ temperature + "</paramset></channel></channels></device>");
		String resources = "D:/SVN/HomeMatic/central/trunk/JavaSource/de.eq3.ccu.server/src/main/resources";
		// The device-wide filter lists BURST_RX and the channel 1 filter lists CONTROL_MODE; the
		// assertions on the config parameter count and on CONTROL_MODE depend on these two files.
		write(resources + "/GroupDeviceHeatingControlParameterFilter.txt", "BURST_RX\n");
		write(resources + "/GroupDeviceHeatingControlChannel1Filter.txt", "CONTROL_MODE\n");

		// Runs main in a separate JVM with the current classpath so that it sees the temporary
		// folder as its working directory; stdout and stderr are merged into out.txt so the child
		// cannot block on a full pipe.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				RFD2VirtualDeviceConverter.class.getName()).directory(folder.getRoot()).redirectErrorStream(true)
				.redirectOutput(new File(folder.getRoot(), "out.txt")).start();
		assertEquals(0, process.waitFor());

		List<BidCosGroupDefinition> definitions = new DefaultBidCosGroupDefinitionProvider(
				new File(folder.getRoot(), resources + "/groupdefinitions_wandthermostat.xml").getPath()).getAllBidCosGroupDefinitions();
		assertEquals(1, definitions.size());
		BidCosGroupDefinition definition = definitions.get(0);
		assertEquals("HomeMatic.heating2", definition.getGroupType().getId());
		GroupMemberType wallThermostat = new GroupMemberType("HM-TC-IT-WM-W-EU");
		assertEquals(1, definition.getAllowedGroupMemberTypeDefinition(wallThermostat).getMaxCount());
		assertEquals("[WEATHER_TH]", definition.getLinkRolesToIgnore(wallThermostat, true).toString());

		// device: BUTTON_LOCK of both thermostats, BURST_RX filtered
		assertEquals("HM-CC-VG-1", definition.getVirtualDeviceDefinition().getVirtualDeviceType());
		// Only BUTTON_LOCK is expected here, since BURST_RX is removed by the filter file.
		assertEquals(1, definition.getVirtualDeviceDefinition().getConfigParameters().size());
		// Device-level parameters map to channel -1 on both member types, each with priority
		// Integer.MAX_VALUE.
		assertMappings("[HM-TC-IT-WM-W-EU:-1:MAX, HM-CC-RT-DN:-1:MAX]", definition.getVirtualChannelParameter(0, "BUTTON_LOCK").getParameterMappings());

		// climate channel 1 from channel 2 of the wall thermostat, led by it, with channel 4 of the radiator thermostat
		BidCosVirtualChannelDefinition climate = definition.getVirtualChannelDefinition(1);
		assertEquals("CLIMATECONTROL_RT_TRANSCEIVER", climate.getType());
		assertEquals("FLOAT", climate.getVirtualChannelStatusParameter("SET_TEMPERATURE").getType());
		assertEquals(Aggregation.LAST, climate.getVirtualChannelStatusParameter("SET_TEMPERATURE").getAggregation());
		// The wall thermostat mapping has priority 1 and the radiator thermostat mapping MAX, so
		// the wall thermostat leads; together with LAST aggregation this is the expected result
		// for SET_TEMPERATURE.
		assertMappings("[HM-TC-IT-WM-W-EU:2:1, HM-CC-RT-DN:4:MAX]", climate.getVirtualChannelStatusParameter("SET_TEMPERATURE").getParameterMappings());
		assertMappings("[HM-TC-IT-WM-W-EU:2:1, HM-CC-RT-DN:4:MAX]", climate.getVirtualChannelConfigParameter("COMFORT_TEMPERATURE").getParameterMappings());
		assertEquals(3, climate.getVirtualChannelConfigParameter("COMFORT_TEMPERATURE").getOperations());
		// CONTROL_MODE exists on channel 2 of the wall thermostat, so a null here shows the
		// channel 1 filter file was applied.
		assertNull(climate.getVirtualChannelStatusParameter("CONTROL_MODE"));

		BidCosVirtualChannelDefinition window = definition.getVirtualChannelDefinition(2);
		assertEquals(Aggregation.OR, window.getVirtualChannelStatusParameter("STATE").getAggregation());
		assertEquals(4, window.getVirtualChannelStatusParameter("STATE").getParameterMappings().size());
	}

	/**
	 * Renders the mappings as type:channel:priority in list order, with Integer.MAX_VALUE shown as
	 * MAX, so the expected string also fixes the order. Example: a mapping for channel 2 with
	 * priority 1 becomes "HM-TC-IT-WM-W-EU:2:1".
	 */
	private static void assertMappings(String expected, List<BidCosParameterMapping> mappings) {
		StringBuilder actual = new StringBuilder();
		for (BidCosParameterMapping mapping : mappings) {
			actual.append(actual.length() == 0 ? "" : ", ").append(mapping.getBidCosDeviceType()).append(':').append(mapping.getChannelIndex())
					.append(':').append(mapping.getPriority() == Integer.MAX_VALUE ? "MAX" : String.valueOf(mapping.getPriority()));
		}
		assertEquals(expected, "[" + actual + "]");
	}
}
