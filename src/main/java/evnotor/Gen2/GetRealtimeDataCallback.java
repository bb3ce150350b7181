/*
 * Turns one SNMP get response from a ChatsWorth PDU into a PduRealTimeInfo holding probe
 * temperatures and humidities, outlet states, total branch power and per-outlet power. onResponse
 * first maps transport and SNMP errors to plugin exceptions. Otherwise it parses the first
 * response, then makes blocking node.snmp.get calls in turn for probe names, branch powers, branch
 * power factors and branch voltages. summarizeOutletData then combines the per-outlet currents
 * with their branch's power factor and voltage. The callback keeps its arrays as fields between
 * these steps. Once parsing starts, the finally block hands data to the caller even when a later
 * step fails or returns early.
 */
package evnotor.Gen2;

import evnotor.CallbackContext;
import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.CommonSensorInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduPhaseInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Date;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetRealtimeDataCallback implements SnmpGetResponseListener {

	/**
	 * Built once in the constructor from the outlet and sensor arrays below; it is the object
	 * passed to the caller's handler.
	 */
	PduRealTimeInfo data;
	ChatsWorthPduNodeMgmt node;

	PduOutletInfo[] outletInfo;

	PduPhaseInfo[] phaseInfo;

	CommonSensorInfo[] temperatureInfo;

	CommonSensorInfo[] humidityInfo;
	
	int[] currents = null; 	// outlet current values retrieved from device
	int[] branchPowers = null; 	// branch power values retrieved from device
	int[] branchPowerFactors = null; 	// branch power factor values retrieved from device
	int[] branchVoltages = null; 	// branch voltage values retrieved from device

	@SuppressWarnings({ "deprecation" })
	public GetRealtimeDataCallback(ChatsWorthPduNodeMgmt node) {
		this.node = node;

		// The branch arrays are sized from node.branchNumber and later indexed by the position of
		// each OID in node.branchPowerFactorOIDs and node.branchVoltageOIDs, so those OID lists
		// must not be longer than branchNumber.
		currents = new int[node.outletNumber];
		branchPowers = new int[node.branchNumber];
		branchPowerFactors = new int[node.branchNumber];
		branchVoltages = new int[node.branchNumber];
		phaseInfo = new PduPhaseInfo[0];

		outletInfo = new PduOutletInfo[node.outletNumber];
		for (int i = 0; i < node.outletNumber; i++) {
			outletInfo[i] = new PduOutletInfo();
			// Outlet indexes are 1-based: array slot 0 holds outlet 1.
			outletInfo[i].index = i + 1;

		}

		// Exactly two probes are tracked; slot 0 is filled from the probe 1 OIDs and slot 1 from
		// the probe 2 OIDs.
		temperatureInfo = new CommonSensorInfo[2];
		humidityInfo = new CommonSensorInfo[2];
		for (int i = 0; i < 2; i++) {
			temperatureInfo[i] = new CommonSensorInfo();
			humidityInfo[i] = new CommonSensorInfo();
		}

		data = new PduRealTimeInfo(-1, 1, phaseInfo, node.outletNumber,
				outletInfo, temperatureInfo, humidityInfo, new Date());
	}

	// derives each outlet's power from its current and its branch's power factor and voltage
	void summarizeOutletData(PduOutletInfo[] nodeData) {
		// Loops over currents.length. After an outlet current binding this is the number of
		// comma-separated entries received, not node.outletNumber.
		for (int outletIndex = 0; outletIndex < currents.length; outletIndex++) {
			// findBranch gives a 1-based branch number, so 1 is subtracted to index the branch
			// arrays.
			int branch = node.findBranch(node.modelName, outletIndex + 1).branch - 1;

			int powerFactor = -1;
			int current = -1;
			int voltage = -1;
			float power = -1;

			current = currents[outletIndex];

			powerFactor = branchPowerFactors[branch];

			voltage = branchVoltages[branch];

			// If current, power factor or voltage is -1, power stays -1 and the outlet reports
			// unknown power.
			if (current != -1 && powerFactor != -1 && voltage != -1) {
				// The product is computed in int arithmetic and truncated before widening to
				// float. For example, current 25, power factor 90 and voltage 2300 give 5175000 /
				// 1000 = 5175.
				power = ((current * powerFactor * voltage) / 1000);
			}

			nodeData[outletIndex].power = (int) power;
			// The power value is divided by 100 and the voltage value by 10 when scaled, so both
			// are stored as raw integers.
			nodeData[outletIndex].powerUnitDivisor = 100;

			nodeData[outletIndex].voltage = voltage;
			nodeData[outletIndex].voltageUnitDivisor = 10;
		}
	}

	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {

		// Assumes the request was sent with a CallbackContext as its user object; it carries the
		// handler that receives either the result or an exception.
		CallbackContext context = (CallbackContext) ctx.userObj;
		NodeCommEventHandler nceh = context.callerCallback;

		// Timeouts and USM errors are reported as communication failures. Every other transport
		// error is reported as an operation failure.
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

		// A non-zero error index or error status means the agent rejected the request. Only an
		// authorization error status is treated as a communication failure.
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

		int measurementUnit = -1; // temperature unit reported by the PDU (0: Fahrenheit, -1: not read)

		try {
			// Each binding is matched by OID prefix against the known probe, unit, current and
			// state OIDs. A binding that matches none of them is ignored.
			for (int var = 0; var < response.getVariableNumber(); var++) {
				VariableBinding vb = response.getVariable(var);

				if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe1OID))) {
					int temp1;
					try
					{
						temp1 = vb.getVariable().toInt();	
					} catch (Exception e) {
						PluginLogger.debug("Failed to read temperatire on probe 1. Error message :" + e.getMessage());
						temp1 = ChatsWorthConfig.INVALID_UPPER_LIMIT;	// unknown value
					}
					
					// A reading equal to INVALID_UPPER_LIMIT, or one that could not be converted,
					// becomes -1 (unknown).
					temp1 = ((temp1 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : temp1);
					temperatureInfo[0].value = temp1;
					// A divisor of 100 means the stored value is in hundredths.
					temperatureInfo[0].valueUnitDivisor = 100;
				} else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureProbe2OID))) {
					int temp2;
					try
					{
						temp2 = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger.debug("Failed to read temperatire on probe 2. Error message :" + e.getMessage());
						temp2 = ChatsWorthConfig.INVALID_UPPER_LIMIT;	// unknown value
					}
					
					temp2 = ((temp2 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : temp2);
					temperatureInfo[1].value = temp2;
					temperatureInfo[1].valueUnitDivisor = 100;
				} else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.humidityProbe1OID))) {
					int humid1;
					try
					{
						humid1 = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger.debug("Failed to read humidity on probe 1. Error message :" + e.getMessage());
						humid1 = ChatsWorthConfig.INVALID_UPPER_LIMIT;	// unknown value
					}
					humid1 = ((humid1 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : humid1);
					
					humidityInfo[0].value = humid1;
					humidityInfo[0].valueUnitDivisor = 100;
				} else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.humidityProbe2OID))) {
					int humid2;
					try {
						humid2 = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger.debug("Failed to read humidity on probe 2. Error message :" + e.getMessage());
						humid2 = ChatsWorthConfig.INVALID_UPPER_LIMIT;	// unknown value
					}
					
					humid2 = ((humid2 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : humid2);
					
					humidityInfo[1].value = humid2;
					humidityInfo[1].valueUnitDivisor = 100;
				}

				// temperature unit, used to convert the probe temperatures
				else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.temperatureUnitOID))) {
					try
					{
						// If the unit is never read, measurementUnit stays -1, and both
						// temperatures are later cleared to -1.
						measurementUnit = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger.debug("Failed to read measurement unit, take Celsius for default. Error message :" + e.getMessage());
					}
				}

				else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.outletCurrentOID))) {
					try {
						// All outlet currents arrive in one string as a comma-separated list, one
						// entry per outlet in outlet order.
						String outletCurrentString = vb.getVariable().toString();
						String[] outletCurrentArray = outletCurrentString.split(",");

						// Replaces the array sized in the constructor, so its length now follows
						// the device's list.
						currents = new int[outletCurrentArray.length];
						int index = 0;
						for (String outletCurrent : outletCurrentArray) {
							// An empty entry marks both the outlet's current and its power as
							// unknown. An entry that fails to parse marks only the current.
							if (!outletCurrent.isEmpty()) {
								try {
									currents[index] = Integer.parseInt(outletCurrent);
								} catch (Exception e) {
									PluginLogger
											.debug("Failed to read current on outlet " + (index + 1) + ". Error message :" + e.getMessage());
									currents[index] = -1;
								}
							} else {
								currents[index] = -1;
								outletInfo[index].power = -1;	// unknown power
							}
							index++;
						}
					} catch (Exception e) {
						// If the whole value cannot be read, every outlet's power is set to
						// unknown, and currents keeps whatever it held before.
						PluginLogger.debug("Failed to read outlet current. Error message :" + e.getMessage());
						for (PduOutletInfo info : outletInfo) {
							info.power = -1;	// unknown power
						}
					}

				}

				// outlet states, one character per outlet
				else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.outletStateOID))) {
					try {
						int index = 0;
						// The value is read as one character per outlet, in outlet order. Only '1'
						// means On; any other character means Off.
						byte[] stateArray = vb.getVariable().toString().getBytes();
						for(byte stateNum : stateArray) {
							if(stateNum == '1')		// ASCII '1' is 49
								outletInfo[index].state = "On";
							else
								outletInfo[index].state = "Off";
							index++;
						}
					} catch (Exception e) {
						PluginLogger.debug("Failed to read outlet state. Error message :" + e.getMessage());
						for (PduOutletInfo info : outletInfo) {
							info.state = "unknown";
						}
					}

				}
			}

			// Names stay empty if the name request fails, and that failure does not stop the rest
			// of the processing.
			String probe1 = "";
			String probe2 = "";

			try {
				// A blocking get made from inside the callback. It reuses the response variable,
				// so the original response is not available after this point.
				response = node.snmp.get(new int[][] { ChatsWorthConfig.probe1NameOID, ChatsWorthConfig.probe2NameOID });

				for (int var = 0; var < response.getVariableNumber(); var++) {
					VariableBinding vb = response.getVariable(var);

					if (vb.getOid().startsWith(new OID(ChatsWorthConfig.probe1NameOID)))
						probe1 = vb.getVariable().toString();
					else if (vb.getOid().startsWith(new OID(ChatsWorthConfig.probe2NameOID)))
						probe2 = vb.getVariable().toString();
				}

			} catch (Exception e) {
				PluginLogger.debug("Failed to get probe name. Error message :" + e.getMessage());
			}

			temperatureInfo[0].name = probe1;
			temperatureInfo[1].name = probe2;

			// Each humidity sensor takes the name of the probe at the same position.
			humidityInfo[0].name = probe1;
			humidityInfo[1].name = probe2;

			// convert Fahrenheit readings to Celsius; unknown unit invalidates the readings
			if (measurementUnit == 0) {
				if (temperatureInfo[0].value != -1) {
					// Hundredths of a degree Fahrenheit are converted to hundredths of a degree
					// Celsius. For example, 7700 gives (7700 - 3200) / 1.8 = 2500.
					temperatureInfo[0].value = (int) (((double) temperatureInfo[0].value - 3200) / 1.8d);
				}

				if (temperatureInfo[1].value != -1) {
					temperatureInfo[1].value = (int) (((double) temperatureInfo[1].value - 3200) / 1.8d);
				}
			} else if (measurementUnit == -1) {
				temperatureInfo[0].value = -1;
				temperatureInfo[1].value = -1;
			}

			// Stops here if the node cannot report per-outlet data. The return still runs the
			// finally block, so data is delivered without power values.
			if (!(node.outletMonitoringSupported && node.branchNumber != 0 && node.outletNumber != 0)) {
				return;
			}

			try
			{
				// Each failed branch request returns early. The finally block still delivers data,
				// with whatever has been filled in so far.
				response = node.snmp.get(node.branchPowerOIDs);
			} catch(Exception e)
			{
				PluginLogger.debug("Failed to read power on branches.");
				return;
			}
			// Stays -1 only if no branch power is read. The first reading replaces the -1, and
			// later readings are added; for example, 1200 and 800 give 2000.
			int branchPower = -1;

			for (int var = 0; var < response.getVariableNumber(); var++) {
				VariableBinding vb = response.getVariable(var);
				// Each binding is credited to the first branch OID it starts with. A binding whose
				// value cannot be read is skipped and does not affect the sum.
				for (int i = 0; i < node.branchPowerOIDs.length; i++) {
					if (vb.getOid().startsWith(new OID(node.branchPowerOIDs[i]))) {
						try {
							int power = vb.getVariable().toInt();
							if (branchPower == -1) {
								branchPower = power;
							} else {
								branchPower += power;
							}
						} catch (Exception e) {
							PluginLogger.debug("Failed to get branch power on branch " + (i + 1) + " Error message :" + e.getMessage());
						}
						break;
					}
				}

			}

			data.setPower(branchPower);

			try {
				response = node.snmp.get(node.branchPowerFactorOIDs);
			} catch (Exception e) {
				PluginLogger.debug("Failed to get power factor on branches.");
				return;
			}

			for (int var = 0; var < response.getVariableNumber(); var++) {
				VariableBinding vb = response.getVariable(var);
				for (int i = 0; i < node.branchPowerFactorOIDs.length; i++)
					if (vb.getOid().startsWith(new OID(node.branchPowerFactorOIDs[i]))) {
						int powerFactor;
						try {
							powerFactor = vb.getVariable().toInt();

							// the power factor may be negative on some PDUs
							powerFactor = powerFactor >= 0 ? powerFactor : (powerFactor * (-1));
						}

						catch (Exception e) {
							powerFactor = -1;
						}
						// Slot i corresponds to branchPowerFactorOIDs[i]. A negative factor such
						// as -95 is stored as 95, and an unreadable one as -1.
						branchPowerFactors[i] = powerFactor;

						break;
					}

			}

			try {
				response = node.snmp.get(node.branchVoltageOIDs);
			} catch (Exception e) {
				PluginLogger.debug("Failed to get voltage on branches.");
				return;
			}

			for (int var = 0; var < response.getVariableNumber(); var++) {
				VariableBinding vb = response.getVariable(var);
				for (int i = 0; i < node.branchVoltageOIDs.length; i++)
					if (vb.getOid().startsWith(new OID(node.branchVoltageOIDs[i]))) {
						int voltage;
						try {
							voltage = vb.getVariable().toInt();
						}

						catch (Exception e) {
							voltage = -1;
						}
						// Slot i corresponds to branchVoltageOIDs[i]. An unreadable voltage is
						// stored as -1, which makes every outlet on that branch report unknown
						// power.
						branchVoltages[i] = voltage;
						break;
					}

			}

			// Must run after the current, power factor and voltage arrays are filled, because it
			// reads all three.
			summarizeOutletData(data.getOutletData());

		} catch (Exception e) {
			// The failure is only logged; the finally block still sends the partly filled data
			// with no exception.
			PluginLogger.debug("Failed to read realtime measurement data. Error message :" + e.getMessage());
			return;
		} finally {
			// data is returned even if some of the parameters could not be read
			nceh.handleEvent(data, null);
		}
	}

}
