/*
 * Computes the power drawn by one outlet from its branch's voltage and power factor and the
 * outlet's own current. An instance is built for one outlet and branch index, and issue sends a
 * single SNMP get for the three OIDs with this object as listener. onResponse then matches the
 * returned bindings against the same OIDs. issue must run first because it sets the node whose
 * per-branch OID arrays onResponse reads; on success the handler gets an Integer power, or -1.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;
import evnotor.SnmpSession;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetOutletPowerCallback implements SnmpGetResponseListener {

    int outletIndex;
    int branchIndex;
    ChatsWorthPduNodeMgmt node;
    int[] receptacleCurrentOID;
    /**
     * branchIndex selects entries in the node's branchPowerFactorOIDs and branchVoltageOIDs
     * arrays, so it must be in range for both.
     */
    public GetOutletPowerCallback(int outletIndex, int branchIndex){
        this.outletIndex = outletIndex;
        this.branchIndex = branchIndex;

        // The clone keeps the shared config template unchanged while its last component is
        // replaced. Whatever the template ends with, the copy ends in 5 for outlet 5.
        receptacleCurrentOID = ChatsWorthConfig.receptacleCurrent1OID.clone();
        receptacleCurrentOID[receptacleCurrentOID.length - 1] = outletIndex;
    }

    /**
     * The node is stored before sending so that onResponse can match against the same branch OIDs.
     */
    public void issue(ChatsWorthPduNodeMgmt node, SnmpSession snmp, CallbackContext context){
        this.node = node;
        try
        {
            snmp.get(
                new int[][]{
                    node.branchPowerFactorOIDs[branchIndex],
                    node.branchVoltageOIDs[branchIndex],
                    receptacleCurrentOID
                },
                this,
                    context
            );
        }
        catch (Exception e)
        {
            // A failure to send is reported straight to the caller's handler with a null result.
            context.callerCallback.handleEvent(null,
                    new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext)(ctx.userObj);
        NodeCommEventHandler nceh = context.callerCallback;

        if (ctx.error != null)
        {
            if (ctx.error instanceof SnmpCommunicationException){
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

        // A binding missing from the response leaves its factor at 0, which gives power 0 rather
        // than an error.
        int voltage = 0;
        int current = 0;
        int powerfactor = 0;
        int power = -1;
        try
        {
            for (int i = 0; i < response.getVariableNumber(); i++) {
                VariableBinding vb = response.getVariable(i);
                if (vb.getOid().startsWith(new OID(node.branchVoltageOIDs[branchIndex])))
                {
                    voltage = vb.getVariable().toInt();
                }
                else if (vb.getOid().startsWith(new OID(node.branchPowerFactorOIDs[branchIndex])))
                {
                    powerfactor = vb.getVariable().toInt();
                    // The power factor is made non-negative, so a negative reading counts by its
                    // magnitude.
                    powerfactor = powerfactor >= 0 ? powerfactor : powerfactor * -1;
                }
                else if (vb.getOid().startsWith(new OID(receptacleCurrentOID)))
                {
                    current = vb.getVariable().toInt();
                }
            }

            // The three integers are multiplied before dividing by 100000. For example, voltage
            // 2300, current 500 and power factor 95 give 109250000 / 100000 = 1092.5.
            float tempValueFloat = (voltage * current * powerfactor) / 100000f;
            try {
                // This rounds half up to a whole number, so 1092.5 becomes 1093. If the BigDecimal
                // conversion throws, the cast truncates instead.
                power = new BigDecimal(tempValueFloat).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            } catch (Exception e) {
                power = (int)tempValueFloat;
            }
        }
        catch (Exception e)
        {
            PluginLogger.debug("Failed to get power. Error message :" + e.getMessage());
            // Any read failure yields -1.
            power = -1;
        }
        finally
        {
            // The power, including -1, is delivered with a null exception, so read failures never
            // reach the caller as errors.
            nceh.handleEvent(power, null);
        }
    }
}
