/*
 * Holds the static SNMP object identifiers, divisors, capability constants and framework property
 * table for the PDU plug-in, and loads per-device settings from an XML file. readConfig works out
 * the file's path from the DCM config system property and passes it to parseConfigFile.
 * parseConfigFile walks every entry element and fills one DeviceConfig per entry with model,
 * platform ID, asset tag, power-branch and temperature-sensor settings. The three private
 * child-node helpers look only at direct element children and match tag names case-insensitively.
 * A parse or lookup failure is logged and rethrown as PluginOperationFailedException.
 */
package evnotor;

import evnotor.Gen1.DeviceConfig;
import evnotor.Gen1.FactorItem;
import evnotor.Gen1.ValItem;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChatsWorthConfig {

	/**
	 * OIDs are kept as arrays of integer components under the enterprise arc 1.3.6.1.4.1.30932;
	 * the twelve-component ones add a final index, 1 or 2, matching the probe or receptacle number
	 * in their names.
	 */
	public static final int modelOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 1, 2 };

	public static final int firmwareVersionOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 1, 1 };

	public static final int IfPhysAddress[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 1, 3 };

	public static final int branchVoltageOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 2 };

	public static final int branchPowerOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 3 };

	public static final int branchPowerFactorOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 4 };

	public static final int outletStateOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 4, 3 };
	
	public static final int outletCurrentOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 6 };

	public static final int receptacleCurrent1OID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 5, 1 };
	
	public static final int probe1NameOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 2, 88, 1 };
	
	public static final int probe2NameOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 2, 88, 2 };
	
	public static final int temperatureProbe1OID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 8, 1 };
	
	public static final int temperatureProbe2OID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 8, 2 };
	
	public static final int humidityProbe1OID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 9, 1 };
	
	public static final int humidityProbe2OID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 3, 9, 2 };
	
	public static final int temperatureUnitOID[] = { 1, 3, 6, 1, 4, 1, 30932, 1, 1, 2, 58, 3};

	public static final int PowerUnitDivisor = 1;
	
	public static final int phaseLoadUnitDivisor = 10;
	
	public static final int phaseVoltageUnitDivisor = 1;

	/**
	 * 65535 is the largest unsigned 16-bit value.
	 */
	public static final int INVALID_UPPER_LIMIT = 65535;
	
	/**
	 * Not final, but chainPattern is built from it once when the class initialises, so later
	 * changes to this string do not change the pattern.
	 */
	public static String CHATSWORTH_DN_PREFIX = "Chatsworth Chain PDU - ";
	
	/**
	 * The lookbehind requires the prefix directly before the match, followed by exactly six
	 * colon-separated hex byte pairs running to the end of the input; for the prefix followed by
	 * 00:1A:2B:3C:4D:5E, group 1 is 00, group 2 is :1A:2B:3C:4D:5E and group 3 holds only the last
	 * repetition, :5E.
	 */
	public static final Pattern chainPattern = Pattern
            .compile("(?<=" + CHATSWORTH_DN_PREFIX
                    + ")([0-9a-fA-F]{2})((:[0-9a-fA-F]{2}){5})$");
	
	public static final int MAX_SIZE_ON_SNMPGET = 15;
	
	/**
	 * These three strings match the SELECTION choices V1|V2C|V3 given for SNMP_PROTOCOL in
	 * pduProperties.
	 */
	public static String SnmpV1 = "V1";
	public static String SnmpV2C = "V2C";
	public static String SnmpV3 = "V3";

	/**
	 * Starts empty; isSupportedEvent is a plain membership test against it.
	 */
	public static HashSet<NodeCapabilityType> supportedEvents = new HashSet<NodeCapabilityType>();
	public static NodeCapabilityType power = NodeCapabilityType.INSTANT_POWER;
	public static NodeCapabilityType realTimeMonitoring = NodeCapabilityType.REAL_TIME_MONITORING;
	public static NodeCapabilityType outletStateMonitoring = NodeCapabilityType.OUTLET_STATE_MONITORING;
	public static NodeCapabilityType realTimeOutletMonitoring = NodeCapabilityType.REAL_TIME_OUTLET_MONITORING;
	public static NodeCapabilityType inletTempMonitoring = NodeCapabilityType.THERMAL;
	public static NodeCapabilityType humidityMonitoring = NodeCapabilityType.HUMIDITY_MONITORING;
	/**
	 * A single shared instance that EvnoTorMgmt.getPluginCapabilities returns, so every caller
	 * gets the same object.
	 */
	public static NodeCapabilities pduCapabilities = new NodeCapabilities();
	public static int enterprise = 6;
	public static final HashSet<Integer> specificTrapTypes = new HashSet<Integer>();

	public static boolean isSupportedEvent(NodeCapabilityType event) {
		return supportedEvents.contains(event);
	}

	public static final int NO_VALUE = -1;
	
	/**
	 * SNMP Standard MIB
	 */
	public static final int SNMP_ERRORSTATUS_AUTHORIZATIONERROR = 16;

	/**
	 * The property table that EvnoTorMgmt.getPluginProperties hands to the framework. Each
	 * PropertyEx pairs a name with its options. SNMP_ADDRESS and SNMP_PROTOCOL are mandatory, the
	 * two SNMP passwords are write-only and hidden, PLATFORM_ID is write-once and unique, and
	 * DEVICE_TYPE defaults to PDU.
	 */
	public static PropertyEx pduProperties[] = { 
	new PropertyEx("SNMP_COMMUNITY_STRING",
			new Option[] {}),

	new PropertyEx("SNMP_USER", new Option[] {}),

	new PropertyEx("SNMP_ADDRESS", new Option[] { new Option(
			OptionType.MANDATORY, "True") }),

	new PropertyEx("SNMP_PROTOCOL", new Option[] { new Option(
			OptionType.MANDATORY, "True"), new Option(OptionType.SELECTION, "V1|V2C|V3") }),

	new PropertyEx("SNMP_AUTHENTICATION_PASSWORD", new Option[] {
			new Option(OptionType.ACCESS_MODE, "WRITE_ONLY"),
			new Option(OptionType.HIDDEN, "True") }),

	new PropertyEx("SNMP_ENCRYPTION_PASSWORD", new Option[] {
			new Option(OptionType.ACCESS_MODE, "WRITE_ONLY"),
			new Option(OptionType.HIDDEN, "True") }),

	new PropertyEx("SNMP_AUTHENTICATION_PROTOCOL", new Option[] { new Option(
			OptionType.ACCESS_MODE, "READ_WRITE") }),

	new PropertyEx("SNMP_ENCRYPTION_PROTOCOL", new Option[] { new Option(
			OptionType.ACCESS_MODE, "READ_WRITE") }),

	new PropertyEx("PLATFORM_ID",
			new Option[] {
					new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
					new Option(OptionType.UNIQUE, "True") }),

	new PropertyEx("DEVICE_TYPE", new Option[] {
			new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
			new Option(OptionType.DEFAULT, "PDU") }),

	new PropertyEx("DEVICE_MODEL", new Option[] {
			new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
			new Option(OptionType.DEFAULT, "Unknown") }),

	new PropertyEx("REQUESTED_TIMEOUT", new Option[] {
			new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
			new Option(OptionType.DEFAULT, "2") }),
	
	new PropertyEx("MGMT_CONSOLE_URL",
			new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
			
	new PropertyEx("REPORT_INLET_TEMP", new Option[] {
			new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
			new Option(OptionType.DEFAULT, "False") }),

	new PropertyEx("DISTINGUISHED_NAME",
			new Option[] { new Option(OptionType.ACCESS_MODE, "READ_WRITE") }),
	new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.IDRAC_TAG.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	new PropertyEx(EntityProperty.OUTLET_NUM.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")})
	};
	
	/**
	 * The system property that names the DCM user config file; readConfig replaces its
	 * conf/user.config.xml tail with the plug-in directory.
	 */
	public static final String DcmConfigFile = "com.intel.dcm.configfile";
	public static final String chatsWorthPluginConfigRelativeFilePath = "bin//plugins//";
	public static final String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
	public static final String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
	
	public static final String chatsWorthPluginConfigFilename = "evnoTorConfig.xml";

	/**
	 * Example: a property value of /opt/dcm/conf/user.config.xml becomes /opt/dcm/bin//plugins//
	 * and then /opt/dcm/bin//plugins//evnoTorConfig.xml. If the property is not set, the bare file
	 * name is resolved against the working directory.
	 */
	public static Vector<DeviceConfig> readConfig() throws PluginOperationFailedException {
		String DcmConfigPath = System.getProperty(DcmConfigFile);
		String SnmpPluginConfigPath;
		if (DcmConfigPath != null) 
		{
			if(DcmConfigPath.contains(DcmConfigRelativeFilePathInWin)){
				SnmpPluginConfigPath = DcmConfigPath.replace(DcmConfigRelativeFilePathInWin,
						chatsWorthPluginConfigRelativeFilePath);
			} else {
				// If the value contains neither form, replace leaves it unchanged and the file
				// name is simply appended to the whole value.
				SnmpPluginConfigPath = DcmConfigPath.replace(DcmConfigRelativeFilePathInLinux,
						chatsWorthPluginConfigRelativeFilePath);
			}
			
			SnmpPluginConfigPath = SnmpPluginConfigPath.concat(chatsWorthPluginConfigFilename);
		} else {
			SnmpPluginConfigPath = chatsWorthPluginConfigFilename;
		}

		return parseConfigFile(SnmpPluginConfigPath);
	}

	
	/**
	 * Returns one DeviceConfig per entry element, in document order; an entry with none of the
	 * known children still adds a DeviceConfig that nothing here has set.
	 */
	private static Vector<DeviceConfig> parseConfigFile(String fXmlFilePath)
			throws PluginOperationFailedException {
		try {
			File fXmlFile = new File(fXmlFilePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// no external entities or DTDs are resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			// optional, but recommended
			doc.getDocumentElement().normalize();

			// Unlike the helpers below, getElementsByTagName matches entry elements at any depth
			// and compares the tag name case-sensitively.
			NodeList entryList = doc.getElementsByTagName("entry");
			Vector<DeviceConfig> deviceConfigList = new Vector<DeviceConfig>();

			for (int entryIndex = 0; entryIndex < entryList.getLength(); entryIndex++) {
				// for each entry
				DeviceConfig deviceConfig = new DeviceConfig();
				Node entryNode = entryList.item(entryIndex);

				if (entryNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				// get device model check elements
				Node modelCodeNode = getChildNodeByTagName("DEVICE_MODEL", entryNode, true);
				
				if (modelCodeNode != null) {
					Node oidNode = getChildNodeByTagName("OID", modelCodeNode, true);
					Node parserNode = getChildNodeByTagName("regexp", modelCodeNode, true);
					
					// A DEVICE_MODEL that lacks an OID or a regexp child leaves a null node here,
					// and the resulting exception fails the whole load through the catch below.
					deviceConfig.setDeviceModelOID(oidNode.getTextContent());
					deviceConfig.setDeviceModelRegEx(parserNode.getTextContent());
				}

				// get platformID from parsed props element
				Node platformIDNode = getChildNodeByTagName("PLATFORM_ID", entryNode, true);
				if (platformIDNode != null) {
					Node oidNode = getChildNodeByTagName("OID", platformIDNode, true);
					// As with DEVICE_MODEL, a PLATFORM_ID without an OID child fails the whole
					// load.
					deviceConfig.setPlatformIdOID(oidNode.getTextContent());
				}
				
				// asset tag
				Node assetTagNode = getChildNodeByTagName("ASSET_TAG", entryNode, true);				
				if (assetTagNode != null) {
					Node oidNode = getChildNodeByTagName("OID", assetTagNode, true);
					deviceConfig.setAssetTagOID(oidNode.getTextContent());
				}	
				
				// get Power settings
				Node powerNode = getChildNodeByTagName("POWER", entryNode, true);
				if (powerNode != null) {
					Node powerOptNode = getChildNodeByTagName("OPTION", powerNode, true);
					
					if (powerOptNode != null) {
						// parseInt rejects any non-integer text, including surrounding whitespace,
						// and that rejection also fails the load.
						deviceConfig.setPowerSumOpt(Integer.parseInt(powerOptNode.getTextContent()));
					}
					
					// Each BRANCH, in sibling order, becomes at most one ValItem in powerBranches.
					List<Node> branches = getChildNodesByTagName("BRANCH", powerNode);
					
					Vector<ValItem> powerBranches = new Vector<ValItem>();
					
					// for each branch node
					for (Node branch : branches) {
						
						ValItem branchItem = new ValItem();
						
						List<Node> factors = getChildNodes(branch);
						
						// A BRANCH with no element children adds no ValItem, so every later branch
						// sits one index lower in the vector than its position in the XML.
						if (factors == null || factors.isEmpty()) {
							// BranchPower for specific factor doesn't defined.
							continue;
						}
						
						// for each factor node
						for (Node factor : factors) {
							
							String name = factor.getNodeName();
							
							// For example, a BRANCH whose children are V with an OID, PF with
							// const_value 0.9, and POWER_VALUE with the text V*PF yields factors V
							// and PF and the formula V*PF. Factor names keep the XML case, but
							// POWER_VALUE is matched ignoring case.
							if (name.equalsIgnoreCase("POWER_VALUE")) {
								branchItem.setFormula(factor.getTextContent());
							} else {
								FactorItem item = new FactorItem();
								item.setName(name);
								
								Node value = getChildNodeByTagName("OID", factor, true);
								
								// An OID takes precedence over const_value, and a factor that has
								// neither is dropped without an error.
								if (value != null) {
									item.setVariableOID(value.getTextContent());
									branchItem.addFactor(item);
								} else {
									value = getChildNodeByTagName("const_value", factor, true);
									
									if (value != null) {
										item.setConstValue(value.getTextContent());
										branchItem.addFactor(item);
									}
								}
							}
						}
						
						powerBranches.add(branchItem);
					}
					deviceConfig.setPowerBranches(powerBranches);
				}
				
				// get temperature settings
				Node tempNode = getChildNodeByTagName("TEMPERATURE", entryNode, true);
				if (tempNode != null) {
					Node tempOptNode = getChildNodeByTagName("OPTION", tempNode, true);
					
					if (tempOptNode != null) {
						deviceConfig.setTempSumOpt(Integer.parseInt(tempOptNode.getTextContent()));
					}
					
					// Unlike branch factors, CELSIUS reads both OID and const_value when both are
					// present, and it is set even when it has neither; its name is never set.
					Node celsiusNode = getChildNodeByTagName("CELSIUS", tempNode, true);
					if (celsiusNode != null) {
						FactorItem celsiusVal = new FactorItem();
						
						Node value = getChildNodeByTagName("OID", celsiusNode, true);
						if (value != null) {
							celsiusVal.setVariableOID(value.getTextContent());
						}
						
						value = getChildNodeByTagName("const_value", celsiusNode, true);
						if (value != null) {
							celsiusVal.setConstValue(value.getTextContent());
						}
						
						deviceConfig.setCelsius(celsiusVal);
					}
					
					// Sensors follow the same rules as power branches, with TEMPERATURE_VALUE
					// holding the formula.
					List<Node> sensors = getChildNodesByTagName("SENSOR", tempNode);
					
					Vector<ValItem> tempSensors = new Vector<ValItem>();
					
					// for each sensor node
					for (Node sensor : sensors) {
						ValItem sensorItem = new ValItem();
						
						List<Node> factors = getChildNodes(sensor);
						
						if (factors == null || factors.isEmpty()) {
							// Sensor doesn't defined.
							continue;
						}
						
						// for each factor node
						for (Node factor : factors) {
							
							String name = factor.getNodeName();
							
							if (name.equalsIgnoreCase("TEMPERATURE_VALUE")) {
								sensorItem.setFormula(factor.getTextContent());
							} else {
								FactorItem item = new FactorItem();
								item.setName(name);
								
								Node value = getChildNodeByTagName("OID", factor, true);
								
								if (value != null) {
									item.setVariableOID(value.getTextContent());
									sensorItem.addFactor(item);
								} else {
									value = getChildNodeByTagName("const_value", factor, true);
									
									if (value != null) {
										item.setConstValue(value.getTextContent());
										sensorItem.addFactor(item);
									}
								}
							}
						}
						
						tempSensors.add(sensorItem);
					}
					deviceConfig.setTempSensors(tempSensors);
				}
				
				deviceConfigList.add(deviceConfig);
			}
			return deviceConfigList;
		} catch (Exception e) {
			PluginLogger.error("Fail to read SNMP plug-in configuration file: " + fXmlFilePath);
			PluginLogger.error(e.getClass().getName());
			throw new PluginOperationFailedException (e.getMessage());
		}
	}
	
	/**
	 * Get specified Child Node by Tag Name
	 * 
	 * @param sTag
	 *            - tag name
	 * @param parentNode
	 *            - parent node
	 * @param chkUnique
	 *            - if false, the first matching node is returned
	 * @return Node - child node
	 * @throws PluginOperationFailedException
	 *             - if multiple Node found
	 */
	private static Node getChildNodeByTagName(String sTag, Node parentNode,
			boolean chkUnique) throws PluginOperationFailedException {
		// With chkUnique true, every sibling is scanned and a second match throws; with false, the
		// first match returns before a second can be seen. Returns null when nothing matches, and
		// ignores text, comment and nested descendant nodes.
		Node retNode = null;

		for (Node node = parentNode.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getNodeName().equalsIgnoreCase(sTag)) {

				if (retNode != null) {
					throw new PluginOperationFailedException (
							"Invalid configuration. Bad " + sTag
									+ " number below parent entry");
				}

				retNode = node;
				if (false == chkUnique) {
					return retNode;
				}
			}
		}
		return retNode;
	}
	
	/**
	 * Returns every matching direct element child in sibling order, or an empty list, never null.
	 */
	private static List<Node> getChildNodesByTagName(String sTag, Node parentNode) {
		
		List<Node> retList = new LinkedList<Node>();
		
		for (Node node = parentNode.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getNodeName().equalsIgnoreCase(sTag)) {

				retList.add(node);
			}
		}
		
		return retList;
	}
	
	/**
	 * Collects only element children, so whitespace text and comments between tags in the XML are
	 * skipped.
	 */
	private static List<Node> getChildNodes(Node parentNode) {
		
		List<Node> retList = new LinkedList<Node>();
		
		for (Node node = parentNode.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				retList.add(node);
			}
		}
		
		return retList;
	}
}
