// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import java.io.IOException;

public class SnmpCommunicationException extends IOException {

	public enum SnmpCommunicationExceptionReason {
		TIME_OUT, USM_ERROR
	}

	private final SnmpCommunicationExceptionReason reason;

	public SnmpCommunicationException(SnmpCommunicationExceptionReason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public SnmpCommunicationExceptionReason getReason() {
		return reason;
	}
}
