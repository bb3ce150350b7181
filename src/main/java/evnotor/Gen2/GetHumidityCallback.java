/*
 * Turns an SNMP get response into an average humidity reading. Transport and agent errors are
 * mapped to a null result, with a communication exception for time-out, USM or authorization
 * errors and an operation-failed exception otherwise. On success it sums the two humidity probes,
 * skipping any that read INVALID_UPPER_LIMIT or cannot be converted, and averages over the usable
 * probes. The result is passed to the caller's handler as InstantaneousHumidityData.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InstantaneousHumidityData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetHumidityCallback implements SnmpGetResponseListener {
    ChatsWorthPduNodeMgmt node;

    /**
     * onResponse takes the caller's handler from the CallbackContext in ctx.userObj, not from this
     * node.
     */
    public GetHumidityCallback(ChatsWorthPduNodeMgmt node){
        this.node = node;
    }

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext)(ctx.userObj);
        NodeCommEventHandler nceh = context.callerCallback;

        // Response fields are read only when the transport reported no error.
        if (ctx.error != null) {
            if (ctx.error instanceof SnmpCommunicationException){
                SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
                if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
                    e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR){
                    nceh.handleEvent(null,
                            new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
            }
            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            return;
        }
        if (response.getErrorIndex() > 0 )
        {
            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error:" + response.getErrorText()));
            return;
        }
        if (response.getErrorStatus() > 0)
        {
            if (response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR) {
                nceh.handleEvent(null,
                        new PluginCommunicationException("Response error status message:" + response.getErrorStatusText()));
                return;
            }

            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error status message:" + response.getErrorStatusText()));
            return;
        }

        try
        {
            double averageHumidityValue = 0;
            int availableHumiditySensor = 0;
            for (int i = 0; i < response.getVariableNumber(); i++) {
                VariableBinding vb = response.getVariable(i);
                if (vb.getOid().startsWith(new OID(ChatsWorthConfig.humidityProbe1OID))
                        || vb.getOid().startsWith(new OID(ChatsWorthConfig.humidityProbe2OID))){
                    // This inner try lets one unreadable probe be logged and skipped while the
                    // other still counts toward the average.
                    try {
                        int temp = vb.getVariable().toInt();
                        if (temp != ChatsWorthConfig.INVALID_UPPER_LIMIT){
                            averageHumidityValue += temp;
                            availableHumiditySensor++;
                        }
                    } catch (Exception e) {
                        PluginLogger.debug("Failed to read humidity on probe. Error message :" + e.getMessage());
                    }
                }
            }
            // With no usable probe the average would be undefined, so the request fails instead.
            if (availableHumiditySensor == 0){
                nceh.handleEvent(null,
                        new PluginOperationFailedException("Fail to get humidity data."));
                return;
            }
            // The compound assignment divides the sum by the whole product 100 * count. For
            // example, readings of 4550 and 4650 give 9200 / 200 = 46.0.
            averageHumidityValue /= 100 * availableHumiditySensor;
            InstantaneousHumidityData data = new InstantaneousHumidityData();
            // The cast truncates, so 46.9 would become 46.
            data.averageHumidity = (int)averageHumidityValue;
            nceh.handleEvent(data, null);
        }
        catch (Exception e)
        {
            // Any other failure while reading the bindings is reported with a null result and a
            // generic message.
            nceh.handleEvent(null,
                    new PluginOperationFailedException("Fail to get humidity data."));
        }
    }
}
