package evnotor;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

import pdu.PduAgent;

// Joins the plug-in as its host does, against the stand-in PDU started with one of stubs/pdu's data files
public class PduTestSupport {

	/**
	 * A job hands the handler to one plug-in call.
	 */
	interface Job {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	// starts the stand-in PDU with stubs/pdu/KIND.txt before a test class and stops it after
	static ExternalResource pdu(String kind) {
		return new ExternalResource() {
			PduAgent pdu;

			@Override
			protected void before() throws Exception {
				// The plug-in is set up before the PDU starts, once per test class.
				EvnoTorMgmt.init();
				// A path relative to the working directory, so tests run from the project root.
				pdu = new PduAgent("stubs/pdu/" + kind + ".txt");
				pdu.start();
			}

			@Override
			protected void after() {
				try {
					pdu.stop();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	// a node for the stand-in PDU, by SNMP v2c unless keyValues say otherwise
	static ChatsWorthPduNodeMgmt node(String... keyValues) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("SNMP_ADDRESS", "127.0.0.1");
		properties.setProperty("SNMP_PROTOCOL", "V2C");
		properties.setProperty("SNMP_COMMUNITY_STRING", "public");
		for (String keyValue : keyValues) {
			// The limit of 2 keeps any later '=' in the value, and "KEY=" gives an empty value; a
			// setting without '=' throws.
			String[] pair = keyValue.split("=", 2);
			properties.setProperty(pair[0], pair[1]);
		}
		// Built through getNodeMgmtInstance as the host does, so its property checks apply.
		return (ChatsWorthPduNodeMgmt) EvnoTorMgmt.getInstance().getNodeMgmtInstance(properties);
	}

	static ChatsWorthPduNodeMgmt connected(String... keyValues) throws Throwable {
		ChatsWorthPduNodeMgmt node = node(keyValues);
		answer(node::connect);
		return node;
	}

	// runs a job and waits for its handler's answer; an error answer is thrown
	static Object answer(Job job) throws Throwable {
		NodeCommEventHandlerWrapper handler = new NodeCommEventHandlerWrapper();
		// The handler's lock is held from before the job starts until the wait, so an answer from
		// another thread comes while waitForResult is already waiting.
		synchronized (handler) {
			job.run(handler);
			Object result = handler.waitForResult();
			// An error answer is thrown, so assertThrows can see it.
			if (handler.returnException != null)
				throw handler.returnException;
			return result;
		}
	}

	// every answer that a job's handler gets within a second: its result, or its error
	static List<Object> answers(Job job) throws Exception {
		// Copy-on-write, because answers arrive on other threads.
		List<Object> answers = new CopyOnWriteArrayList<Object>();
		job.run((result, error) -> {
			answers.add(error != null ? error : result);
			return 0;
		});
		// A fixed one-second wait: an answer later than that is missed.
		Thread.sleep(1000);
		return answers;
	}
}
