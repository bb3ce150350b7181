/*
 * Initialises SNMP through EvnoTorMgmt before registering its singleton as the PluginMgmt service.
 * On stop it tears SNMP down first, then unregisters the service.
 */
package evnotor;

import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class EvnoTorActivator implements BundleActivator {

	private ServiceRegistration reg;

	@Override
	public void start(BundleContext context) throws Exception {

		EvnoTorMgmt.init();

		reg = context.registerService(PluginMgmt.class.getName(),
				EvnoTorMgmt.getInstance(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		EvnoTorMgmt.fina();
		reg.unregister();
	}

}
