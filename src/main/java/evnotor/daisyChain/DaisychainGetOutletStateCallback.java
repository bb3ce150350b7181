/*
 * Reads the on/off state of each outlet on a PDU with one asynchronous SNMP get and reports the
 * result to a caller's handler. issue stores the handler and node and builds a request with one
 * variable per entry in the node's outlet-state OID list. It sends the request with this object as
 * listener. onResponse then either classifies a transport or protocol error, or turns each
 * returned state into "On" or "Off" in a String array indexed by outlet number minus one.
 */
package evnotor.daisyChain;

import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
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

public class DaisychainGetOutletStateCallback implements SnmpGetResponseListener {

	ChatsWorthPduNodeMgmt node;

	NodeCommEventHandler userHandler;

	SnmpBaseImpl snmpSession;

	SnmpPayloadReqBase snmpreq;

	public void issue(NodeCommEventHandler callerCallback, ChatsWorthPduNodeMgmt node) {
		userHandler = callerCallback;
		this.node = node;

		// With no outlet-state OIDs there is nothing to request, so the handler gets a failure at
		// once and no session is opened.
		if (node.outletStateOIDs.length == 0) {
			userHandler.handleEvent(null, new PluginOperationFailedException(
					"total power consumption is not available"));
			return;
		}

		// Any exception while opening the session, building the request or sending it is logged
		// with the node address and passed to the handler as an operation failure.
		try {
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			for (int[] oid : node.outletStateOIDs) {
				snmpreq.addVar(oid);
			}
			snmpSession.asynGet(snmpreq, this, null);
		} catch (Exception e) {
			PluginLogger.error("[" + node.address + "] snmp lib exception: "
					+ e.getMessage());
			userHandler.handleEvent(null, new PluginOperationFailedException(e
					.getMessage()));
		}
	}
	
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {

		// Slots stay null for outlets that never appear in a usable reply, so each slot holds
		// null, "On" or "Off".
		String[] outletState = new String[node.outletNumber];

		// check if there is errors
		if (ctx.error != null) {
			// Timeouts and USM errors are reported as communication failures; any other transport
			// error becomes an operation failure.
			if (ctx.error instanceof SnmpCommunicationException) {
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT
						|| e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR) {
					userHandler.handleEvent(null,
							new PluginCommunicationException(ctx.error
									.getMessage()));
					return;
				}
			}
			userHandler.handleEvent(null, new PluginOperationFailedException(
					"Response error:" + ctx.error.getMessage()));
			return;
		}

		// The response is only read once ctx.error is null; a nonzero error index or status means
		// the agent rejected the request.
		if (response.getErrorIndex() > 0) {
			userHandler.handleEvent(null, new PluginOperationFailedException(
					"Response error:" + response.getErrorText()));
			return;
		}

		// Only the authorization error status is treated as a communication problem; other
		// statuses are operation failures.
		if (response.getErrorStatus() > 0) {
			if (response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR) {
				userHandler.handleEvent(null, new PluginCommunicationException(
						"Response error status message:"
								+ response.getErrorStatusText()));
				return;
			}
			userHandler.handleEvent(null,
					new PluginOperationFailedException(
							"Response error status message:"
									+ response.getErrorStatusText()));
			return;
		}

		// response is good, continue to parse it
		try {
			// retrieve outlet states
			for (int i = 0; i < response.getVariableNumber(); i++) {
				VariableBinding vb = response.getVariable(i);
				// Only variables under the outlet-state table are used. indexFromOID yields a
				// 1-based outlet number, so outlet 3 fills slot 2; a value of 1 reads as "On" and
				// any other readable value as "Off".
				if (vb.getOid().startsWith(
						new OID(DaisychainConfig.pduOutletStateTable))) {
					if (vb.isException()) {
						PluginLogger.debug("Failed to read outlet state. OID: " + vb.getOid().toString() + " Error message :" + vb.toValueString());
					} else {
						int state = vb.getVariable().toInt();
						int index = DaisychainConfig.indexFromOID(
								DaisychainConfig.pduOutletStateTable, vb
										.getOid().toIntArray());
						if (state == 1) {
							outletState[index - 1] = "On";
						} else {
							outletState[index - 1] = "Off";
						}
					}
				}
			}

		} catch (Exception e) {
			// An exception here, such as an index beyond outletNumber, ends the loop, but slots
			// already set are kept.
			PluginLogger.debug("Failed to get outlet state. Error message :" + e.getMessage());
		}
		finally {
			// Because this sits in finally, the handler receives the array with a null error even
			// after a parsing exception.
			userHandler.handleEvent(outletState, null);
		}


	}

}
