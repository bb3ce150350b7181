/*
 * Collects a real-time snapshot of a PDU: two temperature and two humidity probes with their
 * names, total power summed over branches, and per-outlet power, state, voltage and current. The
 * constructor prepares a PduRealTimeInfo with -1 and "unknown" defaults. issue sends one
 * asynchronous get for the eight sensor values and names, with this object as listener. onResponse
 * first checks that reply for errors, then fills the sensor slots and issues synchronous gets on
 * the same session, one per measurement group. It ends in a finally block that passes data to the
 * handler. issue must run first, since it opens the session the later gets reuse.
 */
package evnotor.daisyChain;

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

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.VariableBinding;

public class DaisychainGetRealtimeDataCallback implements
		SnmpGetResponseListener {

	PduRealTimeInfo data;

	ChatsWorthPduNodeMgmt node;

	NodeCommEventHandler userHandler;

	SnmpBaseImpl snmpSession;

	SnmpPayloadReqBase snmpreq;

	PduOutletInfo[] outletInfo;

	PduPhaseInfo[] phaseInfo;

	CommonSensorInfo[] temperatureInfo;

	CommonSensorInfo[] humidityInfo;

	int[] outletCurrents = null;

	String[] outletStates = null;

	int[] branchPowers = null;

	int[] branchPowerFactors = null;

	int[] branchVoltages = null;

	/**
	 * -1 marks a reading that was never obtained, and outlets are numbered from 1 to match the
	 * 1-based indexes later taken from OIDs.
	 */
	public DaisychainGetRealtimeDataCallback(
			NodeCommEventHandler callerCallback, ChatsWorthPduNodeMgmt node) {
		this.userHandler = callerCallback;
		this.node = node;

		outletCurrents = new int[node.outletNumber];
		for (int index = 0; (index < node.outletNumber); index++) {
			outletCurrents[index] = -1;
		}
		branchPowers = new int[node.branchNumber];
		branchPowerFactors = new int[node.branchNumber];
		branchVoltages = new int[node.branchNumber];
		for (int index = 0; (index < node.branchNumber); index++) {
			branchPowers[index] = -1;
			branchPowerFactors[index] = -1;
			branchVoltages[index] = -1;
		}

		phaseInfo = new PduPhaseInfo[0];

		outletInfo = new PduOutletInfo[node.outletNumber];
		for (int i = 0; i < node.outletNumber; i++) {
			outletInfo[i] = new PduOutletInfo();
			outletInfo[i].index = i + 1;
			outletInfo[i].state = "unknown";
		}

		// Two probes of each kind are set up, matching the two OIDs per kind read in issue and
		// onResponse.
		temperatureInfo = new CommonSensorInfo[2];
		humidityInfo = new CommonSensorInfo[2];
		for (int i = 0; i < 2; i++) {
			temperatureInfo[i] = new CommonSensorInfo();
			humidityInfo[i] = new CommonSensorInfo();
		}

		// Power starts at -1, so the caller sees no reading unless the branch-power step sets one.
		data = new PduRealTimeInfo(-1, // power consumption
				1, // read interval
				phaseInfo, // phase info
				node.outletNumber, outletInfo, temperatureInfo, // temperature
																// info
				humidityInfo, // humidity info
				new Date());
	}

	public void issue() {

		// The whole read fails at once without branch-power OIDs, even though the first request
		// reads only sensors.
		if (node.branchPowerOIDs.length == 0) {
			userHandler.handleEvent(null, new PluginOperationFailedException(
					"total power consumption is not available"));
			return;
		}

		try {
			// create new session
			snmpSession = node.createSnmpSession();
			snmpreq = node.createSnmpReq();
			// One request carries eight variables: two temperature and two humidity values, then
			// the four matching names. A missing entry at index 0 or 1 throws and is reported
			// through the catch below.
			snmpreq.addVar(node.tempSensorOIDs[0]);
			snmpreq.addVar(node.tempSensorOIDs[1]);
			snmpreq.addVar(node.humiditySensorOIDs[0]);
			snmpreq.addVar(node.humiditySensorOIDs[1]);
			snmpreq.addVar(node.tempSensorNameOIDs[0]);
			snmpreq.addVar(node.tempSensorNameOIDs[1]);
			snmpreq.addVar(node.humiditySensorNameOIDs[0]);
			snmpreq.addVar(node.humiditySensorNameOIDs[1]);
			snmpSession.asynGet(snmpreq, this, null);
		} catch (Exception e) {
			PluginLogger.error("[" + node.address + "] snmp lib exception: "
					+ e.getMessage());
			userHandler.handleEvent(null, new PluginOperationFailedException(e
					.getMessage()));
		}
	}

	/**
	 * Unlike the checks in onResponse, which report errors to the handler, this only logs and
	 * returns false. A rejected follow-up get therefore just leaves its fields at their defaults.
	 * Both error-status branches behave the same.
	 */
	boolean validateResponse(SnmpPayloadRespBase response) {
		if (response.getErrorIndex() > 0) {
			PluginLogger.debug("Response error:" + response.getErrorText());
			return false;
		}

		if (response.getErrorStatus() > 0) {
			if (response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR) {
				PluginLogger.debug("Response error status message:"
						+ response.getErrorStatusText());
				return false;
			}

			PluginLogger.debug("Response error status message:"
					+ response.getErrorStatusText());
			return false;
		}
		return true;
	}

	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {

		// check if there is errors
		if (ctx.error != null) {
			// Timeouts and USM errors become communication failures; any other transport error is
			// an operation failure, and no data is sent.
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

		// These checks cover only the first, asynchronous reply; the later synchronous replies go
		// through validateResponse instead.
		if (response.getErrorIndex() > 0) {
			userHandler.handleEvent(null, new PluginOperationFailedException(
					"Response error:" + response.getErrorText()));
			return;
		}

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
			// retrieve sensor reading
			for (int i = 0; i < response.getVariableNumber(); i++) {
				VariableBinding vb = response.getVariable(i);

				// A per-variable exception skips just that variable, leaving its probe at the
				// default.
				if (vb.isException()) {
					PluginLogger
							.debug("Failed to read sensor data. OID: "
									+ vb.getOid().toString()
									+ " Error message :"
									+ vb.toValueString());
					continue;
				}

				// The sentinel INVALID_UPPER_LIMIT, and any read that throws, become -1; other
				// readings are kept with divisor 100.
				if (vb.getOid().startsWith(new OID(node.tempSensorOIDs[0]))) {
					int temp1;
					try {
						temp1 = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger
								.debug("Failed to read temperatire on probe 1. Error message :"
										+ e.getMessage());
						temp1 = ChatsWorthConfig.INVALID_UPPER_LIMIT;
					}
					temperatureInfo[0].value = (temp1 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : temp1;
					temperatureInfo[0].valueUnitDivisor = 100;
				} else if (vb
						.getOid()
						.startsWith(new OID(node.tempSensorOIDs[1]))) { //temp sensor2
					int temp2;
					try {
						temp2 = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger
								.debug("Failed to read temperatire on probe 2. Error message :"
										+ e.getMessage());
						temp2 = ChatsWorthConfig.INVALID_UPPER_LIMIT;
					}
					temperatureInfo[1].value = (temp2 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : temp2;
					temperatureInfo[1].valueUnitDivisor = 100;
				} else if (vb.getOid().startsWith(
						new OID(node.humiditySensorOIDs[0]))) {
					int humid1;
					try {
						humid1 = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger
						.debug("Failed to read humidity on probe 1. Error message :"
								+ e.getMessage());
						humid1 = ChatsWorthConfig.INVALID_UPPER_LIMIT;
					}
					humidityInfo[0].value = (humid1 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : humid1;
					humidityInfo[0].valueUnitDivisor = DaisychainConfig.HUMIDITY_UNIT_DIVISOR;
				} else if (vb.getOid().startsWith(
						new OID(node.humiditySensorOIDs[1]))) {
					int humid2;
					try {
						humid2 = vb.getVariable().toInt();
					} catch (Exception e) {
						PluginLogger
						.debug("Failed to read humidity on probe 2. Error message :"
								+ e.getMessage());
						humid2 = ChatsWorthConfig.INVALID_UPPER_LIMIT;
					}
					humidityInfo[1].value = (humid2 == ChatsWorthConfig.INVALID_UPPER_LIMIT) ? -1 : humid2;
					humidityInfo[1].valueUnitDivisor = DaisychainConfig.HUMIDITY_UNIT_DIVISOR;
				} else if (vb.getOid().startsWith(
						new OID(node.tempSensorNameOIDs[0]))) {
					temperatureInfo[0].name = vb.getVariable().toString();
				} else if (vb.getOid().startsWith(
						new OID(node.tempSensorNameOIDs[1]))) {
					temperatureInfo[1].name = vb.getVariable().toString();
				} else if (vb.getOid().startsWith(
						new OID(node.humiditySensorNameOIDs[0]))) {
					humidityInfo[0].name = vb.getVariable().toString();
				} else if (vb.getOid().startsWith(
						new OID(node.humiditySensorNameOIDs[1]))) {
					humidityInfo[1].name = vb.getVariable().toString();
				}
			}
			// Same form as a Fahrenheit-to-Celsius conversion, kept in hundredths. A raw 7700
			// gives (7700 - 3200) / 1.8 = 2500, which is 25.00 with divisor 100. The -1 marker is
			// left as is.
			if (temperatureInfo[0].value != -1) {
				temperatureInfo[0].value = (int) ((temperatureInfo[0].value - 3200) / 1.8);
			}
			if (temperatureInfo[1].value != -1) {
				temperatureInfo[1].value = (int) ((temperatureInfo[1].value - 3200) / 1.8);
			}

			// retrieve power consumption
			try {
				// Each follow-up read is a synchronous get with a fresh request on the session
				// opened in issue. If this get throws, the return still passes through the finally
				// block, so data is sent without branch power or outlet details.
				snmpreq = node.createSnmpReq();
				for (int[] oid : node.branchPowerOIDs) {
					snmpreq.addVar(oid);
				}
				response = snmpSession.get(snmpreq);
			} catch (Exception e) {
				PluginLogger
						.debug("Failed to read power on branches.");
				return;
			}
			if (validateResponse(response)) {
				//sum up all power on mutilple branches, if there are > 1 branch
				int totalPower = -1;
				for (int i = 0; i < response.getVariableNumber(); i++) {
					VariableBinding vb = response.getVariable(i);
					for (int j = 0; j < node.branchPowerOIDs.length; j++) {
						if (vb.getOid().startsWith(
								new OID(node.branchPowerOIDs[j]))) {
							try {
								if (vb.isException()) {
									PluginLogger
											.debug("Failed to read branch power data. OID: "
													+ vb.getOid().toString()
													+ " Error message :"
													+ vb.toValueString());
								} else {
									int power = vb.getVariable().toInt();
									if (totalPower == -1) {
										totalPower = power;
									} else {
										totalPower += power;
									}
								}
							} catch (Exception e) {
								PluginLogger.debug("Failed to get branch power on branch "
										+ (j+1) +" Error message :" + e.getMessage());
							}
							// Stopping at the first branch prefix that matches counts each
							// variable at most once.
							break;
						}
					}
				}
				data.setPower(totalPower);
			}

			// get outlet information
			if (!node.outletMonitoringSupported || (node.branchNumber == 0)
					|| (node.outletNumber == 0)) {
				return;
			}

			// retrieve outlet power
			try {
				// Power and state each have their own try, so a failure in one still lets the next
				// step run. indexFromOID gives a 1-based outlet number, so outlet 1 fills
				// outletInfo[0].
				snmpreq = node.createSnmpReq();
				for (int[] oid : node.outletPowerOIDs) {
					snmpreq.addVar(oid);
				}
				response = snmpSession.get(snmpreq);
				if (validateResponse(response)) {
					for (int i = 0; i < response.getVariableNumber(); i++) {
						VariableBinding vb = response.getVariable(i);
						if (vb.getOid().startsWith(
								new OID(DaisychainConfig.pduOutletPowerTable))) {
							try {
								if (vb.isException()) {
									PluginLogger
											.debug("Failed to read outlet power data. OID: "
													+ vb.getOid().toString()
													+ " Error message :"
													+ vb.toValueString());
								} else {
									int index = DaisychainConfig.indexFromOID(
											DaisychainConfig.pduOutletPowerTable,
											vb.getOid().toIntArray());
									outletInfo[index - 1].power = vb
											.getVariable().toInt();
									// Outlet power uses divisor 10, so a raw 1234 means 123.4.
									outletInfo[index - 1].powerUnitDivisor = 10;
								}
							} catch (Exception e) {
								PluginLogger
										.debug("Failed to read outlet power. Error message :"
												+ e.getMessage());
							}
						}
					}
				}
			} catch (Exception e) {
				PluginLogger
						.debug("Failed to get outlet power. Error message :"
								+ e.getMessage());
			}

			// retrieve outlet state
			try {
				snmpreq = node.createSnmpReq();
				for (int[] oid : node.outletStateOIDs) {
					snmpreq.addVar(oid);
				}
				response = snmpSession.get(snmpreq);
				if (validateResponse(response)) {
					for (int i = 0; i < response.getVariableNumber(); i++) {
						VariableBinding vb = response.getVariable(i);
						if (vb.getOid().startsWith(
								new OID(DaisychainConfig.pduOutletStateTable))) {
							try {
								if (vb.isException()) {
									PluginLogger
											.debug("Failed to read outlet state data. OID: "
													+ vb.getOid().toString()
													+ " Error message :"
													+ vb.toValueString());
								} else {
									int state = vb.getVariable().toInt();
									int index = DaisychainConfig.indexFromOID(
											DaisychainConfig.pduOutletStateTable,
											vb.getOid().toIntArray());
									// As in DaisychainGetOutletStateCallback, 1 reads as "On" and
									// any other value as "Off".
									if(state == 1){
										outletInfo[index - 1].state = "On";
									}else{
										outletInfo[index - 1].state = "Off";
									}
								}
							} catch (Exception e) {
								PluginLogger
										.debug("Failed to read outlet state. Error message :"
												+ e.getMessage());
							}
						}
					}
				}
			} catch (Exception e) {
				PluginLogger
						.debug("Failed to get outlet state. Error message :"
								+ e.getMessage());
			}

			// retrieve outlet voltage
			try {
				// Unlike the power and state steps, a failed voltage or current get returns at
				// once and skips the remaining outlet reads. The finally block still sends what
				// was gathered.
				snmpreq = node.createSnmpReq();
				for (int[] oid : node.outletVoltageOIDs) {
					snmpreq.addVar(oid);
				}
				response = snmpSession.get(snmpreq);
			} catch (Exception e) {
				PluginLogger.debug("Failed to get voltage on outlets.");
				return;
			}
			if (validateResponse(response)) {
				for (int i = 0; i < response.getVariableNumber(); i++) {
					VariableBinding vb = response.getVariable(i);
					if (vb.getOid().startsWith(
							new OID(DaisychainConfig.pduOutletVoltageTable))) {
						try {
							// A SYNTAX_NULL value is skipped just like an exception, leaving that
							// outlet's voltage unset.
							if (vb.isException()
								|| (vb.getSyntax() == SMIConstants.SYNTAX_NULL )) {
								PluginLogger
										.debug("Failed to read outlet voltage data. OID: "
												+ vb.getOid().toString()
												+ " Error message :"
												+ vb.toValueString());
							} else {
								int voltage = vb.getVariable().toInt();
								int index = DaisychainConfig
										.indexFromOID(
												DaisychainConfig.pduOutletVoltageTable,
												vb.getOid().toIntArray());
								outletInfo[index - 1].voltage = voltage;
								// Voltage uses divisor 10, and current is stored as load with
								// divisor 100, so a raw current of 250 means 2.50.
								outletInfo[index - 1].voltageUnitDivisor = 10;
							}
						} catch (Exception e) {
							PluginLogger
									.debug("Failed to read outlet voltage. Error message :"
											+ e.getMessage());
						}
					}
				}
			}

			// retrieve outlet current
			try {
				snmpreq = node.createSnmpReq();
				for (int[] oid : node.outletCurrentOIDs) {
					snmpreq.addVar(oid);
				}
				response = snmpSession.get(snmpreq);
			} catch (Exception e) {
				PluginLogger.debug("Failed to get current on outlets.");
				return;
			}
			if (validateResponse(response)) {
				for (int i = 0; i < response.getVariableNumber(); i++) {
					VariableBinding vb = response.getVariable(i);
					if (vb.getOid().startsWith(
							new OID(DaisychainConfig.pduOutletCurrentTable))) {
						try {
							if (vb.isException()
								|| (vb.getSyntax() == SMIConstants.SYNTAX_NULL )) {
								PluginLogger
										.debug("Failed to read outlet current data. OID: "
												+ vb.getOid().toString()
												+ " Error message :"
												+ vb.toValueString());
							} else {
								int current = vb.getVariable().toInt();
								int index = DaisychainConfig.indexFromOID(
										DaisychainConfig.pduOutletCurrentTable,
										vb.getOid().toIntArray());
								outletInfo[index - 1].load = current;
								outletInfo[index - 1].loadUnitDivisor = 100;
							}
						} catch (Exception e) {
							PluginLogger
									.debug("Failed to read outlet voltage. Error message :"
											+ e.getMessage());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other exception during parsing is only logged. The finally block then sends data
			// with whatever was filled so far and a null error.
			PluginLogger
					.debug("Failed to read realtime measurement data. Error message :"
							+ e.getMessage());
		} finally {
			userHandler.handleEvent(data, null);
		}

	}
}
