// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

import java.util.LinkedHashSet;
import java.util.Set;

public class NodeCapabilities {
	private final Set<NodeCapabilityType> capabilities = new LinkedHashSet<NodeCapabilityType>();

	public void addCapability(NodeCapabilityType capability) {
		capabilities.add(capability);
	}

	public Set<NodeCapabilityType> getCapabilities() {
		return capabilities;
	}
}
