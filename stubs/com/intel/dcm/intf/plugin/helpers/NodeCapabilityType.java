// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
	INSTANT_POWER, REAL_TIME_MONITORING, OUTLET_STATE_MONITORING, REAL_TIME_OUTLET_MONITORING, THERMAL, HUMIDITY_MONITORING
}
