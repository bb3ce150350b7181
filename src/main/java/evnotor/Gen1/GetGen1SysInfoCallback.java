/*
 * Collects a node's identity in one asynchronous SNMP get. The request holds the model, platform
 * id and asset tag, each only when the config gives its OID, plus the temperature-unit setting
 * when it is an OID. onResponse maps bindings back by OID prefix into a NodeSysInfo and also
 * writes modelName and isCelsius onto the node. The thermal callback reads isCelsius to decide
 * whether to convert readings. Once the error checks pass, the info is delivered even if parsing
 * stops partway.
 */
package evnotor.Gen1;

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

public class GetGen1SysInfoCallback implements SnmpGetResponseListener {
	int phase = 0;
	ChatsWorthPduNodeMgmt node;
	DeviceConfig config;
	NodeCommEventHandler userHandler;
	SnmpBaseImpl snmpSession;
	SnmpPayloadReqBase snmpreq;
	NodeSysInfo info = new NodeSysInfo();
	/**
	 * Set only when the celsius factor is an OID, so onResponse knows which binding carries the
	 * unit flag.
	 */
	String celsiusOID = null;
	
	public void issue(NodeCommEventHandler callerCallback,
			ChatsWorthPduNodeMgmt node) {
		userHandler = callerCallback;
		this.node = node;
		config = node.gen1Config;
		try {
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			if(config.getDeviceModelOID() !=null)
			{
				snmpreq.addVar(new OID(config.getDeviceModelOID()).toIntArray());
			}
			if(config.getPlatformIdOID() !=null)
			{
				snmpreq.addVar(new OID(config.getPlatformIdOID()).toIntArray());	
			}
			if(config.getAssetTagOID() !=null)
			{
				snmpreq.addVar(new OID(config.getAssetTagOID()).toIntArray());		
			}
			// A unit given as an OID is read from the device, and a constant is applied to
			// node.isCelsius right away. Boolean.parseBoolean yields false for any text other than
			// "true", ignoring case.
			if(config.getCelsius() != null)
			{
				FactorItem celsiusItem = config.getCelsius();
				if(celsiusItem != null)
				{
					if(celsiusItem.getVariableOID() != null)
					{
						celsiusOID = celsiusItem.getVariableOID();
						snmpreq.addVar(new OID(celsiusOID).toIntArray());
					}
					else if(celsiusItem.getConstValue() != null)
					{
						try{
							node.isCelsius = Boolean.parseBoolean(celsiusItem.getConstValue());
						}catch(Exception e){
							//keep the current unit setting
						}
					}
				}
			}
			// The reply is handled in onResponse.
			snmpSession.asynGet(snmpreq, this, null);
		} catch (Exception e) {
			PluginLogger.error("[" + node.address + "] snmp lib exception: "
					+ e.getMessage());
			userHandler.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}

	@Override
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		// Timeouts and USM errors become communication exceptions, and other transport errors
		// become operation failures.
		if (ctx.error != null) {
			if(ctx.error instanceof SnmpCommunicationException)
			{
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if(e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
						e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR)
				{
					userHandler.handleEvent(null,
							new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}			
			}
			userHandler.handleEvent(null,
					new PluginOperationFailedException("Response error:"+ctx.error.getMessage()));
			return;		
		}
		// PDU-level errors report failure instead of info, and only the authorization status is a
		// communication problem.
		if (response.getErrorIndex() > 0) {
			userHandler.handleEvent(null,
					new PluginOperationFailedException("Response error:"+response.getErrorText()));
			return;
		} else if (response.getErrorStatus() > 0) {
			if(response.getErrorStatus()==ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR)
			{
				userHandler.handleEvent(null,
						new PluginCommunicationException("Response error status message:"+response.getErrorStatusText()));
				return;
			}
			userHandler.handleEvent(null,
					new PluginOperationFailedException("Response error status message:"+response.getErrorStatusText()));
			return;
		}	
		// The outlet count comes from the node's own state, not from this reply.
		info.outletNumber = node.outletNumber;
		int i = 0;
		try {
			// Each binding is tested against every configured OID by prefix, so nested OIDs could
			// fill more than one field from one binding.
			for (; i < response.getVariableNumber(); i++) {
				VariableBinding vb = response.getVariable(i);
				// The raw model value becomes nodeDesc and the node's modelName and is wrapped
				// into deviceModel. If reading it fails, nodeDesc is an empty string.
				if (vb.getOid().startsWith(new OID(node.gen1Config.getDeviceModelOID()))) {
					try{
						info.nodeDesc = vb.getVariable().toString();
					}catch(Exception e){
						info.nodeDesc = "";
						PluginLogger.debug("Failed to read device model. Error message :"+e.getMessage());
					}
					info.deviceType = "PDU";
					info.deviceModel = "ChatsWorth " + info.nodeDesc + " PDU";
					node.modelName = info.nodeDesc;
				}
				if (node.gen1Config.getPlatformIdOID() != null && vb.getOid().startsWith(new OID(node.gen1Config.getPlatformIdOID()))) {
					try{
						info.nodePlatformId = vb.getVariable().toString();
					}catch(Exception e){
						info.nodePlatformId = "";
						PluginLogger.debug("Failed to read platform id. Error message :"+e.getMessage());
					}
				}
				if (node.gen1Config.getAssetTagOID() != null && vb.getOid().startsWith(new OID(node.gen1Config.getAssetTagOID()))) {
					try{
						info.assetTag = vb.getVariable().toString();
					}catch(Exception e){
						info.assetTag = "";
						PluginLogger.debug("Failed to read firmware version. Error message :"+e.getMessage());
					}
				}
				// Any nonzero integer means Celsius. A value that cannot convert to int sets
				// false, which makes the thermal callback treat readings as Fahrenheit.
				if(celsiusOID != null && vb.getOid().startsWith(new OID(celsiusOID)))
				{
					try{
						node.isCelsius = (vb.getVariable().toInt()!=0);
					}catch(Exception e)
					{
						node.isCelsius = false;
					}
				}
			}
		} catch (Exception e) {
			// Only logs, and fields filled before the failure are kept.
			PluginLogger.debug("Failed to get system info. Error message :"+e.getMessage());
		} finally {
			// Runs on success and failure alike, so the handler always receives info, possibly
			// partly filled.
			userHandler.handleEvent(info, null);
		}
	}

}
