/*
 * Turns one SNMP get response from a ChatsWorth PDU into a ThermalMeasurementData. Failed requests
 * and SNMP errors go to the caller's handler as exceptions. Otherwise it reads the two probe
 * temperatures and the temperature unit, and converts Fahrenheit to Celsius. The readings from
 * both probes are reduced to whole-degree average, maximum and minimum values. A result reaches
 * the handler only if every binding was parsed; any read failure is reported as an operation
 * failure instead.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetThermalDataCallback implements SnmpGetResponseListener {

	/**
	 * Overwritten from the callback context on every response.
	 */
	ChatsWorthPduNodeMgmt node;

	@SuppressWarnings("deprecation")
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {

		CallbackContext context = (CallbackContext) ctx.userObj;
		NodeCommEventHandler nceh = context.callerCallback;
		node = context.node;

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
		
		int measurementUnit = -1;	// temperature unit reported by the PDU (0: Fahrenheit, -1: not read)
		int temperature1 = -1;
		int temperature2 = -1;
		float floatAvg = 0;
		float floatMax = 0;
		float floatMin = 0;
		ThermalMeasurementData nodeData = null;

		try {
			// Unlike the real-time callback, a single unreadable binding aborts the whole reading.
			// The failure is reported, and nodeData stays null, so the finally block sends nothing
			// more.
			try {
				for (int var = 0; var < response.getVariableNumber(); var++) {
					VariableBinding vb = response.getVariable(var);

					if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe1OID))) {
						temperature1 = vb.getVariable().toInt();
						temperature1 = ((temperature1 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : temperature1);		// 65535 means no reading

					} else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe2OID))) {
						temperature2 = vb.getVariable().toInt();
						temperature2 = ((temperature2 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : temperature2);		// 65535 means no reading

					} else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureUnitOID))) {
			            	measurementUnit = vb.getVariable().toInt();
					}
				}
				// Created only after every binding has been read, so a non-null nodeData means
				// parsing succeeded.
				nodeData = new ThermalMeasurementData();
			} catch (Exception e) {
				nceh.handleEvent(null,new PluginOperationFailedException(e.getMessage()));
				return;
			}

			// convert Fahrenheit readings to Celsius; unknown unit invalidates the readings
			if (measurementUnit == 0) {
				if (temperature1 != -1) {
					// Values are in hundredths of a degree. For example, 7700 Fahrenheit gives
					// (7700 - 3200) / 1.8 = 2500, which is 25.00 Celsius.
					temperature1 = (int) (((double) temperature1 - 3200) / 1.8d);
				}

				if (temperature2 != -1) {
					temperature2 = (int) (((double) temperature2 - 3200) / 1.8d);
				}
			} else if (measurementUnit == -1) {
				temperature1 = -1;
				temperature2 = -1;
			}
						
			boolean isTempAvailable = false;			
			
			if(temperature1 != -1) {
				isTempAvailable = true;			
				if (temperature2 != -1) {	
					// Averaging and dividing by 100 are done in one step. For example, 2500 and
					// 2700 give 5200 / 200 = 26.0 degrees.
					floatAvg = ((float) temperature1 + temperature2) / 200.0f;
					floatMax = temperature1 > temperature2 ? (temperature1 / 100f)  : (temperature2 / 100f);
					floatMin = temperature1 < temperature2 ? (temperature1 / 100f)  : (temperature2 / 100f);
				}
				else 
				{
					// With only one probe reading, the average, maximum and minimum all equal that
					// reading.
					floatAvg = floatMax = floatMin = (temperature1 / 100f);
				}
			}
			else 
			{
				if (temperature2 != -1) {
					isTempAvailable =true;
					floatAvg = floatMax = floatMin =  (temperature2 / 100f);
				} 
			}
			
			if(isTempAvailable)
			{
				// Each value is rounded half up to whole degrees. For example, 25.5 becomes 26,
				// and currentValue is set to the average.
				nodeData.currentValue = nodeData.avgValue = new BigDecimal(floatAvg).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				nodeData.maxValue  = new BigDecimal(floatMax).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				nodeData.minValue  = new BigDecimal(floatMin).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			}
			else
			{
				// If neither probe gives a reading, all four values are -1.
				nodeData.currentValue = nodeData.avgValue = nodeData.maxValue = nodeData.minValue = -1;
			}
		} catch (Exception e) {
			PluginLogger.debug("Failed to read temperature. Error message :" + e.getMessage());
			return;
		} finally {
			// nodeData is null only when parsing failed, and that failure was already reported, so
			// the handler is not called twice.
			if (nodeData != null)
				nceh.handleEvent(nodeData, null);
		}

	}

}
