/*
 * Adds up the power of every branch binding in an SNMP get response and reports the total as
 * InstantaneousPowerData. Transport and agent errors are mapped to a null result with a
 * communication exception (time-out, USM error or authorization error status) or an
 * operation-failed exception. Once those checks pass, the handler is called from a finally block,
 * so a value is always delivered, even after a read failure.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetInstantaneousPowerCallback implements SnmpGetResponseListener {

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext)(ctx.userObj);
        NodeCommEventHandler nceh = context.callerCallback;
        // -1 marks that no branch reading was seen; it stays -1 if no binding matches
        // branchPowerOID.
        int totalPower = -1;

        if (ctx.error != null)
        {
            if (ctx.error instanceof SnmpCommunicationException)
            {
                SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
                if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
                    e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR)
                {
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
            for (int i = 0; i < response.getVariableNumber(); i++) {
                VariableBinding vb = response.getVariable(i);
                // startsWith matches every instance under the branch power OID, so each branch
                // present in the response is added.
                if (vb.getOid().startsWith(new OID(ChatsWorthConfig.branchPowerOID))) {
                    int power = vb.getVariable().toInt();
                    // The first reading replaces the -1 marker rather than being added to it. For
                    // example, branches of 120 and 80 give 120, then 200.
                    if (totalPower == -1)
                        totalPower = power;
                    else
                        totalPower += power;
                }
            }
        }
        catch (Exception e)
        {
            // A failed conversion is only logged, and the total gathered so far is still reported.
            PluginLogger.debug("Failed to read power. Error message :" + e.getMessage());
        }
        finally {
            // This also runs after the catch, so the caller gets the partial sum or -1 with a null
            // exception.
            InstantaneousPowerData instantPower = new InstantaneousPowerData();
            instantPower.data = totalPower;
            nceh.handleEvent(instantPower, null);
        }
    }
}
