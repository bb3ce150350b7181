/*
 * Discovers the PDU units behind one managed node over SNMP and reports each unit's system info
 * and capabilities to a caller's handler. issue() opens a session and sends an asynchronous read
 * of the daisy-chain count. onResponse() then takes one of three paths: it walks the daisy-chain
 * role table, matches legacy Gen1 device configs, or reads the Gen2 model. Each path runs more
 * blocking gets on the same snmpSession and adds NodeInfo entries to one list. onResponse() calls
 * the handler once, either with the transport error or from its finally block with the list or an
 * error.
 */
package evnotor;

import evnotor.Gen1.DeviceConfig;
import evnotor.Gen1.FactorItem;
import evnotor.Gen1.ValItem;
import evnotor.daisyChain.DaisychainConfig;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Fields carry state from issue() into onResponse() and the parse helpers, and snmpreq is replaced
 * before each new request.
 */
public class EnumerateDevicesCallback implements SnmpGetResponseListener {
	ChatsWorthPduNodeMgmt node;
	NodeCommEventHandler userHandler;
	SnmpBaseImpl snmpSession;
	SnmpPayloadReqBase snmpreq;
	/**
	 * Filled and returned by parseGen1Model(); it is created once per instance, so every Gen1
	 * match writes into this same object.
	 */
	NodeSysInfo info = new NodeSysInfo();
	/**
	 * Set by verifyDaisychainCount(); it bounds how many role-table rows the daisy-chain walk
	 * visits.
	 */
	int daisychainNodeCount =0;
	/**
	 * Model strings read for each Gen1 model OID, so configs that share an OID reuse one
	 * successful read.
	 */
	HashMap<String, String> modelCode = new HashMap<String, String>();
	DeviceConfig gen1Config;
	/**
	 * Gen1 device configs loaded in onResponse(); configIdx indexes them during the matching loop.
	 */
	Vector<DeviceConfig> configs =null;
	int configIdx=0;
	
	int[] modeloid;
	int[] firmwareversionoid;
	 
