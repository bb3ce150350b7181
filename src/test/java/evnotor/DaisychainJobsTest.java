/*
 * Runs each node job of ChatsWorthPduNodeMgmt against an SNMP agent loaded with the two-PDU chain
 * data, over SNMPv3 with the V3 settings. The class rule starts the agent once for all tests. Each
 * test builds its own node through PduTestSupport, usually connected, and waits for the job's
 * answer on a handler. The assertions pin how a chain is read: connect settles on one PDU,
 * measurements come from that PDU's rows, and proxied devices list every PDU of the chain.
 */
package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import evnotor.daisyChain.DaisychainConfig;

import com.intel.dcm.intf.plugin.helpers.InstantaneousHumidityData;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import org.snmp4j.smi.VariableBinding;

// The jobs on a chain of two PDUs (stubs/pdu/daisychain.txt): the secondary 00:0e:d3:00:30:01 and the
// primary 00:0e:d3:00:30:02, each a P6-110q-102A (18 outlets, 2 branches); by SNMPv3
public class DaisychainJobsTest {
	static final String PRIMARY = "00:0e:d3:00:30:02";
	static final String SECONDARY = "00:0e:d3:00:30:01";
	static final String[] V3 = { "SNMP_PROTOCOL=V3", "SNMP_USER=evnotor", "SNMP_AUTHENTICATION_PROTOCOL=SHA",
			"SNMP_AUTHENTICATION_PASSWORD=evnotorauth", "SNMP_ENCRYPTION_PROTOCOL=AES",
			"SNMP_ENCRYPTION_PASSWORD=evnotorpriv" };

	@ClassRule
	public static ExternalResource pdu = pdu("daisychain");

	/**
	 * Appends one extra key=value to a copy of V3, leaving the shared array unchanged;
	 * Gen1JobsTest also uses it for its SNMPv3 case.
	 */
	static String[] v3(String keyValue) {
		String[] keyValues = Arrays.copyOf(V3, V3.length + 1);
		keyValues[V3.length] = keyValue;
		return keyValues;
	}

	@Test
	public void connectFindsThePrimaryOfTheChainOrTheNamedPdu() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		assertEquals(PRIMARY, node.pduId);
		assertEquals("P6-110q-102A", node.modelName);
		assertEquals(18, node.outletNumber);
		assertEquals(2, node.branchNumber);

