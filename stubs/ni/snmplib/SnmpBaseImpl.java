// Replacement for the ni.snmplib SNMP library, which is not available here: written from the
// evnotor plug-in's calls, doing real SNMP through snmp4j.
package ni.snmplib;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

// One SNMP session: where to ask, how long to wait, and how the target authenticates (the subclasses)
public abstract class SnmpBaseImpl {
	private static Snmp snmp;
	private static ExecutorService listeners;

	private Address address;
	private long timeout = 2000;

	// opens the UDP transport that all sessions share
	public static void init() throws IOException {
		SecurityProtocols protocols = SecurityProtocols.getInstance();
		protocols.addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv3(new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0)));
		snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		snmp.listen();
		listeners = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "snmplib-response");
			thread.setDaemon(true);
			return thread;
		});
	}

	public static void fina() throws IOException {
		listeners.shutdown();
		snmp.close();
	}

	static USM usm() {
		return snmp.getUSM();
	}

	abstract Target<Address> createTarget();

	public void setAddress(String ipAddress) throws IOException {
		address = new UdpAddress(InetAddress.getByName(ipAddress), 161);
	}

	public void setTimeout(int seconds) {
		timeout = seconds * 1000L;
	}

	public SnmpPayloadRespBase get(SnmpPayloadReqBase req) throws IOException {
		return send(req, PDU.GET);
	}

	public SnmpPayloadRespBase getNext(SnmpPayloadReqBase req) throws IOException {
		return send(req, PDU.GETNEXT);
	}

	public void asynGet(SnmpPayloadReqBase req, SnmpGetResponseListener listener, Object userObj) {
		asynSend(req, PDU.GET, listener, userObj);
	}

	public void asynGetNext(SnmpPayloadReqBase req, SnmpGetResponseListener listener, Object userObj) {
		asynSend(req, PDU.GETNEXT, listener, userObj);
	}

	// the variable bindings under root, in order, found by GETNEXT
	public List<VariableBinding> walk(SnmpPayloadReqBase req, OID root) throws IOException {
		List<VariableBinding> found = new ArrayList<VariableBinding>();
		OID next = root;
		while (true) {
			req.vars.clear();
			req.addVar(new VariableBinding(next));
			SnmpPayloadRespBase response = getNext(req);
			if (response.getErrorStatus() != 0 || response.getVariableNumber() == 0)
				return found;
			VariableBinding vb = response.getVariable(0);
			if (vb.isException() || !vb.getOid().startsWith(root))
				return found;
			found.add(vb);
			next = vb.getOid();
		}
	}

	private SnmpPayloadRespBase send(SnmpPayloadReqBase req, int type) throws IOException {
		Target<Address> target = createTarget();
		target.setVersion(req.version);
		target.setAddress(address);
		target.setTimeout(timeout);
		target.setRetries(0);
		PDU response = snmp.send(req.createPdu(type), target).getResponse();
		if (response == null)
			throw new SnmpCommunicationException(SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT,
					"no answer from " + address);
		if (response.getType() == PDU.REPORT)
			throw new SnmpCommunicationException(SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR,
					"SNMPv3 request refused: " + response.getVariableBindings());
		return new SnmpPayloadRespBase(response);
	}

	// the listener is called on a thread of its own, so that it may send synchronous requests
	private void asynSend(final SnmpPayloadReqBase req, final int type, final SnmpGetResponseListener listener, Object userObj) {
		final SnmpTransmitCtx ctx = new SnmpTransmitCtx();
		ctx.userObj = userObj;
		listeners.execute(() -> {
			SnmpPayloadRespBase response = null;
			try {
				response = send(req, type);
			} catch (Exception e) {
				ctx.error = e;
			}
			listener.onResponse(response, ctx);
		});
	}
}
