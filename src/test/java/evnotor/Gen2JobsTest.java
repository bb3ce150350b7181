package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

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
}
