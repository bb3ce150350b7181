/*
 * A singleton plug-in entry point that guards one-time SNMP library setup and teardown with a
 * static flag. It hands the framework the shared property and capability tables from
 * ChatsWorthConfig and creates a new ChatsWorthPduNodeMgmt for each set of node properties. It
 * offers no server management.
 */
package evnotor;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

import ni.snmplib.SnmpBaseImpl;

public class EvnoTorMgmt implements PluginMgmt {

	private static final EvnoTorMgmt instance = new EvnoTorMgmt();
	/**
	 * Read and written without synchronization; init does nothing while the flag is true and fina
	 * does nothing while it is false, so repeated calls have no effect.
	 */
	static boolean SnmpInitialized = false;

	private EvnoTorMgmt() {
	}

	public static void init() throws Exception {
		if (SnmpInitialized == false) {
			try {
				SnmpBaseImpl.init();
				SnmpInitialized = true;
			} catch (Exception e) {
				PluginLogger.error("faile to initialize SNMP :"
						+ e.getMessage());
				// The flag stays false after a failure, so a later init retries the setup;
				// rethrowing also makes the activator's start fail.
				throw e;
			}
		}
	}

	public static void fina() throws Exception {
		if (SnmpInitialized == true) {
			SnmpBaseImpl.fina();
			SnmpInitialized = false;
		}
	}

	public static EvnoTorMgmt getInstance() {
		return instance;
	}

	public PropertyEx[] getPluginProperties() {
		return ChatsWorthConfig.pduProperties;
	}

	public NodeCapabilities getPluginCapabilities() {
		return ChatsWorthConfig.pduCapabilities;
	}

	public NodeMgmt getNodeMgmtInstance(final Properties nodeProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		return new ChatsWorthPduNodeMgmt(
				nodeProperties);
	}

	public ServerMgmt getServerMgmtInstance(final Properties serverProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {

		// Always null: no server management instance is provided.
		return null;
	}

}
