// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

// A request: the variables to ask for; its subclass chooses the SNMP version of the message
public abstract class SnmpPayloadReqBase {
	final int version;
	final List<VariableBinding> vars = new ArrayList<VariableBinding>();

	SnmpPayloadReqBase(int version) {
		this.version = version;
	}

	public void addVar(int[] oid) {
		vars.add(new VariableBinding(new OID(oid)));
	}

	public void addVar(VariableBinding vb) {
		vars.add(vb);
	}

	PDU createPdu(int type) {
		PDU pdu = version == SnmpConstants.version3 ? new ScopedPDU()
				: version == SnmpConstants.version1 ? new PDUv1() : new PDU();
		pdu.setType(type);
		for (VariableBinding vb : vars) {
			pdu.add(new VariableBinding(vb.getOid()));
		}
		return pdu;
	}
}
