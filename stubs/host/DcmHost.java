// Stand-in for the data-centre manager that loads the evnotor plug-in, which is not available here.
// It does the host's part and no more: starts an embedded Felix framework, installs and starts the
// plug-in's bundle, gets its PluginMgmt service, makes a node from KEY=value arguments and runs each of
// the node's jobs in turn, printing what each answers; then stops the bundle and the framework.
//
//   java -cp "target/classes:target/lib/*" host.DcmHost target/evnotor-1.0.0.jar SNMP_ADDRESS=127.0.0.1 \
//       SNMP_PROTOCOL=V2C SNMP_COMMUNITY_STRING=public [WALK=1.3.6.1.4.1.30932] [more node properties]
package host;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.NodeProxy;
import com.intel.dcm.intf.plugin.PDUMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class DcmHost {

	interface Job {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		Properties nodeProperties = new Properties();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			nodeProperties.setProperty(pair[0], pair[1]);
		}
		String walkOid = (String) nodeProperties.remove("WALK");

		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("dcm-host").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.intel.dcm.core,com.intel.dcm.intf.plugin,"
				+ "com.intel.dcm.intf.plugin.helpers,com.intel.dcm.intf.plugin.helpers.pluginexceptions,"
				+ "ni.snmplib,org.snmp4j.smi");
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		int status = 0;
		try {
			BundleContext context = framework.getBundleContext();
			Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
			bundle.start();
			PluginMgmt plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
			for (PropertyEx property : plugin.getPluginProperties())
				System.out.println("plug-in property " + property.name + ": " + text(property.options));
			System.out.println("plug-in capabilities: " + text(plugin.getPluginCapabilities()));

			NodeMgmt node;
			try {
				node = plugin.getNodeMgmtInstance(nodeProperties);
			} catch (Exception e) {
				System.out.println("node refused: " + text(e));
				status = 1;
				return;
			}
			NodeMonitoring monitoring = (NodeMonitoring) node;
			PDUMgmt pdu = (PDUMgmt) node;
			NodeProxy proxy = (NodeProxy) node;
			NodeCapabilityType[] noEvents = new NodeCapabilityType[0];

			run("getProxiedDevices", proxy::getProxiedDevices);
			run("connect", node::connect);
			run("getNodeSysInfo", node::getNodeSysInfo);
			run("getNodeCapabilities", node::getNodeCapabilities);
			run("getNodeInstantaneousPowerData", monitoring::getNodeInstantaneousPowerData);
			run("getNodeThermalMeasurement", monitoring::getNodeThermalMeasurement);
			run("getPDUHumidity", pdu::getPDUHumidity);
			run("getRealTimePduData", pdu::getRealTimePduData);
			Object outlets = run("getOutletNumber", pdu::getOutletNumber);
			run("getOutletState", handler -> pdu.getOutletState(1, handler));
			for (int outlet = 1; outlets instanceof Integer && outlet <= (Integer) outlets; outlet++)
				System.out.println("getOutletPower(" + outlet + "): " + pdu.getOutletPower(outlet));
			run("snmpWalk", handler -> node.snmpWalk(handler, walkOid != null ? walkOid : "1.3.6.1.4.1.30932"));
			run("registerOnEvents", handler -> node.registerOnEvents(handler, noEvents));
			run("deregisterOnEvents", handler -> node.deregisterOnEvents(handler, noEvents));
			run("getAvailablePowerSamplingPeriods", monitoring::getAvailablePowerSamplingPeriods);
			run("getAvailableThermalSamplingPeriods", monitoring::getAvailableThermalSamplingPeriods);
			System.out.println("setNodeProperties: " + node.setNodeProperties(nodeProperties));
			run("disconnect", node::disconnect);
			bundle.stop();
		} finally {
			framework.stop();
			framework.waitForStop(10000);
			System.exit(status);
		}
	}

	// runs one job, waits for its handler's first answer and prints it
	static Object run(String job, Job call) throws Exception {
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		try {
			call.run((result, error) -> {
				if (error != null)
					answer.completeExceptionally(error);
				else
					answer.complete(result);
				return 0;
			});
			Object result = answer.get(60, TimeUnit.SECONDS);
			System.out.println(job + ": " + text(result));
			return result;
		} catch (Exception e) {
			System.out.println(job + ": " + text(e instanceof ExecutionException ? e.getCause() : e));
			return null;
		}
	}

	// a result's fields, an array's elements, or an exception's class and message
	static String text(Object value) throws Exception {
		if (value instanceof Throwable)
			return value.getClass().getName() + ": " + ((Throwable) value).getMessage();
		if (value instanceof NodeCapabilities)
			return ((NodeCapabilities) value).getCapabilities().toString();
		if (value instanceof Collection)
			value = ((Collection<?>) value).toArray();
		if (value != null && value.getClass().isArray()) {
			StringBuilder text = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(value); i++)
				text.append(i > 0 ? ", " : "").append(text(Array.get(value, i)));
			return text.append("]").toString();
		}
		if (value == null || value instanceof Enum || !value.getClass().getName().startsWith("com.intel.dcm."))
			return String.valueOf(value);
		StringBuilder text = new StringBuilder("{");
		for (Field field : value.getClass().getFields())
			if (!Modifier.isStatic(field.getModifiers()))
				text.append(text.length() > 1 ? ", " : "").append(field.getName()).append("=").append(text(field.get(value)));
		return text.append("}").toString();
	}
}
