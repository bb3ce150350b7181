/*
 * Checks which property sets getNodeMgmtInstance refuses with PluginIllegalArgumentException. It
 * also checks that setNodeProperties returns true only when a value differs from the node's
 * current one.
 */
package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.Properties;

import org.junit.Test;

// The node properties that EvnoTorMgmt.getNodeMgmtInstance and setNodeProperties check
public class NodePropertiesTest {

	@Test
	public void missingOrBadPropertiesAreRefused() {
		// Each row is merged over PduTestSupport.node's v2c defaults. The rows are: an empty
		// address, an unknown protocol, an empty community, V3 with no user, V3 with an encryption
		// password but no authentication settings, and a distinguished name not in the form the
		// daisy-chain tests use.
		String[][] refused = {
				{ "SNMP_ADDRESS=" },
				{ "SNMP_PROTOCOL=V4" },
				{ "SNMP_PROTOCOL=V1", "SNMP_COMMUNITY_STRING=" },
				{ "SNMP_PROTOCOL=V3" },
				{ "SNMP_PROTOCOL=V3", "SNMP_USER=evnotor", "SNMP_ENCRYPTION_PASSWORD=evnotorpriv" },
				{ "DISTINGUISHED_NAME=PDU 00:0e:d3:00:30:01" } };
		for (String[] keyValues : refused)
			assertThrows(String.join(" ", keyValues), PluginIllegalArgumentException.class, () -> node(keyValues));

		// Built directly so that SNMP_COMMUNITY_STRING is absent altogether, not just empty as in
		// the rows above.
		Properties noCommunity = new Properties();
		noCommunity.setProperty("SNMP_ADDRESS", "127.0.0.1");
		noCommunity.setProperty("SNMP_PROTOCOL", "V2C");
		assertThrows(PluginIllegalArgumentException.class,
				() -> EvnoTorMgmt.getInstance().getNodeMgmtInstance(noCommunity));
	}

	@Test
	public void setNodePropertiesAnswersWhetherSomethingChanged() throws Exception {
		ChatsWorthPduNodeMgmt node = node();
		Properties properties = new Properties();
		properties.setProperty("SNMP_ADDRESS", "127.0.0.1");
		properties.setProperty("SNMP_PROTOCOL", "V2C");
		properties.setProperty("SNMP_COMMUNITY_STRING", "public");
		// The values the node was created with give false; a new community gives true and is
		// stored in communityName.
		assertFalse(node.setNodeProperties(properties));

		properties.setProperty("SNMP_COMMUNITY_STRING", "private");
		assertTrue(node.setNodeProperties(properties));
		assertEquals("private", node.communityName);
	}
}
