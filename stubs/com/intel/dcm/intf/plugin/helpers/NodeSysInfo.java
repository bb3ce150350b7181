// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String nodeDesc;
	public String deviceType;
	public String deviceModel;
	public String nodeFirmwareVer;
	public String nodePlatformId;
	public String nodeMacAddress;
	public String assetTag;
	public String distinguishedName;
	public int outletNumber;
}
