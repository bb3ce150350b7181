// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface NodeProxy {

	void getProxiedDevices(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	boolean isSlave();

	boolean recognize(String dnAddress);
}
