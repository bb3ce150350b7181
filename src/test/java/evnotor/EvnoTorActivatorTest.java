/*
 * Starts an embedded Felix OSGi framework with its bundle cache in a temporary folder. It checks
 * that EvnoTorActivator.start registers the EvnoTorMgmt singleton as the PluginMgmt service and
 * that stop unregisters it.
 */
package evnotor;

import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.PluginMgmt;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class EvnoTorActivatorTest {
	@Rule
	public TemporaryFolder cache = new TemporaryFolder();

	@Test
	public void startRegistersThePluginServiceAndStopRemovesIt() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Pointing FRAMEWORK_STORAGE at the temporary folder keeps the bundle cache out of the
		// working directory and lets JUnit delete it.
		config.put(Constants.FRAMEWORK_STORAGE, cache.getRoot().getPath());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			EvnoTorActivator activator = new EvnoTorActivator();

			activator.start(context);
			assertSame(EvnoTorMgmt.getInstance(),
					context.getService(context.getServiceReference(PluginMgmt.class.getName())));

			activator.stop(context);
			assertNull(context.getServiceReference(PluginMgmt.class.getName()));
		} finally {
			// The framework is stopped even when an assertion fails, and waitForStop caps the wait
			// at ten seconds.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
