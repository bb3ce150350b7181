// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import org.snmp4j.mp.SnmpConstants;

public class SnmpV3PayloadReq extends SnmpPayloadReqBase {

	public SnmpV3PayloadReq() {
		super(SnmpConstants.version3);
	}
}
