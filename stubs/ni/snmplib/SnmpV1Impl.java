// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;

public class SnmpV1Impl extends SnmpBaseImpl {
	private OctetString community;

	public void setCommunity(String community) {
		this.community = new OctetString(community);
	}

	@Override
	Target<Address> createTarget() {
		CommunityTarget<Address> target = new CommunityTarget<Address>();
		target.setCommunity(community);
		return target;
	}
}
