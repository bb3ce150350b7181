package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.InstantaneousHumidityData;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import org.snmp4j.CommandResponderEvent;

import pdu.PduAgent;

// The jobs on a Gen2 PDU (stubs/pdu/gen2.txt: P6-110p-103E, 18 outlets on 3 branches)
public class Gen2JobsTest {
	@ClassRule
	public static ExternalResource pdu = pdu("gen2");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void connectReadsTheModelAndAWrongCommunityIsNotAnswered() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		assertEquals("P6-110p-103E", node.modelName);
		assertEquals(18, node.outletNumber);
		assertEquals(3, node.branchNumber);
		assertTrue(node.outletMonitoringSupported);
		assertNull(node.gen1Config);
		assertNull(node.pduId);

		// A community the agent does not accept gets no reply, so with REQUESTED_TIMEOUT=1 connect
		// ends in PluginCommunicationException.
		ChatsWorthPduNodeMgmt stranger = node("SNMP_COMMUNITY_STRING=private", "REQUESTED_TIMEOUT=1");
		assertThrows(PluginCommunicationException.class, () -> answer(stranger::connect));
	}

	@Test
	public void connectFailsWhenThePduStopsAnswering() throws Throwable {
		// a second stand-in PDU, on 127.0.0.2, that answers the first request only
		PduAgent other = new PduAgent("stubs/pdu/gen2.txt", "ADDRESS=127.0.0.2") {
			// After the first request is passed to the normal handler, every later request goes
			// unanswered.
			boolean answered;

			@Override
			public void processPdu(CommandResponderEvent event) {
				if (!answered)
					super.processPdu(event);
				answered = true;
			}
		};
		other.start();
		try {
			ChatsWorthPduNodeMgmt node = node("SNMP_ADDRESS=127.0.0.2", "REQUESTED_TIMEOUT=1");
			// connect sends more than one request, so the dropped replies end it in
			// PluginOperationFailedException, unlike the communication exception when nothing is
			// answered.
			assertThrows(PluginOperationFailedException.class, () -> answer(node::connect));
		} finally {
			other.stop();
		}
	}

	@Test
	public void disconnectRefusesLaterMeasurements() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		// disconnect answers true, and afterwards a measurement job reports
		// PluginOperationFailedException.
		assertEquals(true, answer(node::disconnect));
		assertThrows(PluginOperationFailedException.class, () -> answer(node::getNodeInstantaneousPowerData));
	}

	@Test
	public void sysInfoReadsModelFirmwareAndMac() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		NodeSysInfo info = (NodeSysInfo) answer(node::getNodeSysInfo);
		assertEquals("P6-110p-103E", info.nodeDesc);
		assertEquals("ChatsWorth P6-110p-103E PDU", info.deviceModel);
		assertEquals("2.4.1", info.nodeFirmwareVer);
		assertEquals("00:0e:d3:00:20:01", info.nodeMacAddress);
		assertEquals(18, info.outletNumber);
	}

	@Test
	public void capabilitiesShowThermalOnlyWhenInletTemperatureIsReported() throws Throwable {
		// This set is mutable so that THERMAL can be added for the second node's comparison.
		EnumSet<NodeCapabilityType> always = EnumSet.of(NodeCapabilityType.INSTANT_POWER,
				NodeCapabilityType.REAL_TIME_MONITORING, NodeCapabilityType.OUTLET_STATE_MONITORING,
				NodeCapabilityType.REAL_TIME_OUTLET_MONITORING, NodeCapabilityType.HUMIDITY_MONITORING);
		ChatsWorthPduNodeMgmt node = connected();
		assertEquals(always, ((NodeCapabilities) answer(node::getNodeCapabilities)).getCapabilities());

		ChatsWorthPduNodeMgmt inlet = connected("REPORT_INLET_TEMP=true");
		always.add(NodeCapabilityType.THERMAL);
		assertEquals(always, ((NodeCapabilities) answer(inlet::getNodeCapabilities)).getCapabilities());
	}

	@Test
	public void instantaneousPowerSumsTheBranches() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		// One reading per branch for the three branches.
		assertEquals(1200 + 900 + 650, ((InstantaneousPowerData) answer(node::getNodeInstantaneousPowerData)).data);
	}

	@Test
	public void thermalMeasurementConvertsFahrenheitToCelsius() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		// 77.00 F and 80.60 F
		ThermalMeasurementData thermal = (ThermalMeasurementData) answer(node::getNodeThermalMeasurement);
		// 77.00 F is 25.0 C and 80.60 F is 27.0 C, so the average and current value are 26.
		assertEquals(26, thermal.avgValue);
		assertEquals(26, thermal.currentValue);
		assertEquals(27, thermal.maxValue);
		assertEquals(25, thermal.minValue);
	}

	@Test
	public void thermalMeasurementFailsOnceOnAProbeThatAnswersNoNumber() throws Throwable {
		// a second stand-in PDU, on 127.0.0.2, whose first probe answers "N/A"
		File data = folder.newFile("gen2.txt");
		// The first probe's line, integer 7700 (77.00 F scaled by 100), becomes the string N/A
		// before the second agent loads the file.
		Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/pdu/gen2.txt")))
				.replace("3.8.1 integer 7700", "3.8.1 string N/A").getBytes());
		PduAgent other = new PduAgent(data.getPath(), "ADDRESS=127.0.0.2");
		other.start();
		try {
			// SNMP_ADDRESS points the node at the second agent, while the default agent keeps its
			// original data.
			ChatsWorthPduNodeMgmt node = connected("SNMP_ADDRESS=127.0.0.2");
			List<Object> thermal = answers(node::getNodeThermalMeasurement);
			// One answer within the second: the job reports the unparsable probe once, as
			// PluginOperationFailedException.
			assertEquals(1, thermal.size());
			assertTrue(thermal.get(0) instanceof PluginOperationFailedException);
		} finally {
			other.stop();
		}
	}

	@Test
	public void humidityAveragesBothProbes() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		// Probe readings of 45.00 and 55.00 average to 50.
		assertEquals(50, ((InstantaneousHumidityData) answer(node::getPDUHumidity)).averageHumidity);
	}

	@Test
	public void realTimeDataReadsBothProbesAndEachOutletFromItsOwnBranch() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		PduRealTimeInfo data = (PduRealTimeInfo) answer(node::getRealTimePduData);

		assertEquals(2750, data.power);
		assertEquals("Rack front", data.temperatureData[0].name);
		assertEquals(2500, data.temperatureData[0].value);
		assertEquals(2700, data.temperatureData[1].value);
		assertEquals("Rack rear", data.humidityData[1].name);
		assertEquals(4500, data.humidityData[0].value);
		assertEquals(5500, data.humidityData[1].value);
		// Humidity values carry a divisor of 100, so 5500 means 55.00.
		assertEquals(100, data.humidityData[1].valueUnitDivisor);

		// Outlets sit in sections of three that cycle over the three branches: 1-3 and 10-12 on
		// branch 1, 4-6 and 13-15 on branch 2, 7-9 and 16-18 on branch 3.
		PduOutletInfo[] outlets = data.getOutletData();
		assertEquals(18, outlets.length);
		assertEquals("On", outlets[0].state);
		assertEquals("Off", outlets[17].state);
		// outlet 1: 1.50 A on branch 1 (208.0 V, power factor 95)
		assertEquals(150 * 95 * 2080 / 1000, outlets[0].power);
		assertEquals(2080, outlets[0].voltage);
		// outlet 4, the first of the second section: 2.00 A on branch 2 (210.0 V, power factor 90)
		assertEquals(200 * 90 * 2100 / 1000, outlets[3].power);
		assertEquals(2100, outlets[3].voltage);
		// outlet 10, on branch 1 again; outlet 16 on branch 3, whose negative power factor counts as positive
		assertEquals(2080, outlets[9].voltage);
		// 50 * 85 * 2300 / 1000 = 9775, computed with the factor's absolute value.
		assertEquals(50 * 85 * 2300 / 1000, outlets[15].power);
	}

	@Test
	public void outletNumberAndStates() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		assertEquals(18, answer(node::getOutletNumber));
		// Eighteen entries, 0-based, so states[15] is outlet 16.
		String[] states = (String[]) answer(handler -> node.getOutletState(1, handler));
		assertEquals(18, states.length);
		assertEquals("On", states[15]);
		assertEquals("Off", states[16]);
	}

	@Test
	public void outletPowerIsReckonedWithTheOutletsBranch() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		// 210.0 V * 2.00 A * 0.90
		assertEquals(378, node.getOutletPower(4));
	}

	@Test
	public void proxiedDevicesAreTheOnePdu() throws Throwable {
		// Unconnected node; the platform id equals the MAC that sys info reports, and there is no
		// distinguished name.
		ChatsWorthPduNodeMgmt node = node();
		NodeInfo[] devices = (NodeInfo[]) answer(node::getProxiedDevices);
		assertEquals(1, devices.length);
		assertEquals("Chatsworth P6-110p-103E PDU", devices[0].sysInfo.deviceModel);
		assertEquals("00:0e:d3:00:20:01", devices[0].sysInfo.nodePlatformId);
		assertNull(devices[0].sysInfo.distinguishedName);
		assertTrue(devices[0].caps.getCapabilities().contains(NodeCapabilityType.REAL_TIME_OUTLET_MONITORING));
	}

	@Test
	public void eventsAreRefusedAndSamplingPeriodsAnswered() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		// Registering for THERMAL events is thrown from the call itself rather than sent to a
		// handler, while an empty type list is answered with null.
		assertThrows(PluginIllegalArgumentException.class, () -> node.registerOnEvents(new NodeCommEventHandlerWrapper(),
				new NodeCapabilityType[] { NodeCapabilityType.THERMAL }));
		assertNull(answer(handler -> node.registerOnEvents(handler, new NodeCapabilityType[0])));
		// Power measurement is refused through the handler with
		// PluginUnsupportedOperationException.
		assertThrows(PluginUnsupportedOperationException.class, () -> answer(node::getNodePowerMeasurement));

		SamplingPeriod power = ((SamplingPeriod[]) answer(node::getAvailablePowerSamplingPeriods))[0];
		assertEquals(Short.MAX_VALUE, power.maxVal);
		SamplingPeriod thermal = ((SamplingPeriod[]) answer(node::getAvailableThermalSamplingPeriods))[0];
		assertEquals(3600, thermal.maxVal);
	}
}
