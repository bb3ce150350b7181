/*
 * Reads each configured temperature sensor of a node over SNMP and reduces it to one number by
 * multiplying its factors. issue() sends the first sensor's OIDs asynchronously with this object
 * as listener, and onResponse() checks the reply for errors. calcResponse() then fills the factor
 * table and computes the value, after which the remaining sensors are fetched one by one with
 * blocking gets on the same session. The fields carry state between these calls, and sensorIndex
 * is never reset, so an instance serves one read. The caller's handler learns only success or
 * failure; the computed values stay in sensorData.
 */
package evnotor.Gen1;

import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.HashMap;
import java.util.Set;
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

public class CheckGen1ThermalSensorCallback implements SnmpGetResponseListener {
	ChatsWorthPduNodeMgmt node;
	DeviceConfig config;
	Vector<ValItem> sensors;
	ValItem curSensor;
	NodeCommEventHandler userHandler;
	SnmpBaseImpl snmpSession;
	SnmpPayloadReqBase snmpreq;
	/**
	 * Position of curSensor in sensors and of its slot in sensorData; issue() relies on it still
	 * being 0.
	 */
	int sensorIndex = 0;
	
	/*
	 * Factor values by factor name; sensorData holds the calculated value of each sensor,
	 * or "null" when no value could be read for it
	 */
	HashMap<String, Float> factorTb = new HashMap<String, Float> ();
	Float[] sensorData;

	/**
	 * Entry point. An empty sensor list is reported as failure with a null exception and no SNMP
	 * traffic. Otherwise it opens a session and builds a request holding the OID of each variable
	 * factor of sensor 0. It seeds factorTb with that sensor's constant factors and hands the
	 * request to asynGet with this as listener, so processing continues in onResponse.
	 */
	public void issue(NodeCommEventHandler callerCallback, ChatsWorthPduNodeMgmt node) {
		this.userHandler = callerCallback;
		this.node = node;
		this.config = this.node.gen1Config;
		sensors = this.config.getTempSensors();

		if (sensors.size() == 0){
			callerCallback.handleEvent(false, null);
			return;
		}
		
		try{
			this.snmpSession = node.createSnmpSession();
			
			this.snmpreq = node.createSnmpReq();
			
			// One slot per sensor, indexed like sensors; a slot stays null until calcResponse
			// stores a value in it.
			sensorData = new Float[sensors.size()];
			this.curSensor = sensors.get(this.sensorIndex);
			
			for(FactorItem item: curSensor.getFactors()){
				if (item.getVariableOID() != null)
					this.snmpreq.addVar(new OID(item.getVariableOID()).toIntArray()); //for SNMP lib, the OID
				else if (item.getConstValue() != null){
					// Constants need no SNMP read; text that is not a number makes parseFloat
					// throw, and the catch below reports that as an operation failure.
					this.factorTb.put(item.getName(), Float.parseFloat(item.getConstValue()));
				}
			}
			this.snmpSession.asynGet(this.snmpreq, this, null);
		}catch(Exception e){
			PluginLogger.error("["+node.address+"] snmp lib exception: " + e.getMessage());
			
			this.userHandler.handleEvent(false, new PluginOperationFailedException(e.getMessage()));
			return;
		}
	}
	
	/**
	 * Copies every returned binding whose OID starts with a variable factor's OID into factorTb
	 * under that factor's name, so a later matching binding overwrites an earlier one. It then
	 * stores the product of the factors in sensorData at sensorIndex.
	 */
	private void calcResponse(SnmpPayloadRespBase response) {
		//1, put the response data into factor table
		boolean flag = false;
		for(int i=0;i<response.getVariableNumber();i++){
			VariableBinding vb = response.getVariable(i);

			for(FactorItem item: curSensor.getFactors()){
				if (item.getVariableOID() != null){
					if ( vb.getOid().startsWith( new OID(item.getVariableOID()) )){
						 Variable v = vb.getVariable();
						 Float value = null;
						 // Integer types convert directly and an OctetString must hold numeric
						 // text or parseFloat throws; any other type throws IllegalStateException,
						 // and both errors end as a failed event in onResponse.
						 if (v instanceof Integer32 || v instanceof UnsignedInteger32){
							value = (float) v.toInt();
							flag = true;
						 }else if (v instanceof OctetString){
							 value = Float.parseFloat(v.toString());
							 flag = true;
						 }else{
							throw new IllegalStateException("Invalid variable type");
						 }
						 
						 this.factorTb.put(item.getName(), value);
					}
				}
			}			
		}// end of each variable
		
		if (!flag){ //invalid formula or physical sensor
			this.sensorData[sensorIndex] = null;
			return;
		}
		
		// Starts at 1 so that the loop below yields the plain product of the factors.
		Float cursensordata = 1f;
		// With a formula only the names between '*' are used, trimmed; e.g. "raw * scale" with raw
		// read as 235 and constant scale 0.1 gives 1 × 235 × 0.1 = 23.5. A name absent from
		// factorTb unboxes null and throws, failing the whole read.
		if (curSensor.getFormula() != null){
			//calculate the sensor value
			String[] factors = curSensor.getFormula().split("\\*");
			for (String factor: factors){
				cursensordata *= this.factorTb.get(factor.trim());
			}
		}else{
			//forumla is null, just multiply them together.
			Set<String> keys = this.factorTb.keySet();
			// Without a formula every entry of factorTb is multiplied, constants and read values
			// alike.
			for (String key: keys){
				cursensordata = cursensordata * this.factorTb.get(key);
			}
		}
		this.sensorData[sensorIndex] = cursensordata;
		return;
	}
	