	/**
	 * Only sends the count request, and the results arrive in onResponse() on this object as
	 * listener. If creating the session or request, or sending it, throws, the error is logged and
	 * reported to the caller at once as PluginOperationFailedException.
	 */
	public void issue(NodeCommEventHandler callerCallback, ChatsWorthPduNodeMgmt node){
		userHandler = callerCallback;
		this.node = node;
		try{
			// Kept in a field because onResponse() runs its follow-up blocking gets on this same
			// session.
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			snmpreq.addVar(new OID(DaisychainConfig.pduTableCount).toIntArray());
			snmpSession.asynGet(snmpreq, this, null);
		}catch(Exception e){
			PluginLogger.error("[" + node.address + "] snmp lib exception: " + e.getMessage());
			userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
		
	}
	
	/**
	 * Returns true at the first non-exception binding under the count OID and stores its integer
	 * value. A count of 0 still returns true, so the daisy-chain path is taken and reports an
	 * empty list. Any SNMP error status or index gives false.
	 */
	private boolean verifyDaisychainCount(SnmpPayloadRespBase response){
		if(response.getErrorIndex()>0 ||response.getErrorStatus()>0){
			return false;
		}
		for(int i=0;i<response.getVariableNumber();i++){
			VariableBinding vb = response.getVariable(i);
			if(!vb.isException() && vb.getOid().startsWith(new OID(DaisychainConfig.pduTableCount))){
				daisychainNodeCount = vb.getVariable().toInt();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds sysInfo from a get of the three per-PDU OIDs, matching each binding by prefix; a
	 * binding that is missing or in exception leaves its field unset. A null response, an error
	 * status or no bindings gives null, and the caller then skips that PDU.
	 */
	private NodeSysInfo parseDaisychain(SnmpPayloadRespBase response, int[] micOid, int[] modelOid, int[] nameOid){
		if(response==null || (response.getErrorIndex()>0 ||response.getErrorStatus()>0) || response.getVariableNumber()==0){
			return null;
		}
		NodeSysInfo sysInfo = new NodeSysInfo();
		for(int i=0;i<response.getVariableNumber();i++){
			VariableBinding vb = response.getVariable(i);		
			if (!vb.isException() && vb.getOid().startsWith(new OID(micOid))) {
				sysInfo.nodePlatformId = vb.getVariable().toString();
			}
			if (!vb.isException() && vb.getOid().startsWith(new OID(modelOid))) {
				// A model value M is stored as "Chatsworth M PDU".
				sysInfo.deviceModel = "Chatsworth " + vb.getVariable().toString() + " PDU";
				sysInfo.deviceType="PDU";
			}
			if (!vb.isException() && vb.getOid().startsWith(new OID(nameOid))) {
				sysInfo.nodeDesc = vb.getVariable().toString();
			}
		}
		return sysInfo;
	}
	
	/**
	 * Rejects the config unless the model string already read matches its regex. Otherwise it
	 * reads model, platform id and asset tag with a blocking get and writes them into the info
	 * field. An exception while creating or sending the request, or an empty reply, gives null, so
	 * the caller moves on to the next config.
	 */
	private NodeSysInfo parseGen1Model(String model, DeviceConfig config){
		
		String parser = config.getDeviceModelRegEx();
		if(model==null || parser==null){
			return null;
		}
		if(!model.matches(parser)){	
			return null;
		}

		try {
			snmpreq = node.createSnmpReq();
		} catch (Exception e) {
			return null;
		}
		
		// Only the OIDs this config defines are requested.
		if (config.getDeviceModelOID() != null) {
			snmpreq.addVar(new OID(config.getDeviceModelOID()).toIntArray());
		}
		
		if (config.getPlatformIdOID() != null) {
			snmpreq.addVar(new OID(config.getPlatformIdOID()).toIntArray());
		}
		
		if (config.getAssetTagOID() != null) {
			snmpreq.addVar(new OID(config.getAssetTagOID()).toIntArray());
		}

		SnmpPayloadRespBase response = null;
		try {
			response = snmpSession.get(snmpreq);
		} catch (Exception e) {
			return null;
		}

		if (response.getVariableNumber() == 0) {
			return null;
		}

		for (int i = 0; i < response.getVariableNumber(); i++) {
			VariableBinding vb = response.getVariable(i);

			// The model OID is not null-checked here because onResponse() only calls this method
			// for configs that define it.
			if (vb.getOid().startsWith(new OID(config.getDeviceModelOID()))) {
				try {
					// Each field has its own catch, so one unreadable value does not drop the
					// others; a failed field falls back to an empty string.
					info.deviceModel = "Chatsworth " + vb.getVariable().toString() + " PDU";
				} catch (Exception e) {
					info.deviceModel = "";
					PluginLogger.debug("Failed to read device model. Error message :" + e.getMessage());
				}
				
				info.deviceType="PDU";
			} 

			if (config.getPlatformIdOID() != null && vb.getOid().startsWith(new OID(config.getPlatformIdOID()))) {
				try {
					info.nodePlatformId = vb.getVariable().toString();
				} catch (Exception e) {
					info.nodePlatformId = "";
					PluginLogger.debug("Failed to read platform id. Error message :" + e.getMessage());
				}
				
			} 

			if (config.getAssetTagOID() != null && vb.getOid().startsWith(new OID(config.getAssetTagOID()))) {
				try {
					info.assetTag = vb.getVariable().toString();
				} catch (Exception e) {
					info.assetTag = "";
					PluginLogger.debug("Failed to read firmware version. Error message :" + e.getMessage());
				}
			}			
		}		
		return info;
	}
	
	/**
	 * Gen2 parse that fills the platform id from the IfPhysAddress binding and the model from
	 * modelOID. Unlike parseDaisychain, a single exception binding makes the whole result null
	 * instead of being skipped.
	 */
	private NodeSysInfo parseModel(SnmpPayloadRespBase response){
		if(response==null || (response.getErrorIndex()>0 ||response.getErrorStatus()>0) || response.getVariableNumber()==0){
			return null;
		}
		NodeSysInfo sysInfo = new NodeSysInfo();
		for(int i=0;i<response.getVariableNumber();i++){
			VariableBinding vb = response.getVariable(i);
			if(vb.isException()){
				return null;
			}
			if (vb.isException() || vb.getOid().startsWith(new OID(ChatsWorthConfig.IfPhysAddress))) {
				sysInfo.nodePlatformId = vb.getVariable().toString();
			}
			if (vb.isException() || vb.getOid().startsWith(new OID(ChatsWorthConfig.modelOID))) {
				sysInfo.deviceModel = "Chatsworth " + vb.getVariable().toString() + " PDU";
				sysInfo.deviceType="PDU";
			}
		}
		return sysInfo;
	}
	
	/**
	 * A probe reading equal to INVALID_UPPER_LIMIT counts as absent (-1), and the method returns
	 * true if at least one probe gives another value. For example, probe 1 at INVALID_UPPER_LIMIT
	 * and probe 2 at 22 gives true. Any exception while reading the values gives false.
	 */
	private boolean checkG2TempSensor(SnmpPayloadRespBase response) {
		if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0) {
			return false;
		}

		int temperature1 = -1;
		int temperature2 = -1;
		try {
			for (int i = 0; i < response.getVariableNumber(); i++) {
				VariableBinding vb = response.getVariable(i);
				if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe1OID))) {
					temperature1 = vb.getVariable().toInt();
					temperature1 = (temperature1 == ChatsWorthConfig.INVALID_UPPER_LIMIT)? -1 : temperature1;
				} else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe2OID))) {
					temperature2 = vb.getVariable().toInt();
					temperature2 = (temperature2 == ChatsWorthConfig.INVALID_UPPER_LIMIT)? -1 : temperature2;
				}
			}

			if (temperature1 == -1 && temperature2 == -1) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Decides on the first binding whose OID falls under any of the sensor's factor OIDs. An
	 * integer, unsigned integer or octet string value means the sensor is present, and any other
	 * type means it is not. No matching binding gives false.
	 */
	private boolean checkG1TempSensor(SnmpPayloadRespBase response, ValItem curSensor) {
		if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0) {
			return false;
		}
		
		for (int i = 0; i < response.getVariableNumber(); i++) {
			VariableBinding vb = response.getVariable(i);
			for (FactorItem item : curSensor.getFactors()) {
				if ((item.getVariableOID() != null) && vb.getOid().startsWith(new OID(item.getVariableOID()))) {				
					Variable v = vb.getVariable();
					if (v instanceof Integer32 || v instanceof UnsignedInteger32 ){
						return true;
					}else if(v instanceof OctetString){
						return true;
					}else{
						return false;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Same rule as checkG2TempSensor, but for one chained PDU whose two probe OIDs are passed in.
	 * Exception bindings are logged and skipped instead of failing the check.
	 */
	private boolean checkDaisyChainTempSensor(SnmpPayloadRespBase response, int[][] tempSensorOIDs) {
		int temperature1 = -1;
		int temperature2 = -1;
		if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0) {
			return false;
		}
		for (int count = 0; count < response.getVariableNumber(); count++) {
			VariableBinding variable = response.getVariable(count);
			if(variable.isException()){
				PluginLogger.debug("Failed to read model name. OID: " + variable.getOid().toString() +
						" Error message :" + variable.toValueString());
				continue;
			}
			if (variable.getOid().startsWith(new OID(tempSensorOIDs[0]))) {
				temperature1 = variable.getVariable().toInt();
				temperature1 = (temperature1 == ChatsWorthConfig.INVALID_UPPER_LIMIT)? -1 : temperature1;
			} else if (variable.getOid().startsWith(new OID(tempSensorOIDs[1]))) {
				temperature2 = variable.getVariable().toInt();
				temperature2 = (temperature2 == ChatsWorthConfig.INVALID_UPPER_LIMIT)? -1 : temperature2;
			}
		}
		if (temperature1 == -1 && temperature2 == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns true at the first of the two humidity bindings whose value is not
	 * INVALID_UPPER_LIMIT. Exception bindings are logged and skipped, and a reply with no valid
	 * reading gives false.
	 */
	private boolean checkDaisyChainHumiditySensor(SnmpPayloadRespBase response, int[][] HumiditySensorsOIDs) {
		if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0) {
			return false;
		}	
		
		for (int count = 0; count < response.getVariableNumber(); count++) {
			VariableBinding vb = response.getVariable(count);
			if(vb.isException()){
				PluginLogger.debug("Failed to read model name. OID: " + vb.getOid().toString() +
						" Error message :" + vb.toValueString());
				continue;
			}
			if (vb.getOid().startsWith(new OID(HumiditySensorsOIDs[0]))
					|| vb.getOid().startsWith(new OID(HumiditySensorsOIDs[1]))) {
				
				int temp = vb.getVariable().toInt();
				if (temp != ChatsWorthConfig.INVALID_UPPER_LIMIT) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Called with the reply to the count request that issue() sent.
	 */
	@Override
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		// Transport errors are reported before the try, so the finally block does not send a
		// second event. Timeouts and USM errors become PluginCommunicationException; all other
		// errors become PluginOperationFailedException.
		if (ctx.error != null) {
			if (ctx.error instanceof SnmpCommunicationException) {
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT
						|| e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR) {
					userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}

			userHandler.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
			return;
		}
		
		// Every return inside the try passes through the finally block. That block hands the
		// handler the collected nodes, or null together with error when error was set. As a
		// result, the outer catch still reports whatever nodes were gathered before the failure.
		List<NodeInfo> nodeList = new ArrayList<NodeInfo>();
		NodeInfo nodeInfo=null;
		NodeCapabilities nodeCapabilities=null;
		NodeSysInfo sysInfo=null;
		Throwable error = null;
		
		try{
			// A readable chain count selects the daisy-chain walk; otherwise Gen1 configs are
			// tried, and then Gen2.
			if (verifyDaisychainCount(response)) {
				int[] var;
				try {
					var = DaisychainConfig.pduChainRoleTable;
					// The walk runs only when the node has no pduId and makes at most
					// daisychainNodeCount getNext calls. var starts at the role table root and is
					// set to each returned row OID, so the next getNext continues after that row.
					// With a count of 3, it visits up to three rows.
					for(int i =0; node.pduId == null && i<daisychainNodeCount; i++){
						String pduid = null;
						int role = -1;
						snmpreq = node.createSnmpReq();
						snmpreq.addVar(var);
						try{
							response = snmpSession.getNext(snmpreq);
						}catch (Exception e) {
							// Setting error before returning makes the finally block report the
							// failure with a null list.
							error = new PluginCommunicationException(e.getMessage());
							return;
						}
						var = null;
						if(response != null){
							for(int j=0; j<response.getVariableNumber(); j++){
								VariableBinding vb = response.getVariable(j);
								if(vb.getOid().startsWith(new OID(DaisychainConfig.pduChainRoleTable))){
									var = vb.getOid().toIntArray();
									role = vb.getVariable().toInt();
									pduid = DaisychainConfig.OIDtoPduID(DaisychainConfig.pduChainRoleTable, vb.getOid().toIntArray());
								}
							}
						}
						// No binding under the role table means the walk has left the table, so
						// enumeration ends with the nodes found so far.
						if(var == null){
							return;
						}
						// A row whose OID yields no PDU id is skipped, but var has still moved
						// past it.
						if(pduid==null){
							continue;
						}
						
						int[] micoid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduMicTable, pduid);
						int[] modeloid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduModelTable, pduid);
						int[] nameoid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduNameTable, pduid);
						snmpreq = node.createSnmpReq();
						snmpreq.addVar(micoid);
						snmpreq.addVar(modeloid);
						snmpreq.addVar(nameoid);
						
						try{
							response = snmpSession.get(snmpreq);
						}catch (Exception e) {
							response = null;
						}
						
						// A failed get leaves response null; parseDaisychain then returns null and
						// this PDU is skipped.
						sysInfo = parseDaisychain(response, micoid, modeloid, nameoid);
						if(sysInfo==null){
							continue;
						}
						
						// Only non-primary PDUs get a distinguished name, built from their PDU id.
						if(role != DaisychainConfig.ROLE_PRIMARY){
							sysInfo.distinguishedName = ChatsWorthConfig.CHATSWORTH_DN_PREFIX + pduid;
						}
						
						nodeCapabilities = new NodeCapabilities();
						nodeCapabilities.addCapability(ChatsWorthConfig.power);
						nodeCapabilities.addCapability(ChatsWorthConfig.realTimeMonitoring);
						nodeCapabilities.addCapability(ChatsWorthConfig.outletStateMonitoring);
						nodeCapabilities.addCapability(ChatsWorthConfig.realTimeOutletMonitoring);
						
						if(node.reportInletTemp == true){	
							// Temperature is checked with sensor-table indexes 1 and 3 for this
							// PDU; a failed get just leaves inletTempMonitoring off.
							int[][] tempSensorOIDs=new int[2][]; 
							tempSensorOIDs[0] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable, 1, pduid);
							tempSensorOIDs[1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable, 3, pduid);
							snmpreq = node.createSnmpReq();
							snmpreq.addVar(tempSensorOIDs[0]);
							snmpreq.addVar(tempSensorOIDs[1]);  
							try{
								response=snmpSession.get(snmpreq);
								if(checkDaisyChainTempSensor(response, tempSensorOIDs)){
									nodeCapabilities.addCapability(ChatsWorthConfig.inletTempMonitoring);
								}
							}catch(Exception e){
								
							}
						}
						// Humidity is always probed, unlike temperature, which depends on
						// reportInletTemp; here indexes 2 and 4 are used.
						int[][] HumiditySensorsOIDs=new int[2][]; 
						HumiditySensorsOIDs[0] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable, 2, pduid);
						HumiditySensorsOIDs[1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable, 4, pduid);
						snmpreq = node.createSnmpReq();
						snmpreq.addVar(HumiditySensorsOIDs[0]);
						snmpreq.addVar(HumiditySensorsOIDs[1]);
						try{
							response = snmpSession.get(snmpreq);
							if(checkDaisyChainHumiditySensor(response, HumiditySensorsOIDs)){
								nodeCapabilities.addCapability(ChatsWorthConfig.humidityMonitoring);
							}
						}catch(Exception e){
						
						} 
						
						nodeInfo = new NodeInfo();
						nodeInfo.sysInfo = sysInfo;
						nodeInfo.caps = nodeCapabilities;
						nodeList.add(nodeInfo);
						
					}
				} catch (Exception e) {
					return;
				}
				return;
			}else{
				//First check to see if PDU from Legacy Gen-1 devices
				try{
					// A failed config read is treated the same as having no configs, so control
					// falls through to the Gen2 probe.
					configs =ChatsWorthConfig.readConfig();
				}catch(PluginOperationFailedException e){
					configs =null;
				}
				if (configs != null && configs.size()!=0) {
					
					// Each matching config adds its own node, so several matching configs can
					// produce several entries.
					for (configIdx = 0; configIdx < configs.size(); configIdx++) {

						DeviceConfig config = configs.get(configIdx);	
						String model = null;
						
						if (config.getDeviceModelOID() != null && config.getDeviceModelRegEx() != null) {
							model = modelCode.get(config.getDeviceModelOID());

							// On a cache miss, the model OID is read and stored under that OID. A
							// failed get records null and skips this config.
							if (model == null) {
								snmpreq = node.createSnmpReq();
								snmpreq.addVar(new OID(config.getDeviceModelOID()).toIntArray());
								
								response = null;
								try {
									response = snmpSession.get(snmpreq);
								} catch (Exception e) {
								}
								if (response == null) {
									modelCode.put(config.getDeviceModelOID(), null);
									continue;
								}
								
								// If no binding matches, model stays null and parseGen1Model
								// rejects the config.
								for (int j = 0; j < response.getVariableNumber(); j++) {
									VariableBinding vb = response.getVariable(j);
									
									if(vb.isException()){
										continue;
									}
									
									if (vb.getOid().startsWith(new OID(config.getDeviceModelOID()))) {
										model = vb.getVariable().toString();
										
										modelCode.put(config.getDeviceModelOID(), model);
										break;
									}
								}	
							}
							
							sysInfo = parseGen1Model(model, config);
							if(sysInfo==null){
								continue;
							}
							
							// Gen1 nodes get only power, plus inletTempMonitoring when some
							// temperature sensor answers.
							nodeCapabilities = new NodeCapabilities();
							nodeCapabilities.addCapability(ChatsWorthConfig.power);	
							if (node.reportInletTemp) {
								boolean inletCapability = false;
								int sensorIndex = 0;
								Vector<ValItem> sensors = config.getTempSensors();
								ValItem curSensor;
								// Every sensor is queried even after one passes; a send failure
								// for one sensor just leaves that sensor uncounted.
								if (sensors.size() != 0) {
									for (; sensorIndex < sensors.size(); sensorIndex++) {
										curSensor = sensors.get(sensorIndex);
										snmpreq = node.createSnmpReq();
										for (FactorItem item : curSensor.getFactors()) {
											if (item.getVariableOID() != null) {
												snmpreq.addVar(new OID(item.getVariableOID()).toIntArray());
											}
										}
										try {
											response = snmpSession.get(snmpreq);
											if (checkG1TempSensor(response, curSensor)) {
												inletCapability = true;
											}
										} catch (Exception e) {
											
										}									
									}
								}
								
								if (inletCapability) {
									nodeCapabilities.addCapability(ChatsWorthConfig.inletTempMonitoring);
								}
							} 	
							
							nodeInfo = new NodeInfo();
							nodeInfo.sysInfo = sysInfo;
							nodeInfo.caps = nodeCapabilities;
							nodeList.add(nodeInfo);
						}
					}
					
					//Already got G1 device info. No need to go on
					if(!nodeList.isEmpty()){
						return;
					}
				}
				
				//No G1 device found. Continue to handle gen-2 device
				
				snmpreq = node.createSnmpReq();
				// The Gen2 probe reads the model and the interface physical address, which
				// parseModel uses as the platform id.
				snmpreq.addVar(ChatsWorthConfig.modelOID);
				snmpreq.addVar(ChatsWorthConfig.IfPhysAddress);
				
				response=null;
				try{
					response=snmpSession.get(snmpreq);
				}catch(Exception e){
					// On a send failure, response stays null, parseModel returns null, and the
					// return below reports this error.
					error = new PluginCommunicationException(e.getMessage());
				}

				sysInfo = parseModel(response);
				if(sysInfo==null){
					return;
				}
				
				
				nodeCapabilities = new NodeCapabilities();
				nodeCapabilities.addCapability(ChatsWorthConfig.power);
				nodeCapabilities.addCapability(ChatsWorthConfig.realTimeMonitoring);
				nodeCapabilities.addCapability(ChatsWorthConfig.outletStateMonitoring);
				nodeCapabilities.addCapability(ChatsWorthConfig.realTimeOutletMonitoring);
				if(node.reportInletTemp == true){
					snmpreq = node.createSnmpReq();
					// The temperature unit is requested too, but checkG2TempSensor only looks at
					// the two probes.
					snmpreq.addVar(ChatsWorthConfig.temperatureProbe1OID);
					snmpreq.addVar(ChatsWorthConfig.temperatureProbe2OID);
					snmpreq.addVar(ChatsWorthConfig.temperatureUnitOID);
					try{
						response = snmpSession.get(snmpreq);
						if (checkG2TempSensor(response)) {
							nodeCapabilities.addCapability(ChatsWorthConfig.inletTempMonitoring);
						}
					}catch (Exception e) {
						
					}
				}
				
				
				// The single Gen2 node is added before the return, so the finally block reports a
				// one-element list.
				nodeInfo = new NodeInfo();
				nodeInfo.sysInfo = sysInfo;
				nodeInfo.caps = nodeCapabilities;
				nodeList.add(nodeInfo);
							
				return;
			}
		}catch(Exception e){
			PluginLogger.debug("Failed to enumerate device(s). Error message :" + e.getMessage());
			return;
		}finally{
			// Converts the list to an array for the handler; when error is set, the list is
			// dropped and null is passed instead.
			userHandler.handleEvent(error == null ? nodeList.toArray(new NodeInfo[0]) : null, error);
		}
	}
	

	
}
