/*
 * Decides which environmental sensors a device offers from one SNMP get response, which may carry
 * temperature probe, humidity probe and temperature unit bindings. Failures from the transport or
 * the agent are reported as a false result with either a communication or an operation-failed
 * exception. On success, the caller's handler from the CallbackContext gets a two-element boolean
 * array: index 0 for temperature and index 1 for humidity.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class CheckThermalHumiditySensorCallback implements SnmpGetResponseListener {
    ChatsWorthPduNodeMgmt node;


    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext)(ctx.userObj);
        NodeCommEventHandler nceh = context.callerCallback;
        node = context.node;

        // Transport errors are checked first, and the response's error index and status are read
        // only when ctx.error is null. A time-out or USM error counts as a communication failure;
        // anything else counts as a failed operation.
        if (ctx.error != null) {
            if (ctx.error instanceof SnmpCommunicationException){
                SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
                if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
                    e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR){
                    nceh.handleEvent(false,
                            new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
            }
            nceh.handleEvent(false,
                    new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            return;
        }
        // A positive error index means the agent rejected a binding, so the whole check fails.
        if (response.getErrorIndex() > 0 )
        {
            nceh.handleEvent(false,
                    new PluginOperationFailedException("Response error:" + response.getErrorText()));
            return;
        }
        if (response.getErrorStatus() > 0)
        {
            // An authorization error status is reported as a communication problem; any other
            // non-zero status is reported as a failed operation.
            if (response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR) {
                nceh.handleEvent(false,
                        new PluginCommunicationException("Response error status message:" + response.getErrorStatusText()));
                return;
            }

            nceh.handleEvent(false,
                    new PluginOperationFailedException("Response error status message:" + response.getErrorStatusText()));
            return;
        }

        // Both flags start false. A flag becomes true when either of its two probes returns a
        // value other than INVALID_UPPER_LIMIT, so one working probe is enough.
        boolean[] res = new boolean[2];
        // -1 means no unit binding was seen; any value read from the unit OID replaces it.
        int isCelsius = -1;
        try {
            int tempIndex = 0;
            int humidityIndex = 1;
            for (int i = 0; i < response.getVariableNumber(); i++) {
                VariableBinding vb = response.getVariable(i);
                if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe1OID))
                ||vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe2OID))){
                    int temp = vb.getVariable().toInt();
                    if (temp != ChatsWorthConfig.INVALID_UPPER_LIMIT)
                        res[tempIndex] = true;
                }
                else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.humidityProbe1OID))
                        || vb.getOid().startsWith(new OID(ChatsWorthConfig.humidityProbe2OID))) {
                    int temp = vb.getVariable().toInt();
                    if (temp != ChatsWorthConfig.INVALID_UPPER_LIMIT)
                        res[humidityIndex] = true;
                }
                else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureUnitOID)))
                    isCelsius = vb.getVariable().toInt();
            }
            // Without a unit reading, the temperature flag is cleared even if a probe answered.
            // For example, a valid probe 1 with no unit binding yields {false, true}.
            if (isCelsius == -1)
                res[tempIndex] = false;
            nceh.handleEvent(res, null);
        } catch(Exception e){
            nceh.handleEvent(res,
                    new PluginOperationFailedException(e.getMessage()));
        }
    }
}
