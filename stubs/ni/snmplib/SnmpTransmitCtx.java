// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

// What an asynchronous request hands back to its listener beside the answer
public class SnmpTransmitCtx {
	public Object userObj;
	public Exception error;
}
