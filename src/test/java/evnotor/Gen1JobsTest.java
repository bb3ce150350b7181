/*
 * Runs the node jobs against an agent holding Gen1 data over SNMPv1, where the node takes its OIDs
 * from ChatsWorthConfig. Most tests use the shipped evnoTorConfig.xml. hostConfig instead writes a
 * one-entry config into a temporary host's plugin folder and points DcmConfigFile at it, so those
 * tests read other branch and sensor definitions against the same agent data. The property is
 * cleared after each test.
 */
package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

// The jobs on a Gen1 PDU (stubs/pdu/gen1.txt), whose OIDs the shipped evnoTorConfig.xml names; by SNMPv1
public class Gen1JobsTest {
	static final String V1 = "SNMP_PROTOCOL=V1";

	@ClassRule
	public static ExternalResource pdu = pdu("gen1");

	@Rule
	public TemporaryFolder host = new TemporaryFolder();

	@After
	public void forgetTheHostsConfig() {
		System.clearProperty(ChatsWorthConfig.DcmConfigFile);
	}

	// a host's evnoTorConfig.xml with one entry: the stand-in's model and these settings
	void hostConfig(String settings) throws IOException {
		// DEVICE_MODEL pairs the model OID with a regexp the agent's model string must match.
		// settings is inserted verbatim after it, so callers must pass well-formed POWER and
		// TEMPERATURE elements.
		Files.write(new File(host.newFolder("bin", "plugins"), "evnoTorConfig.xml").toPath(), ("<evnoTorConfig><entry>"
				+ "<DEVICE_MODEL>" + oid("1.1.0") + "<regexp>CPI-G1-.*</regexp></DEVICE_MODEL>" + settings
				+ "</entry></evnoTorConfig>").getBytes());
		// The conf file is never created; readConfig only uses its path to find the bin/plugins
		// folder beside conf.
		System.setProperty(ChatsWorthConfig.DcmConfigFile, new File(host.getRoot(), "conf/user.config.xml").getPath());
	}

	/**
	 * Prefixes a short Gen1 OID with the base shared by these configs; for example, 3.1.0 gives
	 * the CELSIUS OID found in the shipped file.
	 */
	static String oid(String gen1Oid) {
		return "<OID>1.3.6.1.4.1.30932.2." + gen1Oid + "</OID>";
	}

