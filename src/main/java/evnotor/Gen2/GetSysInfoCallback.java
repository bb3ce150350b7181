/*
 * Builds a NodeSysInfo for a ChatsWorth PDU from one SNMP get response. Failed requests and SNMP
 * errors go to the caller's handler as communication or operation exceptions. Otherwise the
 * bindings supply the model, firmware version and physical address. The model is also stored in
 * node.modelName, which GetRealtimeDataCallback passes to findBranch. Once parsing starts, the
 * finally block always hands info to the handler, even if reading fails partway.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetSysInfoCallback implements SnmpGetResponseListener {

	int phase = 0;

	/**
	 * One NodeSysInfo per callback instance; every response handled by this instance writes into
	 * the same object.
	 */
	NodeSysInfo info = new NodeSysInfo();

	public GetSysInfoCallback() {
	}

	@SuppressWarnings("deprecation")
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		
		CallbackContext context = (CallbackContext) ctx.userObj;
		NodeCommEventHandler nceh = context.callerCallback;
		ChatsWorthPduNodeMgmt node = context.node;

		if (ctx.error != null) {
			if (ctx.error instanceof SnmpCommunicationException) {
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT
						|| e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR) {
					nceh.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}

			nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
			return;
		}

		if (response.getErrorIndex() > 0) {
			nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorText()));
			return;
		}

		if (response.getErrorStatus() > 0) {
			if (response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR) {
				nceh.handleEvent(null, new PluginCommunicationException("Response error status message:" + response.getErrorStatusText()));
				return;
			}

			nceh.handleEvent(null, new PluginOperationFailedException("Response error status message:" + response.getErrorStatusText()));
			return;
		}

		// The outlet count comes from the node, not from the response.
		info.outletNumber = node.outletNumber;

		try {
			for (int var = 0; var < response.getVariableNumber(); var++) {
				VariableBinding vb = response.getVariable(var);

				// The three checks are separate ifs, not else-ifs, so each binding is tested
				// against every prefix.
				if (vb.getOid().startsWith(new OID(ChatsWorthConfig.modelOID))) {
					try {
						info.nodeDesc = vb.getVariable().toString();

					} catch (Exception e) {
						// An unreadable model leaves nodeDesc empty, which gives a deviceModel of
						// "ChatsWorth  PDU" and an empty node.modelName.
						info.nodeDesc = "";
						PluginLogger.debug("Failed to read model. Error message :" + e.getMessage());
					}

					info.deviceType = "PDU";
					info.deviceModel = "ChatsWorth " + info.nodeDesc + " PDU";
					node.modelName = info.nodeDesc;
				}

				if (vb.getOid().startsWith(new OID(ChatsWorthConfig.firmwareVersionOID))) {
					try {
						info.nodeFirmwareVer = vb.getVariable().toString();
					} catch (Exception e) {
						info.nodeFirmwareVer = "";
						PluginLogger.debug("Failed to read firmware version. Error message :" + e.getMessage());
					}

				}

				if (vb.getOid().startsWith(new OID(ChatsWorthConfig.IfPhysAddress))) {
					try {
						// An empty address string leaves both fields unchanged. Otherwise the
						// platform id and the MAC address get the same string.
						if (!vb.getVariable().toString().toUpperCase().equals("")) {
							info.nodePlatformId = vb.getVariable().toString();
							info.nodeMacAddress = vb.getVariable().toString();
						}
					} catch (Exception e) {
						PluginLogger.debug("Failed to read MAC address. Error message :" + e.getMessage());
						info.nodeMacAddress = "";
						info.nodePlatformId = "";
					}

				}
			}

		} catch (Exception e) {
			// The return does not skip the finally block, so info is still delivered with whatever
			// fields were set.
			PluginLogger.debug("Failed to get system info. Error message :" + e.getMessage());			
			return;
		} finally {
			nceh.handleEvent(info, null);
		}
	}
}
