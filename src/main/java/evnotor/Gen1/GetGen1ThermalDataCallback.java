/*
 * Reads device temperature over SNMP, one configured temperature sensor at a time. issue sends the
 * first sensor's request asynchronously, and onResponse computes it, then reads the remaining
 * sensors with blocking gets on the same session. Each sensor's value is the product of its
 * factors, stored in sensorData at sensorIndex. When the sum option is 1, the non-null readings
 * are averaged and converted from Fahrenheit if node.isCelsius is false. That flag is whatever the
 * sys-info read last set, or its default. The rounded result fills every field of
 * ThermalMeasurementData.
 */
package evnotor.Gen1;

import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.math.BigDecimal;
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

public class GetGen1ThermalDataCallback implements SnmpGetResponseListener {
	ChatsWorthPduNodeMgmt node;
	DeviceConfig config;
	Vector<ValItem> sensors;
	ValItem curSensor;
	NodeCommEventHandler userHandler;
	SnmpBaseImpl snmpSession;
	SnmpPayloadReqBase snmpreq;
	int sensorIndex = 0;				//current sensor index being call
	/**
	 * Maps factor names to values for the sensor being computed. It is filled with constants while
	 * building a request and with readings while parsing, and cleared before each later sensor.
	 */
	HashMap<String, Float> factorTb = new HashMap<String, Float>();
	/**
	 * A null entry marks a sensor whose reply matched none of its OIDs, and it is left out of the
	 * average.
	 */
	Float[] sensorData;					//Array to store data from all sensors
	
