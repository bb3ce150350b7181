package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pdu.PduAgent;

// The jobs on a Gen1 PDU (stubs/pdu/gen1.txt), whose OIDs the shipped evnoTorConfig.xml names; by SNMPv1
public class Gen1JobsTest {
	static PduAgent pdu;

	@BeforeClass
	public static void startPdu() throws Exception {
		pdu = PduTestSupport.startPdu("gen1");
	}

	@AfterClass
	public static void stopPdu() throws Exception {
		pdu.stop();
	}

	@Test
	public void connectFindsTheGen1Config() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected("SNMP_PROTOCOL=V1");
		assertNotNull(node.gen1Config);
		assertEquals("CPI-G1-.*", node.gen1Config.getDeviceModelRegEx());
		assertNull(node.pduId);
	}

	@Test
	public void thermalMeasurementAveragesEverySensorInTheUnitThatSysInfoRead() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected("SNMP_PROTOCOL=V1");
		answer(node::getNodeSysInfo);
		assertTrue(node.isCelsuis);

		ThermalMeasurementData thermal = (ThermalMeasurementData) answer(node::getNodeThermalMeasurement);
		// (24.0 + 26.2) / 2
		assertEquals(25, thermal.avgValue);
		assertEquals(25, thermal.currentValue);
	}

	@Test
	public void snmpWalkAnswersTheBindingsUnderTheOid() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected("SNMP_PROTOCOL=V1");
		List<?> bindings = (List<?>) answer(handler -> node.snmpWalk(handler, "1.3.6.1.4.1.30932.2.3.2"));
		assertEquals("[1.3.6.1.4.1.30932.2.3.2.1.0 = 240, 1.3.6.1.4.1.30932.2.3.2.2.0 = 262]", bindings.toString());
	}
}
