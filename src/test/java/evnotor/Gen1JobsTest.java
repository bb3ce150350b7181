package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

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
}
