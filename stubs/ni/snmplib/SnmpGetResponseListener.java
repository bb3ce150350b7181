// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

public interface SnmpGetResponseListener {

	void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx);
}
