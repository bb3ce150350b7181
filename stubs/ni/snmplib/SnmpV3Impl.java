// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;

import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class SnmpV3Impl extends SnmpBaseImpl {
	private OctetString user;
	private int securityLevel;

	// secLevel 0: noAuthNoPriv, 1: authNoPriv, 2: authPriv
	public void setUSMParam(byte secLevel, String user, SnmpAlgorithm authAlg, String authPass,
			SnmpAlgorithm privAlg, String privPass) {
		this.user = new OctetString(user);
		securityLevel = secLevel + 1;
		usm().removeAllUsers(this.user);
		usm().addUser(new UsmUser(this.user,
				secLevel > 0 ? protocol(authAlg) : null, secLevel > 0 ? new OctetString(authPass) : null,
				secLevel > 1 ? protocol(privAlg) : null, secLevel > 1 ? new OctetString(privPass) : null));
	}

	private static OID protocol(SnmpAlgorithm algorithm) {
		if (algorithm == null)
			return null;
		switch (algorithm) {
		case MD5:
			return AuthMD5.ID;
		case SHA:
			return AuthSHA.ID;
		case DES:
			return PrivDES.ID;
		default:
			return PrivAES128.ID;
		}
	}

	@Override
	Target<Address> createTarget() {
		UserTarget<Address> target = new UserTarget<Address>();
		target.setSecurityName(user);
		target.setSecurityLevel(securityLevel);
		return target;
	}
}