	@Override
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		// Transport error on the asynchronous get: timeout and USM errors become a communication
		// exception, any other error an operation failure.
		if (ctx.error != null){
			if (ctx.error instanceof SnmpCommunicationException){
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT 
						|| e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR){
					this.userHandler.handleEvent(false, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}
			
			this.userHandler.handleEvent(false, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
			return;
		}

		// Device-side errors are checked in this order, error index first and then error status;
		// only the authorization status is reported as a communication problem.
		if (response.getErrorIndex() > 0){
			this.userHandler.handleEvent(false, new PluginOperationFailedException("Response error:" + response.getErrorText()));
			return;
		}

		if (response.getErrorStatus() > 0){
			if (response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR){
				this.userHandler.handleEvent(false, new PluginCommunicationException("Response error status message:"+response.getErrorStatusText()));
				return;
			}else{
				this.userHandler.handleEvent(false, new PluginOperationFailedException("Response error status message:"+response.getErrorStatusText()));
				return;
			}
		}
		
		try{
			// Computes sensor 0; the loop below handles the rest synchronously on this callback.
			calcResponse(response);
			
			//read the remaining sensors one by one
			while (this.sensorIndex<this.sensors.size()-1){
				try{
					// The pre-increment moves to the next sensor before reading, so calcResponse
					// writes to the matching slot. Clearing factorTb keeps the previous sensor's
					// factors out of this product.
					this.curSensor = this.sensors.get(++this.sensorIndex);
					this.factorTb.clear();
					this.snmpreq = this.node.createSnmpReq();
					
					for(FactorItem item: curSensor.getFactors()){
						if (item.getVariableOID() != null)
							this.snmpreq.addVar(new OID(item.getVariableOID()).toIntArray()); //for SNMP lib, the OID
						else if (item.getConstValue() != null){
							this.factorTb.put(item.getName(), Float.parseFloat(item.getConstValue()));
						}
					}
					
					// Blocking get on the session opened by issue(); any exception here is logged
					// and reported as an operation failure by the catch below.
					SnmpPayloadRespBase resp = snmpSession.get(snmpreq);
					if (resp.getErrorIndex() > 0){
						this.userHandler.handleEvent(false, new PluginOperationFailedException("Response error:" + resp.getErrorText()));
						return;
					}

					if (resp.getErrorStatus() > 0){
						if (resp.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR){
							this.userHandler.handleEvent(false, new PluginCommunicationException("Response error status message:"+resp.getErrorStatusText()));
							return;
						}else{
							this.userHandler.handleEvent(false, new PluginOperationFailedException("Response error status message:"+resp.getErrorStatusText()));
							return;
						}
					}					
					
					calcResponse(resp);
				}catch(Exception e){
					PluginLogger.error("["+this.node.address+"] snmp lib exception: " + e.getMessage());
					
					this.userHandler.handleEvent(false, new PluginOperationFailedException(e.getMessage()));
					return;
				}                       			
			}
			
			//check if there is sumation option on the tempsensors
			if (this.config.getTempSumOpt() == 1){ //sumation is not supported for chatsworth gen1
				boolean flag = false;
				for (Float sensordata: this.sensorData){
					if (sensordata != null){
						flag = true;
						break;
					}
				}
				
				if (flag)
					this.userHandler.handleEvent(true, null);
				else
					this.userHandler.handleEvent(false, new PluginOperationFailedException("No sensor data is read from device"));
				return;
			}
			
			this.userHandler.handleEvent(false, new PluginUnsupportedOperationException());
		}catch(Exception e){
			// Receives failures from the first calcResponse, such as unparsable text, an
			// unsupported variable type or a formula name without a value.
			this.userHandler.handleEvent(false, new PluginOperationFailedException(e.getMessage()));
		}
		
		return;
	}
}