	@Test
	public void connectFindsTheGen1Config() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V1);
		assertNotNull(node.gen1Config);
		assertEquals("CPI-G1-.*", node.gen1Config.getDeviceModelRegEx());
		// Connecting through a Gen1 config leaves pduId unset.
		assertNull(node.pduId);
	}

	@Test
	public void sysInfoReadsPlatformIdAndAssetTag() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V1);
		NodeSysInfo info = (NodeSysInfo) answer(node::getNodeSysInfo);
		assertEquals("ChatsWorth CPI-G1-0824 PDU", info.deviceModel);
		assertEquals("G1-SN-4711", info.nodePlatformId);
		assertEquals("ASSET-0042", info.assetTag);
	}

	@Test
	public void capabilitiesCheckEveryTemperatureSensorWhenInletTemperatureIsReported() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V1);
		// Without REPORT_INLET_TEMP only power is listed; with it, THERMAL is added once the
		// temperature sensors are checked.
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER),
				((NodeCapabilities) answer(node::getNodeCapabilities)).getCapabilities());

		ChatsWorthPduNodeMgmt inlet = connected(V1, "REPORT_INLET_TEMP=true");
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.THERMAL),
				((NodeCapabilities) answer(inlet::getNodeCapabilities)).getCapabilities());
	}

	@Test
	public void instantaneousPowerSumsTheBranchFormulas() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V1);
		// 208 V * 4.5 A + 208 V * 2.5 A
		assertEquals(1456, ((InstantaneousPowerData) answer(node::getNodeInstantaneousPowerData)).data);
	}

	@Test
	public void thermalMeasurementAveragesEverySensorInTheUnitThatSysInfoRead() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V1);
		// getNodeSysInfo is the job that reads the CELSIUS value into isCelsius, so it runs first
		// for the thermal readings to be taken as Celsius.
		answer(node::getNodeSysInfo);
		assertTrue(node.isCelsius);

		ThermalMeasurementData thermal = (ThermalMeasurementData) answer(node::getNodeThermalMeasurement);
		// (24.0 + 26.2) / 2
		assertEquals(25, thermal.avgValue);
		assertEquals(25, thermal.currentValue);
	}

	@Test
	public void snmpWalkAnswersTheBindingsUnderTheOid() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V1);
		List<?> bindings = (List<?>) answer(handler -> node.snmpWalk(handler, "1.3.6.1.4.1.30932.2.3.2"));
		// The raw readings are 240 and 262; the shipped config's 0.1 factor makes them 24.0 and
		// 26.2.
		assertEquals("[1.3.6.1.4.1.30932.2.3.2.1.0 = 240, 1.3.6.1.4.1.30932.2.3.2.2.0 = 262]", bindings.toString());
	}

	@Test
	public void proxiedDevicesAreTheGen1Pdu() throws Throwable {
		// Listed from an unconnected node, and THERMAL appears because inlet temperature is
		// reported.
		ChatsWorthPduNodeMgmt node = node(V1, "REPORT_INLET_TEMP=true");
		NodeInfo[] devices = (NodeInfo[]) answer(node::getProxiedDevices);
		assertEquals(1, devices.length);
		assertEquals("Chatsworth CPI-G1-0824 PDU", devices[0].sysInfo.deviceModel);
		assertEquals("G1-SN-4711", devices[0].sysInfo.nodePlatformId);
		assertEquals("ASSET-0042", devices[0].sysInfo.assetTag);
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.THERMAL),
				devices[0].caps.getCapabilities());
	}

	@Test
	public void branchesAndSensorsWithoutAFormulaMultiplyOnlyTheirOwnFactors() throws Throwable {
		// Factor names differ between the two branches and between the two sensors, and no formula
		// is given. The products of each element's own factors still give the 1456 and 25 that the
		// shipped config yields.
		hostConfig("<POWER><BRANCH><VOLTAGE>" + oid("2.1.1.0") + "</VOLTAGE><CURRENT>" + oid("2.1.2.0") + "</CURRENT></BRANCH>"
				+ "<BRANCH><VOLTS>" + oid("2.2.1.0") + "</VOLTS><AMPS>" + oid("2.2.2.0") + "</AMPS></BRANCH></POWER>"
				+ "<TEMPERATURE><CELSIUS>" + oid("3.1.0") + "</CELSIUS>"
				+ "<SENSOR><TEMP>" + oid("3.2.1.0") + "</TEMP><SCALE><const_value>0.1</const_value></SCALE></SENSOR>"
				+ "<SENSOR><PROBE>" + oid("3.2.2.0") + "</PROBE><TENTHS><const_value>0.1</const_value></TENTHS></SENSOR>"
				+ "</TEMPERATURE>");
		ChatsWorthPduNodeMgmt node = connected(V1);
		assertEquals(1456, ((InstantaneousPowerData) answer(node::getNodeInstantaneousPowerData)).data);
		// As above, the sys-info job must run before the thermal one.
		answer(node::getNodeSysInfo);
		assertEquals(25, ((ThermalMeasurementData) answer(node::getNodeThermalMeasurement)).avgValue);
	}

	@Test
	public void aValueOfAnUnexpectedTypeFailsTheJobOnce() throws Throwable {
		// the first branch's current and the first sensor are not on the PDU, which SNMPv3 answers with noSuchObject
		hostConfig("<POWER><BRANCH><VOLTAGE>" + oid("2.1.1.0") + "</VOLTAGE><CURRENT>" + oid("2.1.9.0") + "</CURRENT></BRANCH>"
				+ "<BRANCH><VOLTAGE>" + oid("2.2.1.0") + "</VOLTAGE><CURRENT>" + oid("2.2.2.0") + "</CURRENT></BRANCH></POWER>"
				+ "<TEMPERATURE><SENSOR><TEMP>" + oid("3.2.9.0") + "</TEMP></SENSOR>"
				+ "<SENSOR><TEMP>" + oid("3.2.2.0") + "</TEMP></SENSOR></TEMPERATURE>");
		// REPORT_INLET_TEMP=true makes the capability job read the sensors too, including the
		// missing one.
		ChatsWorthPduNodeMgmt node = connected(DaisychainJobsTest.v3("REPORT_INLET_TEMP=true"));

		// answers collects every handler call within a second, so a size of 1 shows the failing
		// job reports its error once and not again.
		List<Object> power = answers(node::getNodeInstantaneousPowerData);
		assertEquals(1, power.size());
		assertTrue(power.get(0) instanceof PluginOperationFailedException);
		List<Object> thermal = answers(node::getNodeThermalMeasurement);
		assertEquals(1, thermal.size());
		assertTrue(thermal.get(0) instanceof PluginOperationFailedException);
		List<Object> capabilities = answers(node::getNodeCapabilities);
		assertEquals(1, capabilities.size());
		// The capability job still answers normally but leaves out THERMAL, since one sensor gave
		// no usable value.
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER), ((NodeCapabilities) capabilities.get(0)).getCapabilities());
	}

	@Test
	public void anEntryWithOnlyModelAndPowerIsListedWithoutThermal() throws Throwable {
		// The only branch has a single VOLTAGE factor, and there is no TEMPERATURE element.
		hostConfig("<POWER><BRANCH><VOLTAGE>" + oid("2.1.1.0") + "</VOLTAGE></BRANCH></POWER>");
		ChatsWorthPduNodeMgmt node = connected(V1, "REPORT_INLET_TEMP=true");
		// Even with REPORT_INLET_TEMP, an entry without temperature sensors gives no THERMAL, and
		// the proxied device lists the same set.
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER),
				((NodeCapabilities) answer(node::getNodeCapabilities)).getCapabilities());

		NodeInfo[] devices = (NodeInfo[]) answer(node::getProxiedDevices);
		assertEquals(1, devices.length);
		assertEquals("Chatsworth CPI-G1-0824 PDU", devices[0].sysInfo.deviceModel);
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER), devices[0].caps.getCapabilities());
	}
}
