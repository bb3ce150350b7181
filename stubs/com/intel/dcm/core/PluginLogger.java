// Stand-in for the data-centre manager's plug-in API (com.intel.dcm), which is not available here:
// only the members that the evnotor plug-in uses.
package com.intel.dcm.core;

public class PluginLogger {

	public static void error(String message) {
		System.err.println("[evnotor] ERROR " + message);
	}

	public static void debug(String message) {
		System.err.println("[evnotor] DEBUG " + message);
	}
}
