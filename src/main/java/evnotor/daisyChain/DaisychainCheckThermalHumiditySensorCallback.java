/*
 * Checks whether a PDU's temperature and humidity probes give usable readings, using one
 * asynchronous SNMP get, and reports a two-element boolean array to the caller's handler. issue
 * stores the handler and node, builds the request from the node's sensor OIDs and registers this
 * object as the listener. onResponse runs later and reads the fields issue set, so issue must be
 * called first. Every outcome reaches the handler through handleEvent: failures carry an exception
 * (with null from issue, false from onResponse), and success carries the array.
 */
package evnotor.daisyChain;

import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class DaisychainCheckThermalHumiditySensorCallback implements SnmpGetResponseListener {
	ChatsWorthPduNodeMgmt node;
	NodeCommEventHandler userHandler;
	SnmpBaseImpl snmpSession;
	SnmpPayloadReqBase snmpreq;
	NodeSysInfo info = new NodeSysInfo();
	String celsiusOID = null;
	int[] branchnumberoid;
	
	public void issue(NodeCommEventHandler callerCallback, ChatsWorthPduNodeMgmt node, boolean reportInletTemp){
		userHandler = callerCallback;
		this.node = node;
		branchnumberoid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduBranchNumberTable, node.pduId);
		// The guard tests branchPowerOIDs, not the sensor arrays. If the node has no branch power
		// OIDs, no request is sent and the handler gets a failure with a null result.
		if(node.branchPowerOIDs.length == 0){
			userHandler.handleEvent(null, new PluginOperationFailedException("total power consumption is not available"));
			return;
		}
		try {
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			// With reportInletTemp false, only the humidity OIDs are requested, so the temperature
			// flag in onResponse can never become true.
			if(reportInletTemp){
				// Both sensor arrays need at least two entries. A shorter array throws here, is
				// logged by the catch, and is reported as an operation failure.
				snmpreq.addVar(node.tempSensorOIDs[0]);
				snmpreq.addVar(node.tempSensorOIDs[1]);
			}
			snmpreq.addVar(node.humiditySensorOIDs[0]);
			snmpreq.addVar(node.humiditySensorOIDs[1]);
			snmpSession.asynGet(snmpreq, this, null);
		} catch (Exception e) {
			PluginLogger.error("[" + node.address + "] snmp lib exception: " + e.getMessage() );
			userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}
	
	@Override
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx){
		// Checks run in order: transport error, then error index, then error status. Each branch
		// returns after one handleEvent call, so the handler hears exactly once per response.
		if(ctx.error != null){
			// handle snmp error
			if(ctx.error instanceof SnmpCommunicationException){
				SnmpCommunicationException e = (SnmpCommunicationException)ctx.error;
				if(e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
						e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR){
					userHandler.handleEvent(false, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}
			userHandler.handleEvent(false, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
			return;
		}
		if(response.getErrorIndex() > 0){
			userHandler.handleEvent(false, new PluginOperationFailedException("Response error:" + response.getErrorText()));
			return;
		}
		if(response.getErrorStatus() > 0){
			// An authorization error status is reported as a communication exception, the same
			// class used for timeouts and USM errors. Any other status becomes an operation
			// failure.
			if(response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR){
				userHandler.handleEvent(false, new PluginCommunicationException("Response error status message:" + response.getErrorStatusText()));
			}
			else{
				userHandler.handleEvent(false, new PluginOperationFailedException("Response error status message:" + response.getErrorStatusText()));
			}
			return;
		}
		
		// res[0] is temperature and res[1] is humidity, and both start false. A flag turns true
		// when either of its two probes returns a value other than INVALID_UPPER_LIMIT. For
		// example, if one humidity probe returns INVALID_UPPER_LIMIT and the other returns 4500,
		// the humidity flag is true.
		boolean[] res = new boolean[2];
		try {
			final int tempIndex=0;
			final int humidityIndex=1;
			
			for(int i=0; i<response.getVariableNumber(); ++i){
				VariableBinding vb = response.getVariable(i);
        		if(vb.isException()){
        			PluginLogger.debug("Failed to read model name. OID: " + vb.getOid().toString() + " Error message :" + vb.toValueString());
        		}else{
        			// startsWith is a prefix match, so a returned OID that extends the requested
        			// one still counts for that sensor type.
        			if(vb.getOid().startsWith(new OID(node.tempSensorOIDs[0])) || vb.getOid().startsWith(new OID(node.tempSensorOIDs[1]))){
        				int temp = vb.getVariable().toInt();
        				if(temp != ChatsWorthConfig.INVALID_UPPER_LIMIT){
        					res[tempIndex]=true;
        				}
        			}else if (vb.getOid().startsWith(new OID(node.humiditySensorOIDs[0])) || vb.getOid().startsWith(new OID(node.humiditySensorOIDs[1]))){
        				int temp = vb.getVariable().toInt();
        				if(temp != ChatsWorthConfig.INVALID_UPPER_LIMIT){
        					res[humidityIndex]=true;
        				}
        			}
        		}
			}
			userHandler.handleEvent(res, null);
		} catch (Exception e) {
			// If a value cannot be converted, the flags set so far are still sent, together with
			// the exception.
			userHandler.handleEvent(res, new PluginOperationFailedException(e.getMessage()));
		}
	}
}
