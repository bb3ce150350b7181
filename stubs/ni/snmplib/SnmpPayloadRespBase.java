// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

// An answer: its error status, error index and variable bindings
public class SnmpPayloadRespBase {
	private final PDU pdu;

	SnmpPayloadRespBase(PDU pdu) {
		this.pdu = pdu;
	}

	public int getErrorStatus() {
		return pdu.getErrorStatus();
	}

	public int getErrorIndex() {
		return pdu.getErrorIndex();
	}

	public String getErrorStatusText() {
		return pdu.getErrorStatusText();
	}

	public String getErrorText() {
		return pdu.getErrorStatusText() + " at variable " + pdu.getErrorIndex();
	}

	public int getVariableNumber() {
		return pdu.size();
	}

	public VariableBinding getVariable(int index) {
		return pdu.get(index);
	}
}
