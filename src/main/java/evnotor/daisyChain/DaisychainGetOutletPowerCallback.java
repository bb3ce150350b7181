/*
 * Reads the power of one outlet with an asynchronous SNMP get and reports it to the handler as an
 * int, divided by ten and rounded half up. The constructor takes a 1-based outlet number. issue
 * takes the handler from the CallbackContext and passes that context to asynGet. onResponse uses
 * the node and handler that issue stored, so issue must run first.
 */
package evnotor.daisyChain;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;
import evnotor.SnmpSession;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class DaisychainGetOutletPowerCallback implements SnmpGetResponseListener {
	int outletIndex;
	int branchIndex;
	ChatsWorthPduNodeMgmt node;
	NodeCommEventHandler userHandler;
	SnmpBaseImpl snmpSession;
	SnmpPayloadReqBase snmpreq;
	
	public DaisychainGetOutletPowerCallback(int outletIndex){
		this.outletIndex = outletIndex;

	}
	
	public void issue(ChatsWorthPduNodeMgmt node, SnmpSession snmp, CallbackContext context){
		this.node = node;
		userHandler = context.callerCallback;
		try {
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			// outletIndex is 1-based: outlet 1 reads outletPowerOIDs[0]. An outlet of 0, or one
			// past the array length, throws and is reported as an operation failure.
			snmpreq.addVar(node.outletPowerOIDs[outletIndex-1]);
			snmpSession.asynGet(snmpreq, this, context);
		} catch (Exception e) {
			context.callerCallback.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
		
	}


	@Override
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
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
		
		// -1 marks "no reading". It is sent to the handler as a normal result, not as an error.
		int power = -1;
		try {
			for(int i=0; i<response.getVariableNumber(); ++i){
				VariableBinding vb = response.getVariable(i);
        		if(vb.isException()){
        			PluginLogger.debug("Failed to read outlet power. OID: " + vb.getOid().toString() + " Error message :" + vb.toValueString());
        		}else{
        			if(vb.getOid().startsWith(new OID(node.outletPowerOIDs[outletIndex-1]))){
        				power = vb.getVariable().toInt();
        			}
        		}
			}
			// This return is inside the try, so the finally block still runs and the handler
			// receives -1 with no exception.
			if(power == -1){
				return;
			}
			// The raw value is in tenths. For example, 1234 becomes 123.4, which rounds to 123,
			// and 1235 becomes 123.5, which rounds half up to 124.
			float tempValueFloat = power / 10f;
			try {
				power = new BigDecimal(tempValueFloat).setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
			} catch (Exception e) {
				// on exception, default to truncated value instead of rounding
				power = (int)tempValueFloat;
			}

		} catch (Exception e) {
			PluginLogger.debug("Failed to get power. Error message :" + e.getMessage());
			// Any failure while reading or scaling resets the result to -1, and finally reports it
			// without an exception.
			power = -1;
		}
		finally{
			userHandler.handleEvent(power, null);
		}
	}
}
