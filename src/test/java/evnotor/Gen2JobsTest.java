package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pdu.PduAgent;

// The jobs on a Gen2 PDU (stubs/pdu/gen2.txt: P6-110p-103E, 18 outlets on 3 branches)
public class Gen2JobsTest {
	static PduAgent pdu;

	@BeforeClass
	public static void startPdu() throws Exception {
		pdu = PduTestSupport.startPdu("gen2");
	}

	@AfterClass
	public static void stopPdu() throws Exception {
		pdu.stop();
	}

	@Test
	public void connectReadsTheModelAndAWrongCommunityIsNotAnswered() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected();
		assertEquals("P6-110p-103E", node.modelName);
		assertEquals(18, node.outletNumber);
		assertEquals(3, node.branchNumber);
		assertTrue(node.outletMonitoringSupported);
		assertNull(node.gen1Config);
		assertNull(node.pduId);

		ChatsWorthPduNodeMgmt stranger = node("SNMP_COMMUNITY_STRING=private", "REQUESTED_TIMEOUT=1");
		assertThrows(PluginCommunicationException.class, () -> answer(stranger::connect));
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
		assertEquals(100, data.humidityData[1].valueUnitDivisor);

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
		assertEquals(50 * 85 * 2300 / 1000, outlets[15].power);
	}
}
