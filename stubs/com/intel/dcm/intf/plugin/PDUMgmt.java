// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

public interface PDUMgmt {

	void getRealTimePduData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

	void getOutletNumber(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

	void getOutletState(int portNumber, NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

	void setOutletState(int portNumber, String state, NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

	int getOutletPower(int outletNumber) throws PluginIllegalArgumentException, PluginInitializationException;

	void getPDUHumidity(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
