// Stand-in for a Chatsworth PDU, which is not available here: a small SNMP agent on snmp4j that
// answers GET and GETNEXT from a table of OIDs read from a data file (see the files beside this one).
// It accepts one community (SNMPv1/v2c) and one SNMPv3 user (authPriv) and answers nothing to any other.
package pdu;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PduAgent implements CommandResponder {
	private final TreeMap<OID, Variable> table = new TreeMap<OID, Variable>();
	private final Properties settings = new Properties();
	private Snmp snmp;

	// dataFile: one OID a line, "OID integer|gauge|string VALUE"; settings: KEY=value
	public PduAgent(String dataFile, String... keyValues) throws IOException {
		settings.setProperty("ADDRESS", "127.0.0.1");
		settings.setProperty("COMMUNITY", "public");
		settings.setProperty("USER", "evnotor");
		settings.setProperty("AUTH_PROTOCOL", "SHA");
		settings.setProperty("AUTH_PASSWORD", "evnotorauth");
		settings.setProperty("PRIV_PROTOCOL", "AES");
		settings.setProperty("PRIV_PASSWORD", "evnotorpriv");
		for (String keyValue : keyValues) {
			String[] pair = keyValue.split("=", 2);
			settings.setProperty(pair[0], pair[1]);
		}
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			String[] fields = line.trim().split("\\s+", 3);
			if (fields[0].isEmpty() || fields[0].startsWith("#"))
				continue;
			String value = fields.length > 2 ? fields[2] : "";
			table.put(new OID(fields[0]), fields[1].equals("integer") ? new Integer32(Integer.parseInt(value))
					: fields[1].equals("gauge") ? new Gauge32(Long.parseLong(value)) : new OctetString(value));
		}
	}

	public void start() throws IOException {
		SecurityProtocols protocols = SecurityProtocols.getInstance();
		protocols.addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
		USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID(new OctetString("evnotor-pdu"))), 0);
		OctetString user = new OctetString(settings.getProperty("USER"));
		usm.addUser(new UsmUser(user,
				settings.getProperty("AUTH_PROTOCOL").equals("MD5") ? AuthMD5.ID : AuthSHA.ID,
				new OctetString(settings.getProperty("AUTH_PASSWORD")),
				settings.getProperty("PRIV_PROTOCOL").equals("DES") ? PrivDES.ID : PrivAES128.ID,
				new OctetString(settings.getProperty("PRIV_PASSWORD"))));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(
				new UdpAddress(InetAddress.getByName(settings.getProperty("ADDRESS")), 161)));
		snmp.addCommandResponder(this);
		snmp.listen();
	}

	public void stop() throws IOException {
		snmp.close();
	}

	@Override
	public void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		int model = event.getMessageProcessingModel();
		// GETBULK, SET and all other request types get no answer at all here, so the manager waits
		// until it times out. An SNMPv2c or SNMPv3 agent that follows the protocol answers each of
		// these, with an error status where it will not write a value.
		if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT))
			return;
		if (model == MessageProcessingModel.MPv3 ? event.getSecurityLevel() != SecurityLevel.AUTH_PRIV
				: !settings.getProperty("COMMUNITY").equals(new String(event.getSecurityName())))
			return;
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			Map.Entry<OID, Variable> entry = request.getType() == PDU.GET ? table.ceilingEntry(vb.getOid())
					: table.higherEntry(vb.getOid());
			if (entry != null && (request.getType() == PDU.GETNEXT || entry.getKey().equals(vb.getOid()))) {
				vb.setOid(entry.getKey());
				vb.setVariable(entry.getValue());
			} else if (model == MessageProcessingModel.MPv1) {
				response = (PDU) request.clone();
				response.setType(PDU.RESPONSE);
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			} else {
				vb.setVariable(request.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView);
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(model, event.getSecurityModel(), event.getSecurityName(),
					event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(),
					new StatusInformation());
		} catch (MessageException e) {
			System.err.println("Stand-in PDU could not answer: " + e.getMessage());
		}
		event.setProcessed(true);
	}

	// java pdu.PduAgent DATA_FILE [ADDRESS=127.0.0.1] [COMMUNITY=...] [USER=...] [AUTH_PROTOCOL=MD5|SHA]
	//     [AUTH_PASSWORD=...] [PRIV_PROTOCOL=DES|AES] [PRIV_PASSWORD=...]
	public static void main(String[] args) throws Exception {
		String[] keyValues = new String[args.length - 1];
		System.arraycopy(args, 1, keyValues, 0, keyValues.length);
		PduAgent agent = new PduAgent(args[0], keyValues);
		agent.start();
		System.out.println("Stand-in PDU serving " + agent.table.size() + " OIDs from " + args[0] + " on udp:"
				+ agent.settings.getProperty("ADDRESS") + "/161 " + agent.settings);
		Thread.currentThread().join();
	}
}