	public void issue(NodeCommEventHandler callerCallback,
			ChatsWorthPduNodeMgmt node) {
		userHandler = callerCallback;
		this.node = node;
		config = node.gen1Config;
		try {
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			sensors = config.getTempSensors();
			// With no temperature sensors configured, an empty ThermalMeasurementData is reported
			// as success without any SNMP request.
			if(sensors.size()==0){
				ThermalMeasurementData nodeData = new ThermalMeasurementData();
				callerCallback.handleEvent(nodeData, null);
				return;	
			}
			sensorData = new Float[sensors.size()];
			curSensor = sensors.get(sensorIndex);
			// OID factors go into the request, and constant factors are parsed now, so a
			// non-numeric constant throws into the catch below.
			for(FactorItem item : curSensor.getFactors())
			{
				if(item.getVariableOID() != null)
					snmpreq.addVar(new OID(item.getVariableOID()).toIntArray());
				else if(item.getConstValue() != null)
				{
					factorTb.put(item.getName(), Float.parseFloat(item.getConstValue()));
				}
			}
			// The reply for sensor 0 arrives in onResponse.
			snmpSession.asynGet(snmpreq, this, null);
		} catch (Exception e) {
			PluginLogger.error("[" + node.address + "] snmp lib exception: "
					+ e.getMessage());
			userHandler.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}

	/**
	 * Matches bindings to the current sensor's factors by OID prefix, records each number under
	 * its factor name, and multiplies the factors into sensorData[sensorIndex]. If no binding
	 * matched, the slot becomes null.
	 */
	void calcResponse(SnmpPayloadRespBase response){
		Float value = null;
		boolean flag = false;
		for (int i = 0; i < response.getVariableNumber(); i++) {
			VariableBinding vb = response.getVariable(i);
			for(FactorItem item : curSensor.getFactors())
			{
				if(item.getVariableOID() != null && vb.getOid().startsWith(new OID(item.getVariableOID())))
				{
					Variable v = vb.getVariable();
					value = null;
					// OctetString values must hold decimal text, and types other than integers and
					// octet strings throw IllegalStateException, reported as an operation failure.
					if (v instanceof Integer32 || v instanceof UnsignedInteger32){
						value = (float) v.toInt();
						flag = true;
					}else if (v instanceof OctetString){
						value = Float.parseFloat(v.toString());
						flag = true;
					}else{
						throw new IllegalStateException("Invalid variable type");
					}
					factorTb.put(item.getName(), value);
				}
			}
		}
		if(!flag)
		{
			sensorData[sensorIndex] = null;
			return;
		}
		Float cursensordata = 1f;
		if(curSensor.getFormula() != null)
		{
			//For formula, currently it only support multiplier
			String[] factors = curSensor.getFormula().split("\\*");
			// Names split on '*' are trimmed and looked up, and a name missing from factorTb makes
			// the unboxing throw.
			for(String factor : factors)
			{
				cursensordata *= factorTb.get(factor.trim());
			}
		}
		else		//support multiplie factors for one sensor
		{
			// With no formula, all values in factorTb are multiplied, constants included.
			Set<String> keys = factorTb.keySet();
			for(String key : keys)
			{
				cursensordata *= factorTb.get(key);
			}
		}
		sensorData[sensorIndex] = cursensordata;
	}
	
	@Override
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		// Timeouts and USM errors are communication problems, and every other transport error is
		// an operation failure.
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
		// A PDU error index or status fails the read, and only the authorization status maps to a
		// communication exception.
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
		ThermalMeasurementData nodeData = null;
		try { 
			calcResponse(response);
			// Later sensors are fetched synchronously with a fresh request and cleared factorTb
			// each, and any error stops the whole read with no partial result.
			while(sensorIndex<sensors.size()-1)
			{
				try{
					curSensor = sensors.get(++sensorIndex);
					factorTb.clear();
					snmpreq = node.createSnmpReq();
					for(FactorItem item : curSensor.getFactors())
					{
						if(item.getVariableOID() != null)
							snmpreq.addVar(new OID(item.getVariableOID()).toIntArray());
						else if(item.getConstValue() != null)
						{
							factorTb.put(item.getName(), Float.parseFloat(item.getConstValue()));
						}
					}
					SnmpPayloadRespBase resp = snmpSession.get(snmpreq);
					if (resp.getErrorIndex() > 0) {
						userHandler.handleEvent(null,
								new PluginOperationFailedException("Response error:"+resp.getErrorText()));
						return;
					} else if (resp.getErrorStatus() > 0) {
						if(resp.getErrorStatus()==ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR)
						{
							userHandler.handleEvent(null,
									new PluginCommunicationException("Response error status message:"+resp.getErrorStatusText()));
							return;
						}
						userHandler.handleEvent(null,
								new PluginOperationFailedException("Response error status message:"+resp.getErrorStatusText()));
						return;
					}
					calcResponse(resp);
				}catch(Exception e)
				{
					PluginLogger.error("[" + node.address + "] snmp lib exception: "+ e.getMessage());
					userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
					return;
				}
			}
			// Sum option 1 is the only one handled, and other values report the operation as
			// unsupported.
			if (config.getTempSumOpt() == 1) {
				float total = 0;
				int readSensors = 0;
				for(Float sensordata: sensorData)
				{
					if(sensordata != null)
					{
						total += sensordata;
						readSensors++;
					}
				}
				// If every sensor came back null, nothing can be averaged, which also keeps the
				// division below from using zero.
				if(readSensors == 0)
				{
					userHandler.handleEvent(null,
							new PluginOperationFailedException("No sensor data is read from device"));
					return;
				}
				// Averages only the sensors that returned data, so readings 20, null and 24 give
				// 44/2 = 22.
				total = total/readSensors;
				
				//Convert unit base on node.isCelsius which get from sysinfo 
				if(!node.isCelsius)
				{
					// Fahrenheit to Celsius, for example (77-32)/1.8 = 25.
					total = (float) ((total - 32.0F) / 1.8);
				}
				
				int tempValueInt = 0; 
				try{
					// Rounds half up, so 22.5 becomes 23. A NaN total makes BigDecimal throw and
					// falls back to the cast.
					tempValueInt = new BigDecimal( total ).setScale( 0, BigDecimal.ROUND_HALF_UP ).intValue();
				}catch(Exception e)
				{
					tempValueInt = (int) total;
				}
				nodeData = new ThermalMeasurementData();
				// One averaged reading is reported, so avg, max, min and current all hold the same
				// value.
				nodeData.avgValue = tempValueInt;
				nodeData.maxValue = tempValueInt;
				nodeData.minValue = tempValueInt;
				nodeData.currentValue = tempValueInt;
				userHandler.handleEvent(nodeData, null);
				return;
			} else {
				userHandler
						.handleEvent(null,
								new PluginUnsupportedOperationException());
				return;
			}
		} catch (Exception e) {
			// Covers anything thrown while computing the first sensor or averaging.
			userHandler.handleEvent(null, new PluginOperationFailedException(e
					.getMessage()));
			return;
		}
	}

}
