// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

// the same community target as SNMPv1; the request chooses the version of the message
public class SnmpV2CImpl extends SnmpV1Impl {
}
