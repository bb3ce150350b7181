/*
 * Reads the on/off state of every outlet from an SNMP get response. The outlet state binding is a
 * string with one character per outlet, and each position becomes "On" or "Off" in an array sized
 * by the node's outletNumber. Transport and agent errors are mapped to a null result with a
 * communication or operation-failed exception. Otherwise the array is always passed to the
 * caller's handler.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetOutletStateCallback implements SnmpGetResponseListener {
    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext)(ctx.userObj);
        NodeCommEventHandler nceh = context.callerCallback;
        ChatsWorthPduNodeMgmt node = context.node;
        // The array is allocated before the error checks, so context.node must be set even when
        // the request failed.
        String[] outletState = new String[node.outletNumber];

        if (ctx.error != null) {
            if(ctx.error instanceof SnmpCommunicationException) {
                SnmpCommunicationException e = (SnmpCommunicationException)ctx.error;
                if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT
                    || e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR) {
                    nceh.handleEvent(null,
                        new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
            }

            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            return;
        }
        if (response.getErrorIndex() > 0 ) {
            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error:" + response.getErrorText()));
            return;
        }
        if (response.getErrorStatus() > 0) {
            if (response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR) {
                nceh.handleEvent(null,
                        new PluginCommunicationException("Response error status message:" + response.getErrorStatusText()));
                return;
            }

            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error status message:" + response.getErrorStatusText()));
            return;
        }

        try {
            for (int i = 0; i < response.getVariableNumber(); i++) {
                VariableBinding vb = response.getVariable(i);
                if (vb.getOid().startsWith(new OID(ChatsWorthConfig.outletStateOID))) {
                    // The string is handled byte by byte, and position i of the string fills entry
                    // i of the array.
                    byte[] stateArray = vb.getVariable().toString().getBytes();
                    // A string longer than outletNumber makes the write past the end throw, which
                    // the catch logs. A shorter string leaves the trailing entries null.
                    int index = 0;
                    for (byte stateNum : stateArray) {
                        if (stateNum == '1') // ASCII '1' (0x31) means on, '0' (0x30) off
                            outletState[index] = "On";
                        else
                            outletState[index] = "Off";
                        index++;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure is only logged, and the partly filled array is still reported with a null
            // exception.
            PluginLogger.debug("Failed to get outlet state. Error message :" + e.getMessage());
        }
        finally {
            nceh.handleEvent(outletState, null);
        }
    }
}
