// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class Loadfactors {
}
