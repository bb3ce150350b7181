// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import org.snmp4j.mp.SnmpConstants;

public class SnmpV1PayloadReq extends SnmpPayloadReqBase {

	public SnmpV1PayloadReq() {
		super(SnmpConstants.version1);
	}
}
