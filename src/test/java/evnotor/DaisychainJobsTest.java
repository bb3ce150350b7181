package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import evnotor.daisyChain.DaisychainConfig;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.snmp4j.smi.VariableBinding;

import pdu.PduAgent;

// The jobs on a chain of two PDUs (stubs/pdu/daisychain.txt): the secondary 00:0e:d3:00:30:01 and the
// primary 00:0e:d3:00:30:02, each a P6-110q-102A (18 outlets, 2 branches); by SNMPv3
public class DaisychainJobsTest {
	static final String PRIMARY = "00:0e:d3:00:30:02";
	static final String SECONDARY = "00:0e:d3:00:30:01";
	static final String[] V3 = { "SNMP_PROTOCOL=V3", "SNMP_USER=evnotor", "SNMP_AUTHENTICATION_PROTOCOL=SHA",
			"SNMP_AUTHENTICATION_PASSWORD=evnotorauth", "SNMP_ENCRYPTION_PROTOCOL=AES",
			"SNMP_ENCRYPTION_PASSWORD=evnotorpriv" };
	static PduAgent pdu;

	@BeforeClass
	public static void startPdu() throws Exception {
		pdu = PduTestSupport.startPdu("daisychain");
	}

	@AfterClass
	public static void stopPdu() throws Exception {
		pdu.stop();
	}

	@Test
	public void connectFindsThePrimaryOfTheChain() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		assertEquals(PRIMARY, node.pduId);
		assertEquals("P6-110q-102A", node.modelName);
		assertEquals(18, node.outletNumber);
		assertEquals(2, node.branchNumber);
	}

	@Test
	public void snmpWalkAnswersTheBindingsUnderTheOid() throws Throwable {
		ChatsWorthPduNodeMgmt node = connected(V3);
		List<?> bindings = (List<?>) answer(handler -> node.snmpWalk(handler, "1.3.6.1.4.1.30932.1.10.1.2.10.1.13"));
		assertEquals(2, bindings.size());
		assertArrayEquals(DaisychainConfig.pduIDtoOID(DaisychainConfig.pduChainRoleTable, PRIMARY),
				((VariableBinding) bindings.get(1)).getOid().toIntArray());
		assertEquals(1, ((VariableBinding) bindings.get(1)).getVariable().toInt());
	}
}
