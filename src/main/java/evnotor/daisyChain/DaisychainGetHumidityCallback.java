/*
 * Reads a PDU's average humidity from its two humidity probes with one asynchronous SNMP get. The
 * constructor stores the caller's handler and the node. issue sends the request with this object
 * as the listener. onResponse then sums the valid readings, scales them, and reports an
 * InstantaneousHumidityData, or null plus an exception on any failure.
 */
package evnotor.daisyChain;

import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InstantaneousHumidityData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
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

public class DaisychainGetHumidityCallback implements SnmpGetResponseListener {
	ChatsWorthPduNodeMgmt node;
	NodeCommEventHandler userHandler;
	SnmpBaseImpl snmpSession;
	SnmpPayloadReqBase snmpreq;
	
	public DaisychainGetHumidityCallback(NodeCommEventHandler callerCallback, ChatsWorthPduNodeMgmt node){
		userHandler = callerCallback;
		this.node = node;
	}
	
	public void issue(){
		try {
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			// humiditySensorOIDs needs at least two entries. An out-of-range index is caught,
			// logged, and reported like any other send failure.
			snmpreq.addVar(node.humiditySensorOIDs[0]);
			snmpreq.addVar(node.humiditySensorOIDs[1]);
			snmpSession.asynGet(snmpreq, this, null);
		} catch (Exception e) {
			PluginLogger.error("[" + node.address + "] snmp lib exception: " + e.getMessage() );
			userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}

	@Override
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		// Timeouts and USM errors become communication exceptions, and any other transport error
		// becomes an operation failure. Every error path returns without reporting data.
		if(ctx.error != null){
			// handle snmp error
			if(ctx.error instanceof SnmpCommunicationException){
				SnmpCommunicationException e = (SnmpCommunicationException)ctx.error;
				if(e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
						e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR){
					userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}
			userHandler.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
			return;
		}
		if(response.getErrorIndex() > 0){
			userHandler.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorText()));
			return;
		}
		if(response.getErrorStatus() > 0){
			if(response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR){
				userHandler.handleEvent(null, new PluginCommunicationException("Response error status message:" + response.getErrorStatusText()));
			}
			else{
				userHandler.handleEvent(null, new PluginOperationFailedException("Response error status message:" + response.getErrorStatusText()));
			}
			return;
		}
		
		
		try {
			double averageHumidityValue = 0;
			int availableHumiditySensor = 0;
			for(int i=0; i<response.getVariableNumber(); ++i){
				VariableBinding vb = response.getVariable(i);
        		if(vb.isException()){
        			PluginLogger.debug("Failed to read sensor data. OID: " + vb.getOid().toString() + " Error message :" + vb.toValueString());
        		}else{
        			if (vb.getOid().startsWith(new OID(node.humiditySensorOIDs[0])) || vb.getOid().startsWith(new OID(node.humiditySensorOIDs[1]))){
        				// The per-binding try means a value that cannot be converted is only
        				// logged and skipped, so one bad probe does not discard the other probe's
        				// reading.
        				try {
        					int temp = vb.getVariable().toInt();
        					// Readings equal to INVALID_UPPER_LIMIT are excluded from both the sum
        					// and the count, so they do not pull the average down.
        					if(temp != ChatsWorthConfig.INVALID_UPPER_LIMIT){
        						averageHumidityValue+=temp;
        						availableHumiditySensor++;
        					}
						} catch (Exception e) {
							PluginLogger.debug("Failed to read humidity on probe. Error message :" + e.getMessage());
						}      				
						
        			}
        		}
			}
			// When no probe gave a usable value, the handler gets a failure, and the division
			// below never sees a zero count.
			if(availableHumiditySensor == 0){
				userHandler.handleEvent(null, new PluginOperationFailedException("Fail to get humidity data."));
				return;
			}
			// The sum is divided by 100 times the count in a single step. For example, readings
			// 4550 and 4610 sum to 9160, and 9160 / 200 gives 45.8.
			averageHumidityValue /= DaisychainConfig.HUMIDITY_UNIT_DIVISOR * availableHumiditySensor;
			InstantaneousHumidityData data = new InstantaneousHumidityData();
			// The cast truncates toward zero, so 45.8 is reported as 45.
			data.averageHumidity = (int) averageHumidityValue;
			userHandler.handleEvent(data, null);
		} catch (Exception e) {
			userHandler.handleEvent(null, new PluginOperationFailedException("Fail to get humidity data."));
		} 
		
	}
}