		// Naming a PDU by its distinguished name makes connect settle on the secondary instead of
		// the primary.
		ChatsWorthPduNodeMgmt secondary = connected(v3("DISTINGUISHED_NAME=Chatsworth Chain PDU - " + SECONDARY));
		assertEquals(SECONDARY, secondary.pduId);
		assertEquals(18, secondary.outletNumber);
	}

	@Test
	public void sysInfoReadsDistinguishedNameNameAndFirmware() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		NodeSysInfo info = (NodeSysInfo) answer(node::getNodeSysInfo);
		assertEquals("Chatsworth Chain PDU - " + PRIMARY, info.distinguishedName);
		assertEquals("Chain primary", info.nodeDesc);
		assertEquals("3.2.0", info.nodeFirmwareVer);
		assertEquals("ChatsWorth P6-110q-102A PDU", info.deviceModel);
	}

	@Test
	public void capabilitiesShowTheSensorsThatAnswer() throws Throwable {
		// REPORT_INLET_TEMP=true is what lets THERMAL join the set, which makes it hold every
		// capability type.
		ChatsWorthPduNodeMgmt node = connected(v3("REPORT_INLET_TEMP=true"));
		assertEquals(EnumSet.allOf(NodeCapabilityType.class),
				((NodeCapabilities) answer(node::getNodeCapabilities)).getCapabilities());
	}

	@Test
	public void instantaneousPowerSumsTheBranches() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		// The node's power is the sum of the primary's two branch readings, 1000 and 700.
		assertEquals(1000 + 700, ((InstantaneousPowerData) answer(node::getNodeInstantaneousPowerData)).data);
	}

	@Test
	public void thermalMeasurementConvertsFahrenheitToCelsius() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		// 78.80 F and 82.40 F
		ThermalMeasurementData thermal = (ThermalMeasurementData) answer(node::getNodeThermalMeasurement);
		// 78.80 F converts to 26.0 C and 82.40 F to 28.0 C, giving min 26, max 28 and an average
		// of 27.0.
		assertEquals(27, thermal.avgValue);
		assertEquals(28, thermal.maxValue);
		assertEquals(26, thermal.minValue);
	}

	@Test
	public void humidityAveragesBothSensors() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		assertEquals(45, ((InstantaneousHumidityData) answer(node::getPDUHumidity)).averageHumidity);
	}

	@Test
	public void realTimeDataReadsSensorsAndEachOutlet() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		PduRealTimeInfo data = (PduRealTimeInfo) answer(node::getRealTimePduData);
		// Power repeats the 1000 + 700 sum, while sensor values are scaled by 100, so 2800 is
		// 28.00 and 4800 is 48.00.
		assertEquals(1700, data.power);
		assertEquals("Outlet temperature", data.temperatureData[1].name);
		assertEquals(2800, data.temperatureData[1].value);
		assertEquals("Inlet humidity", data.humidityData[0].name);
		assertEquals(4800, data.humidityData[1].value);

		// The outlet array is 0-based, so index 3 is outlet 4; its power 3005 over divisor 10 is
		// 300.5, which getOutletPower rounds to 301.
		PduOutletInfo outlet4 = data.getOutletData()[3];
		assertEquals(3005, outlet4.power);
		assertEquals(10, outlet4.powerUnitDivisor);
		assertEquals(2100, outlet4.voltage);
		assertEquals(159, outlet4.load);
		assertEquals("Off", data.getOutletData()[4].state);
		assertEquals("On", data.getOutletData()[5].state);
	}

	@Test
	public void outletNumberAndStates() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		assertEquals(18, answer(node::getOutletNumber));
		// The answer is a 0-based array, so states[17] is outlet 18.
		String[] states = (String[]) answer(handler -> node.getOutletState(1, handler));
		assertEquals("Off", states[4]);
		assertEquals("Off", states[16]);
		assertEquals("On", states[17]);
	}

	@Test
	public void outletPowerIsTheOutletsReadingRounded() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		// 300.5 W
		assertEquals(301, node.getOutletPower(4));
	}

	@Test
	public void proxiedDevicesAreEachPduOfTheChain() throws Throwable {
		// This node is not connected; getProxiedDevices answers without a prior connect.
		ChatsWorthPduNodeMgmt node = node(V3);
		NodeInfo[] devices = (NodeInfo[]) answer(node::getProxiedDevices);
		// Devices come in chain order with the secondary first; the secondary carries a
		// distinguished name, while the primary's is null.
		assertEquals(2, devices.length);
		assertEquals("Chain secondary", devices[0].sysInfo.nodeDesc);
		assertEquals("Chatsworth Chain PDU - " + SECONDARY, devices[0].sysInfo.distinguishedName);
		assertEquals("Chain primary", devices[1].sysInfo.nodeDesc);
		assertNull(devices[1].sysInfo.distinguishedName);
		assertTrue(devices[0].caps.getCapabilities().contains(NodeCapabilityType.HUMIDITY_MONITORING));

		// After connecting, recognize accepts the name of the PDU this node settled on, the
		// primary, and rejects the secondary's.
		answer(node::connect);
		assertTrue(node.recognize("Chatsworth Chain PDU - " + PRIMARY));
		assertFalse(node.recognize("Chatsworth Chain PDU - " + SECONDARY));
	}

	@Test
	public void snmpWalkAnswersTheBindingsUnderTheOid() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		// The walk over the pduChainRoleTable column answers one binding per PDU. The second
		// binding's OID is that column plus the primary's encoded id, and its value is 1.
		List<?> bindings = (List<?>) answer(handler -> node.snmpWalk(handler, "1.3.6.1.4.1.30932.1.10.1.2.10.1.13"));
		assertEquals(2, bindings.size());
		assertArrayEquals(DaisychainConfig.pduIDtoOID(DaisychainConfig.pduChainRoleTable, PRIMARY),
				((VariableBinding) bindings.get(1)).getOid().toIntArray());
		assertEquals(1, ((VariableBinding) bindings.get(1)).getVariable().toInt());
	}
}
