// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

import java.util.Date;

public class PduRealTimeInfo {
	public int power;
	public int readInterval;
	public PduPhaseInfo[] phaseData;
	public int outletNumber;
	public PduOutletInfo[] outletData;
	public CommonSensorInfo[] temperatureData;
	public CommonSensorInfo[] humidityData;
	public Date time;

	public PduRealTimeInfo(int power, int readInterval, PduPhaseInfo[] phaseData, int outletNumber,
			PduOutletInfo[] outletData, CommonSensorInfo[] temperatureData, CommonSensorInfo[] humidityData, Date time) {
		this.power = power;
		this.readInterval = readInterval;
		this.phaseData = phaseData;
		this.outletNumber = outletNumber;
		this.outletData = outletData;
		this.temperatureData = temperatureData;
		this.humidityData = humidityData;
		this.time = time;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public PduOutletInfo[] getOutletData() {
		return outletData;
	}
}
