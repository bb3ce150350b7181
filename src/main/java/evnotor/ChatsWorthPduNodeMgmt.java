/*
 * Implements a plugin node for an SNMP-managed PDU. It validates and stores connection properties,
 * creates an SnmpSession, and answers the host's node, monitoring, PDU and proxy requests by
 * issuing SNMP reads whose results reach a NodeCommEventHandler asynchronously. Most requests
 * choose a route in the same order: a daisychain callback when pduId is set, then a Gen1 callback
 * when gen1Config is set, and otherwise a direct snmp.get of config OIDs with a Gen2 callback.
 * Callbacks get this node directly or through a CallbackContext and read its public fields, such
 * as the OID tables and the branch and outlet counts. Many interface operations only report an
 * unsupported-operation error through the handler.
 */
package evnotor;

import evnotor.Gen1.CheckGen1ThermalSensorCallback;
import evnotor.Gen1.DeviceConfig;
import evnotor.Gen1.GetGen1InstantaneousPowerCallback;
import evnotor.Gen1.GetGen1SysInfoCallback;
import evnotor.Gen1.GetGen1ThermalDataCallback;
import evnotor.Gen2.CheckThermalHumiditySensorCallback;
import evnotor.Gen2.GetHumidityCallback;
import evnotor.Gen2.GetInstantaneousPowerCallback;
import evnotor.Gen2.GetOutletPowerCallback;
import evnotor.Gen2.GetOutletStateCallback;
import evnotor.Gen2.GetRealtimeDataCallback;
import evnotor.Gen2.GetSysInfoCallback;
import evnotor.Gen2.GetThermalDataCallback;
import evnotor.daisyChain.DaisychainCheckThermalHumiditySensorCallback;
import evnotor.daisyChain.DaisychainConfig;
import evnotor.daisyChain.DaisychainGetHumidityCallback;
import evnotor.daisyChain.DaisychainGetInstantaneousPowerCallback;
import evnotor.daisyChain.DaisychainGetOutletPowerCallback;
import evnotor.daisyChain.DaisychainGetOutletStateCallback;
import evnotor.daisyChain.DaisychainGetRealtimeDataCallback;
import evnotor.daisyChain.DaisychainGetSysInfoCallback;
import evnotor.daisyChain.DaisychainGetThermalDataCallback;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.NodeProxy;
import com.intel.dcm.intf.plugin.PDUMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.regex.Matcher;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpV1Impl;
import ni.snmplib.SnmpV1PayloadReq;
import ni.snmplib.SnmpV3Impl;
import ni.snmplib.SnmpV3PayloadReq;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Holds the connection settings, the device-shape data and the per-branch and per-outlet OID
 * tables that the callbacks read back through their node reference.
 */
public class ChatsWorthPduNodeMgmt implements NodeMgmt, NodeMonitoring, PDUMgmt, NodeProxy {
    /**
     * One of the three protocol constants accepted by setProperties. createSnmpSession and
     * createSnmpReq branch on it case-insensitively, and V2C is served by the same classes as V1.
     */
    public String protocol;
    public String address;
    public String user;
    /**
     * Used only for V1 and V2C. setProperties replaces it from each new property set, so it
     * becomes null when V3 is configured.
     */
    public String communityName;
    /**
     * Null means no authentication, and an empty property value is stored as null. Together with
     * privPass it fixes the V3 security level in createSnmpSession.
     */
    public String authPass;
    public String privPass;
    /**
     * The text matched by the chain pattern in the distinguished name. Once it is non-null, most
     * requests go to the daisychain callbacks, and recognize compares against it.
     */
    public String pduId;
    /**
     * Created in the constructor, started by connect, and stopped by disconnect or by a failed
     * connect. Gen2 reads and walks go through it.
     */
    public SnmpSession snmp;
    /**
     * Set by registerOnEvents and cleared by deregisterOnEvents. It records only the last call,
     * not which event types were named.
     */
    boolean eventRegistered;
    public String modelName;
    /**
     * Used until REQUESTED_TIMEOUT supplies another value, and passed unchanged to the SNMP
     * implementation's setTimeout.
     */
    int snmpTimeout= 2;

    int totalGetNumber = 0;
    int getStep = 0;	

    /**
     * These device-shape flags and counts are filled in outside this class. getNodeCapabilities
     * turns outletMonitoringSupported and branchNumber into advertised capabilities, and the OID
     * table builders size their tables from branchNumber and outletNumber.
     */
    public boolean outletStateSupported = false;
    public boolean outletMonitoringSupported = false;
    public boolean outletControlSupported = false;
    /**
     * Set from REPORT_INLET_TEMP. When true, the capability probe also reads the temperature
     * probes and the temperature unit, not only humidity.
     */
    public boolean reportInletTemp = false;
    public int outletNumber = 0;
    public int branchNumber = 0;
    public final int sensorNumber = 4;
    
    /**
     * Row i holds the full OID for branch i+1. initBranchOIDTables fills power, power factor and
     * voltage, while initDaisychainOIDTables fills all four from the daisychain tables.
     */
    public int[][] branchPowerOIDs;            //branch 1 to branchNumber
    public int[][] branchPowerFactorOIDs;      //branch 1 to branchNumber
    public int[][] branchVoltageOIDs;          //branch 1 to branchNumber
    public int[][] branchCurrentOIDs;          //branch 1 to branchNumber

    /**
     * Filled only by initDaisychainOIDTables, with one row per outlet and row i for outlet i+1.
     */
    public int[][] outletPowerOIDs;            //outlet 1 to Number of outlet
    public int[][] outletStateOIDs;            //outlet 1 to Number of outlet
    public int[][] outletVoltageOIDs;          //outlet 1 to Number of outlet
    public int[][] outletCurrentOIDs;          //outlet 1 to Number of outlet

    /**
     * Two rows each, built by initDaisychainOIDTables: temperature uses sensor indexes 1 and 3,
     * humidity uses 2 and 4.
     */
    public int[][] tempSensorOIDs;
    public int[][] humiditySensorOIDs;
    public int[][] tempSensorNameOIDs;
    public int[][] humiditySensorNameOIDs;

    public boolean isCelsius = false;
    /**
     * When pduId is null, a non-null value selects the Gen1 callbacks. Daisychain routing always
     * takes precedence over it.
     */
    public DeviceConfig gen1Config = null;

    /**
     * Left unchanged when a property update omits the protocol names. The passwords behave
     * differently: they are cleared when omitted.
     */
    private SnmpAlgorithm authAlg;
    private SnmpAlgorithm privAlg;

    /**
     * One shared array handed to every caller of getAvailableThermalSamplingPeriods, so all
     * callers see the same instance. It allows periods from 1 to 3600.
     */
    private static SamplingPeriod[] thermalSamplingPeriods = new SamplingPeriod[1]; 
    static {
        thermalSamplingPeriods[0] = new SamplingPeriod();
        thermalSamplingPeriods[0].minVal = 1;
        thermalSamplingPeriods[0].maxVal = 3600;
    }

    /**
     * setProperties checks these in this order. The address entry is handled first, and every
     * other setting is read while the protocol entry is processed.
     */
    String[] mandatoryProperties = {
            EntityProperty.SNMP_ADDRESS.toString(),
            EntityProperty.SNMP_PROTOCOL.toString(),};

    /**
     * Validates a full property set and replaces the connection fields. It returns true when any
     * setting differs from what was stored. Credentials are collected in locals and copied to the
     * fields only after every check passes, so a rejected set leaves them as they were.
     * reportInletTemp, snmpTimeout and pduId, however, are written as soon as they are read.
     */
    private boolean setProperties (Properties nodeProperties) throws PluginIllegalArgumentException {
    	String newAddress = null;
    	String newProtocol = null;
    	String newCommunityName = null;
    	String newUser = null;
    	String newAuthPass = null;
    	String newPrivPass = null;
    	String newAuthProt = null;
    	String newPrivProt = null;
    	boolean ret = false;
    	
        for(String prop : mandatoryProperties) {
            // A missing key and an empty value are rejected with the same message.
            if (!nodeProperties.containsKey(prop)) {
                throw new PluginIllegalArgumentException(prop + " cann't be empty");
            }
            // From here on, tmpProp holds either the address or the protocol text, depending on
            // which mandatory key is being processed.
            String tmpProp = nodeProperties.getProperty(prop);
            if (tmpProp == null || tmpProp.isEmpty()) {
                throw new PluginIllegalArgumentException(prop + " cann't be empty");
            }
            
            if (prop.equalsIgnoreCase(EntityProperty.SNMP_ADDRESS.toString())) {
                try {
	                // Resolving the name checks that it is a usable host. Any resolution failure
	                // becomes an invalid-address argument error rather than a communication error.
	                InetAddress host = InetAddress.getByName(tmpProp);
	                if (host != null) {
	                	newAddress = tmpProp;
	                	// Compared with the stored address. On the first call the stored address
	                	// is still null, so a change is always reported.
	                	if (!newAddress.equals(address)) {
	                		ret = true;
	                	}
	                }
	                else
	                	newAddress = null;
                }
                catch(Exception e) {
                    throw new PluginIllegalArgumentException("Invalid SNMP Address");
                }
            } else {
          	    // Matching ignores case, but the constant itself is stored, so a later update that
          	    // differs only in case does not count as a change.
          	    if (tmpProp.equalsIgnoreCase(ChatsWorthConfig.SnmpV1)) {
          		    newProtocol = ChatsWorthConfig.SnmpV1;
          	    }
                else if (tmpProp.equalsIgnoreCase(ChatsWorthConfig.SnmpV2C)) {
          		    newProtocol = ChatsWorthConfig.SnmpV2C;
                }
          	    else if (tmpProp.equalsIgnoreCase(ChatsWorthConfig.SnmpV3)) {
          		    newProtocol = ChatsWorthConfig.SnmpV3;
          	    }
          	    else {
          		    throw new PluginIllegalArgumentException("Snmp Protocol is invalid");
          	    }
          	    
          	    // As with the address, a null stored protocol on the first call makes this a
          	    // change.
          	    if (!newProtocol.equals(protocol)) {
          		    ret = true;
          	    }
          	    
          	    // The key's presence alone counts as a change, even when the value equals the
          	    // current setting.
          	    if(nodeProperties.containsKey(EntityProperty.REPORT_INLET_TEMP.toString())) {
          		    reportInletTemp = Boolean.parseBoolean(nodeProperties.getProperty(EntityProperty.REPORT_INLET_TEMP.toString()));
          		    ret = true;          		
          	    }

        		if (nodeProperties.containsKey(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString())) {
    				newAuthPass = nodeProperties.getProperty(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString());
                	// An empty password counts as absent. The three checks below mark a change
                	// when one side is null and the other is not, or when both are set and differ.
                	if (newAuthPass != null && newAuthPass.length() == 0)
                    	newAuthPass = null;
            		if (newAuthPass != null && authPass == null)
                		ret = true;
                    if (newAuthPass == null && authPass != null)
                		ret = true;
                    if (newAuthPass != null && authPass != null)
                    	if (!newAuthPass.equals(authPass))
                    		ret = true;
    				
    				// The protocol name is read only when a password key is present. It must be an
    				// exact SnmpAlgorithm constant name, because valueOf is case-sensitive and
    				// rejects any other text.
    				if (nodeProperties.containsKey(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL.toString())) {
    				    newAuthProt =  nodeProperties.getProperty(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL.toString());
    					try {
    					    if (SnmpAlgorithm.valueOf(newAuthProt) != this.authAlg)
    					        ret = true;
    					} catch (IllegalArgumentException e) {
    					    throw new PluginIllegalArgumentException("Invalid SNMP authentication protocol");
    					}
    				}
    			}

        		if (nodeProperties.containsKey(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString())) {
    				newPrivPass = nodeProperties.getProperty(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString());
                	// Same empty-as-null handling and change detection as for the authentication
                	// password.
                	if (newPrivPass != null && newPrivPass.length() == 0)
                		newPrivPass = null;
            		if (newPrivPass != null && privPass == null)
                		ret = true;
                    if (newPrivPass == null && privPass != null)
                		ret = true;
                    if (newPrivPass != null && privPass != null)
                    	if (!newPrivPass.equals(privPass))
                    		ret = true;
    				
    				if (nodeProperties.containsKey(EntityProperty.SNMP_ENCRYPTION_PROTOCOL.toString())) {
    				    newPrivProt =  nodeProperties.getProperty(EntityProperty.SNMP_ENCRYPTION_PROTOCOL.toString());
    					try {
    					    if (SnmpAlgorithm.valueOf(newPrivProt) != this.privAlg)
    					        ret = true;
    					} catch (IllegalArgumentException e) {
    					    throw new PluginIllegalArgumentException("Invalid SNMP encryption protocol");
    					}
    				}
    			}
        		
        		if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
        		    // A non-numeric value makes parseInt throw NumberFormatException, which is not
        		    // turned into a plugin exception here. A different value is stored
        		    // immediately.
        		    int newTimeout =  Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
        		    if (this.snmpTimeout != newTimeout) {
        		    	this.snmpTimeout = newTimeout;
        		    	ret = true;
        		    }
        		}
        		
        		// The first match of the chain pattern becomes pduId, which switches later
        		// requests to the daisychain callbacks, and its presence always counts as a
        		// change. Without this key, pduId keeps its earlier value.
        		if (nodeProperties.containsKey(EntityProperty.DISTINGUISHED_NAME.toString())) {
        			String distinguishedName = nodeProperties.getProperty(EntityProperty.DISTINGUISHED_NAME.toString());
        			Matcher m = ChatsWorthConfig.chainPattern.matcher(distinguishedName);
        			if (!m.find())
        				throw new PluginIllegalArgumentException("Invalid DISTINGUISHED_NAME");
        			
        			try {
        				pduId = m.group();
                		ret = true;
        			}
    				catch(Exception e) {
    					throw new PluginIllegalArgumentException("Invalid DISTINGUISHED_NAME");
    				}
        		}
        		
          	    // tmpProp still holds the protocol text here. V1 and V2C need a non-empty
          	    // community string, and V3 needs a non-empty user name.
          	    if (tmpProp.equalsIgnoreCase(ChatsWorthConfig.SnmpV1) || tmpProp.equalsIgnoreCase(ChatsWorthConfig.SnmpV2C)) {
                    if (nodeProperties.containsKey(EntityProperty.SNMP_COMMUNITY_STRING.toString())) {
                        tmpProp = nodeProperties.getProperty(EntityProperty.SNMP_COMMUNITY_STRING.toString());
                        if (tmpProp == null || tmpProp.length() == 0) {
                        	throw new PluginIllegalArgumentException("SNMP V1: community name is missing");
                        }

                        newCommunityName = tmpProp;
                        if (!newCommunityName.equals(this.communityName)) {
                    		ret = true;       
                        }
                    }
                    else {
                        throw new PluginIllegalArgumentException("SNMP V1: community name is missing");               	
                    }
                }
          	    else {        		
                    if (nodeProperties.containsKey(EntityProperty.SNMP_USER.toString())) {
                        tmpProp = nodeProperties.getProperty(EntityProperty.SNMP_USER.toString());
                        if (tmpProp == null || tmpProp.length() == 0) {
                        	throw new PluginIllegalArgumentException("SNMP V3: user name is missing");
                        }
                        newUser = tmpProp;         
                        if (!newUser.equals(this.user)) {
                    		ret = true;        
                        }
                    } else {
                        throw new PluginIllegalArgumentException("SNMP V3: snmp user is missing");              	
                    }
                    
                    // For V3, encryption without an authentication password is rejected.
                    // Authentication on its own is accepted.
                    if (newPrivPass != null && newAuthPass == null) {
                    	throw new PluginIllegalArgumentException("SNMP V3: encryption without authentication is not required");
                    }
          	    }
            }
        }
    	
    	// Reached only when every check has passed. Each credential field is overwritten, so one
    	// omitted from this property set becomes null.
    	this.address = newAddress;
    	this.protocol = newProtocol;
    	this.communityName = newCommunityName;
    	this.user = newUser;
    	this.authPass = newAuthPass;
    	this.privPass = newPrivPass;
    	
    	// These names were already checked by valueOf above, so these calls cannot throw here.
    	if (newAuthProt != null)
    	    this.authAlg = SnmpAlgorithm.valueOf(newAuthProt);
    	
    	if (newPrivProt != null)
        	this.privAlg = SnmpAlgorithm.valueOf(newPrivProt);

    	return ret;
    }
    
    /**
     * Validation errors from setProperties propagate, so no node is built from an invalid set. The
     * session is created here but not started until connect.
     */
    protected ChatsWorthPduNodeMgmt(Properties nodeProperties) throws PluginIllegalArgumentException {
    	this.setProperties(nodeProperties);
    	this.snmp = new SnmpSession();
    	this.eventRegistered = false;
    }

    @Override
    public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();
        // The session is started before the connect callback is issued. If issuing throws, the
        // session is stopped again and the failure goes to the handler instead of being thrown.
        snmp.start();
 
        try {
        	ConnectCallback callback = new ConnectCallback();
        	callback.issue(nceh, this);
        }
        catch(Exception e){
            snmp.stop();
    		nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void disconnect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();
        // Stops the session and reports success without checking the result of the stop.
        snmp.stop();

        nceh.handleEvent(true, null);
    }

    @Override
    public void getNodeSysInfo(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        try {
            // The context carries the handler and this node to the Gen2 callback. The daisychain
            // and Gen1 callbacks receive them directly through issue.
            CallbackContext context = new CallbackContext();

            context.callerCallback = nceh;
            context.node = this;	

            if (pduId != null) {
            	try {
            		DaisychainGetSysInfoCallback callback = new DaisychainGetSysInfoCallback();
            		callback.issue(nceh, this);
            	}
            	catch(Exception e){
            		nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
            	}
        	}
        	else {
        	    // The Gen2 route reads the model, firmware version and interface physical address
        	    // together in one get.
        	    if (gen1Config == null)
        	    	snmp.get(new int[][] {ChatsWorthConfig.modelOID, ChatsWorthConfig.firmwareVersionOID, ChatsWorthConfig.IfPhysAddress}, new GetSysInfoCallback(), context);
                else {
                    try {
                        GetGen1SysInfoCallback callback = new GetGen1SysInfoCallback();
                		callback.issue(nceh, this);
                    }
                	catch(Exception e){
                		nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
                	}
        	    }
            }
        }
        catch (Exception e) {

            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        // Completes at once with no data and no error.
        nceh.handleEvent(null, null);
    }

    @Override
    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void registerOnEvents(NodeCommEventHandler nceh,
            NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        if (nceh == null || eventTypes == null)
            throw new PluginIllegalArgumentException();

        // Every type is checked before the flag changes, so one unsupported type rejects the whole
        // request and leaves eventRegistered as it was.
        for (int i = 0; i < eventTypes.length; i++)
        {
            if (!ChatsWorthConfig.isSupportedEvent(eventTypes[i]))
            {
                throw new PluginIllegalArgumentException("Unsupported event type" + eventTypes[i]);
            }
        }
        eventRegistered = true;
        nceh.handleEvent(null, null);
    }

    @Override
    public void deregisterOnEvents(NodeCommEventHandler nceh,
            NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        if (nceh == null || eventTypes == null)
            throw new PluginIllegalArgumentException();

        for (int i = 0; i < eventTypes.length; i++)
        {
            if (!ChatsWorthConfig.isSupportedEvent(eventTypes[i]))
            {
                throw new PluginIllegalArgumentException("Unsupported event type: " + eventTypes[i]);
            }
        }
        eventRegistered = false;
        nceh.handleEvent(null, null);
    }

    @Override
    public void recycleNodeEventResource(NodeCommEventHandler nceh,
            String eventResourceID) throws PluginIllegalArgumentException {
        // No event resources are tracked in this class, so a non-null handler is completed at
        // once.
        if (nceh == null) {
            throw new PluginIllegalArgumentException("callback handler is null");
        }

        nceh.handleEvent(null, null);
    }

    @Override
    public boolean setNodeProperties(Properties nodeProperties)
            throws PluginIllegalArgumentException,
            PluginInitializationException {
        if (nodeProperties == null)
            throw new PluginIllegalArgumentException();	    
        // Returns whether any connection setting changed, as worked out by setProperties.
        return this.setProperties(nodeProperties);
    }

    @Override
    public void getNodePowerMeasurement(NodeCommEventHandler caller)
            throws PluginIllegalArgumentException {
        unSupportFunction(caller);
    }

    @Override
    public void getNodeThermalMeasurement(NodeCommEventHandler caller)
            throws PluginIllegalArgumentException {
    	CallbackContext context = new CallbackContext();
    	context.node = this;
    	context.callerCallback = caller;

        if (caller == null)
            throw new PluginIllegalArgumentException();
        // Same route order as getNodeSysInfo. The Gen2 route fetches both temperature probes and
        // the temperature unit in one request.
        try {
        	if (pduId != null) {
        		DaisychainGetThermalDataCallback callback = new DaisychainGetThermalDataCallback();
        		callback.issue(caller,this);
        	}
        	else if (gen1Config !=null) {
        		GetGen1ThermalDataCallback callback = new GetGen1ThermalDataCallback();
        		callback.issue(caller,this);
        	}
        	else
        	    snmp.get(new int[][] {ChatsWorthConfig.temperatureProbe1OID, ChatsWorthConfig.temperatureProbe2OID, ChatsWorthConfig.temperatureUnitOID}, new GetThermalDataCallback(), context);
        }
        catch (Exception e) {
        	caller.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        CallbackContext context = new CallbackContext();
        context.node = this;			
        context.callerCallback = nceh;

        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }

        // Each route has its own try block. A failure to issue is reported once, and the method
        // returns without trying the next route.
        try {
    		if (pduId != null) {
    			DaisychainGetInstantaneousPowerCallback callback = new DaisychainGetInstantaneousPowerCallback();
    			callback.issue(nceh,this);
    			return;
    		}
        }
        catch(Exception e){
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
            return;
        }

        try {
    		if (gen1Config != null) {
    			GetGen1InstantaneousPowerCallback callback = new GetGen1InstantaneousPowerCallback();
    			callback.issue(nceh,this);
    			return;
    		}
        }
        catch(Exception e){
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
            return;
        }

        // Only the Gen2 route gets here, and the table must already have been built by
        // initBranchOIDTables. An empty table is reported as unavailable; a null one would throw
        // NullPointerException outside any try block.
        if (branchPowerOIDs.length == 0)
        {
            nceh.handleEvent(null, new PluginOperationFailedException("total power consumption is not available"));
            return;        
        }
        try {
            snmp.get (branchPowerOIDs, new GetInstantaneousPowerCallback(), context);
        }
        catch(Exception e){
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        // A fresh array is built on every call, allowing periods from 1 up to Short.MAX_VALUE
        // (32767).
        SamplingPeriod[] periods = new SamplingPeriod[1]; 

        periods[0] = new SamplingPeriod();
        periods[0].minVal = 1;
        periods[0].maxVal = Short.MAX_VALUE;

        nceh.handleEvent(periods, null);
    }

    @Override
    public void getAvailableThermalSamplingPeriods(
            NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null){
            throw new PluginIllegalArgumentException();
        }
        nceh.handleEvent(thermalSamplingPeriods, null);
    }

    @Override
    public void setPowerSamplingPeriod(NodeCommEventHandler nceh,
            int samplingPeriod) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
            int samplingPeriodSeconds) throws PluginIllegalArgumentException {
        if (nceh == null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // The requested period is neither checked nor stored. A non-null handler always gets
        // success.
        nceh.handleEvent(null, null);
    }

    @Override
    public void getNodePowerOnOffState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeSelState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }
    
    @Override
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * Shared body of the unsupported operations. A null handler throws; otherwise the handler
     * receives a PluginUnsupportedOperationException as its error.
     */
    private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
    {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }

        nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    @Override
    public byte[] getNodeSNMPEngineID() {
        // No engine ID is held for this node, so null is returned.
        return null;
    }

    /**
     * Static capabilities are added first. The sensor check then runs asynchronously, and the
     * wrapper adds temperature or humidity monitoring before passing the finished set to the
     * caller.
     */
    @Override
    public void getNodeCapabilities(final NodeCommEventHandler caller) throws PluginIllegalArgumentException {

        if (caller == null) {
            throw new PluginIllegalArgumentException();
        }

        final NodeCapabilities chatsWorthPduNodeCapabilities = new NodeCapabilities();
        // Receives the sensor-check result and forwards the capability set to the real handler
        // with a null error. An error from the check is not passed on, so a failed check yields
        // only the static capabilities.
        class WrapperHandler implements NodeCommEventHandler
        {
        	NodeCommEventHandler handler;
        	NodeCapabilities capabilities;
        	WrapperHandler(NodeCommEventHandler nceh, NodeCapabilities capabilities) {
        		this.handler = nceh;
        		this.capabilities = capabilities;
        	}
			@Override
			public int handleEvent(Object obj, Throwable e) {
				if (handler != null) {
					if (e == null && obj != null) {        
					    // A result whose text parseBoolean reads as true means the inlet
					    // temperature sensor was found. A boolean array's toString never reads as
					    // true, so arrays fall through to the next check.
					    if (Boolean.parseBoolean(obj.toString()) && capabilities != null) {
					    	capabilities.addCapability(ChatsWorthConfig.inletTempMonitoring);
					    }
		
		                // An array result is read by position: element 0 is the temperature sensor
		                // and element 1 the humidity sensor. The array needs at least two
		                // elements.
		                if (obj instanceof boolean[]) {
		            	    if (capabilities != null) {
		            	    	boolean[] cap = (boolean[])obj;
		            		    int	tempIndex = 0;
		            		    int	humidityIndex = 1;				
		            		    if (cap[tempIndex])
		            			    capabilities.addCapability(ChatsWorthConfig.inletTempMonitoring);
		            		    if (cap[humidityIndex])
		            			    capabilities.addCapability(ChatsWorthConfig.humidityMonitoring);
		            	    }
		                }
		                
					}
					handler.handleEvent(capabilities, null);
				}
				return 0;
			}
        };
        
        if (pduId != null) {

            // branchNumber and outletMonitoringSupported must already be set, because the
            // capabilities are decided from them here. The daisychain sensor check receives
            // reportInletTemp itself.
            if (branchNumber > 0) {
            	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.power);
            }
            if (this.outletMonitoringSupported) {
            	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.realTimeMonitoring);
            	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.outletStateMonitoring);
            	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.realTimeOutletMonitoring);
            }
           
            for (NodeCapabilityType capType : ChatsWorthConfig.supportedEvents) {
                chatsWorthPduNodeCapabilities.addCapability(capType);
            }
            
            WrapperHandler wrapper = new WrapperHandler(caller,chatsWorthPduNodeCapabilities);
    		DaisychainCheckThermalHumiditySensorCallback callback = new DaisychainCheckThermalHumiditySensorCallback();
                callback.issue(wrapper,this, this.reportInletTemp);
            return;
        }

        // Gen1 units always advertise power. The sensor check runs only when inlet temperature is
        // to be reported; otherwise the static set is returned at once.
        if (gen1Config !=null) {
        	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.power);
    		if (reportInletTemp) {
    			WrapperHandler wrapper = new WrapperHandler(caller,chatsWorthPduNodeCapabilities);
                CheckGen1ThermalSensorCallback callback = new CheckGen1ThermalSensorCallback();
                callback.issue(wrapper,this);
    		}
    		else {
        		caller.handleEvent(chatsWorthPduNodeCapabilities, null);
    		}
    		return;
        }

        // Gen2 route: the same static capabilities as in the daisychain case, followed by one get
        // whose OID list depends on reportInletTemp.
        if (branchNumber > 0) {
        	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.power);
        }
        if (this.outletMonitoringSupported) {
        	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.realTimeMonitoring);
        	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.outletStateMonitoring);
        	chatsWorthPduNodeCapabilities.addCapability(ChatsWorthConfig.realTimeOutletMonitoring);
        }        
        for (NodeCapabilityType capType : ChatsWorthConfig.supportedEvents) {
            chatsWorthPduNodeCapabilities.addCapability(capType);
        }
        
        CallbackContext context = new CallbackContext();
        WrapperHandler wrapper = new WrapperHandler(caller,chatsWorthPduNodeCapabilities);
        
        context.node = this;
        context.callerCallback = wrapper;

        try{
            snmp.get(getRequestOIDs(this.reportInletTemp), new CheckThermalHumiditySensorCallback(), context);
        }
        catch(Exception e) {
            // A failure to issue goes to the original caller, not the wrapper, so no capability
            // set is delivered in that case.
            caller.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
        
    }

    /**
     * With inlet temperature the list has five OIDs: the temperature of probes 1 and 2, the unit,
     * and the humidity of probes 1 and 2. Without it, only the two humidity OIDs are read. The
     * callback receives the values in this request order.
     */
    private int[][] getRequestOIDs(boolean reportInletTemp) {
	if (reportInletTemp) {
        return new int[][] {
    		ChatsWorthConfig.temperatureProbe1OID, 
    		ChatsWorthConfig.temperatureProbe2OID, 
    		ChatsWorthConfig.temperatureUnitOID,
    		ChatsWorthConfig.humidityProbe1OID,
    		ChatsWorthConfig.humidityProbe2OID 
    	};
	}
	else
		return new int[][] { 
			ChatsWorthConfig.humidityProbe1OID,
			ChatsWorthConfig.humidityProbe2OID };
    }

    @Override
    public void getNodePowerMeasurementInCorrectionTime(
            NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerOnOffState(NodeCommEventHandler nceh,
            SystemOnStatusData systemStatus, boolean isGraceful)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

 
    @Override
    public void getRealTimePduData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException,
            PluginInitializationException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        // Daisychained units use a callback built with the handler and this node. Other units read
        // outlet current, outlet state, both temperature and humidity probes, and the temperature
        // unit in one get.
        if (pduId != null) {	
        	try {
    		    DaisychainGetRealtimeDataCallback callback = new DaisychainGetRealtimeDataCallback(nceh,this);
        	    callback.issue();
        	}
        	catch(Exception e){
        		nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        	}
        	return;
    	}
       	
        CallbackContext context = new CallbackContext();
        context.node = this;
        context.callerCallback = nceh;

        try {
            snmp.get(new int[][] {
            		ChatsWorthConfig.outletCurrentOID, 
            		ChatsWorthConfig.outletStateOID, 
            		ChatsWorthConfig.temperatureProbe1OID, 
            		ChatsWorthConfig.temperatureProbe2OID,
            		ChatsWorthConfig.humidityProbe1OID,
            		ChatsWorthConfig.humidityProbe2OID,
            		ChatsWorthConfig.temperatureUnitOID 
            		}, new GetRealtimeDataCallback(this), context);
        }
        catch(Exception e) {
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void getOutletNumber(NodeCommEventHandler nceh)
         throws PluginIllegalArgumentException, PluginInitializationException
    {
        // Returns the stored count without contacting the device.
        nceh.handleEvent(this.outletNumber, null);
    }


    @Override
    public void getOutletState(int portNumber, NodeCommEventHandler nceh)
           throws PluginIllegalArgumentException, PluginInitializationException
    {
    	CallbackContext context = new CallbackContext();
    	context.node = this;
    	context.callerCallback = nceh;
    	
        if (nceh == null)
            throw new PluginIllegalArgumentException();
        try {
        	// Daisychained units use their outlet-state callback. Other units read the single
        	// outlet-state OID through the session.
        	if (pduId != null) {
        		DaisychainGetOutletStateCallback callback = new DaisychainGetOutletStateCallback();
        		callback.issue(nceh, this);
        	}
        	else {
        	    snmp.get(ChatsWorthConfig.outletStateOID, new GetOutletStateCallback(),context);
        	}
        }
        catch (Exception e) {
        	nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void setOutletState(int portNumber, String state, NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException, PluginInitializationException
    {
        unSupportFunction(nceh);
    }

    @Override
    public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
            InetAddress address) throws PluginIllegalArgumentException {	
    	// The destination address is not stored. The call completes with no data and no error.
    	nceh.handleEvent(null, null);
    }

    @Override
    public void verifyEventRoute(NodeCommEventHandler nceh,
            InetAddress localAddress) throws PluginIllegalArgumentException {
        nceh.handleEvent(Boolean.TRUE, null); // assume route to event destination address can be verified
    }

    @Override
    public void setNodeLocationInfo(NodeCommEventHandler nceh,
            LocationInfo info) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void getAvailablePowerSamplingPeriodsEx(
            NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
            int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void getStaticCUPSData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void getLoadfactors(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public void setLoadfactors(NodeCommEventHandler nceh,
            Loadfactors loadfactors) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    /**
     * Unlike the other requests, this one is synchronous. It issues a callback into a
     * NodeCommEventHandlerWrapper and returns the result as an int. It returns -1 when the outlet
     * maps to no branch, when waiting throws, or when no result arrives.
     */
    @Override
    public int getOutletPower(int outletNumber) throws PluginIllegalArgumentException,
            PluginInitializationException
    {
        // findBranch derives the outlet's branch from the model name. Every error path there
        // leaves branch at 0, so 0 means the outlet cannot be read.
        ChatsWorthPduInfo info = this.findBranch(this.modelName, outletNumber);
        if(info == null || info.branch == 0) {
            return -1;
        }
        NodeCommEventHandlerWrapper wrapper = new NodeCommEventHandlerWrapper();
        CallbackContext context = new CallbackContext();
        context.node = this;
        context.callerCallback = wrapper;

        if (pduId != null) {
           // Daisychain route: the outlet number alone is given to the callback, and issue
           // receives no session.
           DaisychainGetOutletPowerCallback handler = new DaisychainGetOutletPowerCallback(outletNumber);

           synchronized (wrapper) {
	           handler.issue(this, null, context);
               Object  retObj = null;
               try {
                   // Any exception while waiting maps to -1, as does a null result.
                   retObj = wrapper.waitForResult();
               } catch (Exception e)
               {
                   return -1;
               }
               if (retObj == null) {
                   return -1;
               }
               // The result must be an Integer; any other type would throw ClassCastException.
               return (Integer)retObj;
			}
        }

        // findBranch numbers branches from 1, but the callback gets a 0-based index, so branch 1
        // is passed as 0.
        GetOutletPowerCallback handler = new GetOutletPowerCallback(outletNumber, info.branch - 1);

        synchronized (wrapper) {
            handler.issue(this, snmp, context);
            Object  retObj = null;
            try {
                retObj = wrapper.waitForResult();
            } catch (Exception e)
            {
                return -1;
            }
            if (retObj == null) {
                return -1;
            }
            return (Integer)retObj;
        }

    }

    @Override
    public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);

    }

    @Override
    public PlatformEventData parsePlatformEvent(byte[] eventPayload)
            throws PluginIllegalArgumentException {
        return null;
    }


    /**
     * Builds one OID per branch by copying the base OID and appending the branch number as the
     * last arc. With two branches and a base of length n, row 0 ends in 1 and row 1 in 2, and each
     * row has length n+1. The current and outlet tables are not touched.
     */
    public void initBranchOIDTables() {
        branchPowerOIDs = new int[branchNumber][ChatsWorthConfig.branchPowerOID.length+1];
        branchPowerFactorOIDs = new int[branchNumber][ChatsWorthConfig.branchPowerFactorOID.length+1];
        branchVoltageOIDs = new int[branchNumber][ChatsWorthConfig.branchVoltageOID.length+1];
        for(int branch=0; branch<branchNumber; branch++){
            for(int j=0; j<ChatsWorthConfig.branchPowerOID.length; j++){
                branchPowerOIDs[branch][j] = ChatsWorthConfig.branchPowerOID[j];
            }
            branchPowerOIDs[branch][ChatsWorthConfig.branchPowerOID.length] = branch+1;
            
            for(int j=0; j<ChatsWorthConfig.branchPowerFactorOID.length; j++){
                branchPowerFactorOIDs[branch][j] = ChatsWorthConfig.branchPowerFactorOID[j];
            }
            branchPowerFactorOIDs[branch][ChatsWorthConfig.branchPowerFactorOID.length] = branch+1;
            
            for(int j=0; j<ChatsWorthConfig.branchVoltageOID.length; j++){
                branchVoltageOIDs[branch][j] = ChatsWorthConfig.branchVoltageOID[j];
            }
            branchVoltageOIDs[branch][ChatsWorthConfig.branchVoltageOID.length] = branch+1;
            
        }


    }
    
    /**
     * Requires pduId, branchNumber and outletNumber to be set first. Every OID comes from
     * pduIDtoOID with a table, a 1-based index and the pduId, and it is stored one array slot
     * below that index.
     */
    public void initDaisychainOIDTables() {
    	branchPowerOIDs = new int[branchNumber][];
        branchPowerFactorOIDs = new int[branchNumber][];
        branchVoltageOIDs = new int[branchNumber][];
        branchCurrentOIDs = new int[branchNumber][];
    
        for(int branch = 1; branch<=branchNumber; branch++){
           branchPowerOIDs[branch-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduBranchPowerTable, branch,pduId);
           branchCurrentOIDs[branch-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduBranchCurrentTable, branch,pduId);
           branchVoltageOIDs[branch-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduBranchVoltageTable, branch,pduId);
           branchPowerFactorOIDs[branch-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduBranchPowerFactorTable, branch,pduId);
        }
        
        outletCurrentOIDs = new int[outletNumber][];
        outletVoltageOIDs = new int[outletNumber][];
        outletPowerOIDs = new int[outletNumber][];
        outletStateOIDs = new int[outletNumber][];
        
        for (int outlet = 1; outlet<=outletNumber;outlet++) {
        	outletPowerOIDs[outlet-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduOutletPowerTable, outlet,pduId);
        	outletCurrentOIDs[outlet-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduOutletCurrentTable, outlet,pduId);
        	outletVoltageOIDs[outlet-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduOutletVoltageTable, outlet,pduId);
        	outletStateOIDs[outlet-1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduOutletStateTable, outlet,pduId);
        }

        // Sensor indexes 1 and 3 are used as temperature and 2 and 4 as humidity, giving two
        // probes of each. The same indexes select the sensor names.
        tempSensorOIDs = new int[2][];
        tempSensorNameOIDs = new int[2][];
        humiditySensorOIDs = new int[2][];
        humiditySensorNameOIDs = new int[2][];
        
        tempSensorOIDs[0] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable,1,pduId);
        tempSensorOIDs[1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable,3,pduId);
    
        tempSensorNameOIDs[0] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorNameTable,1,pduId);
        tempSensorNameOIDs[1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorNameTable,3,pduId);
    
        humiditySensorOIDs[0] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable,2,pduId);
        humiditySensorOIDs[1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorTable,4,pduId);
        
        humiditySensorNameOIDs[0] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorNameTable,2,pduId);
        humiditySensorNameOIDs[1] = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduSensorNameTable,4,pduId);
    
    }

    /**
     * Reads the feature flags, outlet count and breaker count from fixed character positions of
     * the model name, then works out which branch feeds portNumber. The name must have at least 12
     * characters and a digit at position 1; a shorter name, or a non-digit there, throws from
     * substring or parseInt.
     */
    public ChatsWorthPduInfo findBranch(String modelName, int portNumber) {
        int         numberOfSections = 6, outletIsOnSection = 0;
        int         testInt  = 0;
        ChatsWorthPduInfo   pInfo = new ChatsWorthPduInfo();
        char        testChar;

        pInfo.error = false;
        pInfo.branch = 0;
        pInfo.hasCurrentMonitor = false;
        pInfo.hasOutletControl = false;
        pInfo.totalOutlets = 0;
        pInfo.numberOfBreakers = 0;
        pInfo.outletsPerSection = 0;
        
        // The digit at position 1 sets the flags: 4 and 6 mean current monitoring, 5 and 6 mean
        // outlet control. Only 3 to 6 are accepted.
        testInt = Integer.parseInt(modelName.substring(1, 2));
        if (testInt == 4 || testInt ==6)
            pInfo.hasCurrentMonitor = true;
        
        if (testInt == 5 || testInt == 6)
            pInfo.hasOutletControl = true;

        if (testInt < 3 || testInt > 6)
        {
            // The flags set above stay in the returned info even on this error path.
            PluginLogger.debug("Invalid or Basic model specified - outlets not monitored!");
            pInfo.error = true;
            return pInfo;
        } 
        else
        {
            // Number of outlets is encoded at index 6 of the model name
            testChar = modelName.substring(6, 7).toLowerCase().charAt(0);
            // Letters not listed leave totalOutlets at 0, which the check below treats as an
            // error. Case is ignored here but not at positions 10 and 11.
            switch (testChar)
            {
                case 'a':
                    pInfo.totalOutlets = 24;
                    break;
                case 'b':
                    pInfo.totalOutlets = 36;
                    break;
                case 'c':
                    pInfo.totalOutlets = 24;
                    break;
                case 'd':
                    pInfo.totalOutlets = 24;
                    break;
                case 'e':
                    pInfo.totalOutlets = 30;
                    break;
                case 'f':
                    pInfo.totalOutlets = 36;
                    break;
                case 'g':
                    pInfo.totalOutlets = 36;
                    break;
                case 'h':
                    pInfo.totalOutlets = 42;
                    break;
                case 'j':
                    pInfo.totalOutlets = 36;
                    break;
                case 'k':
                    pInfo.totalOutlets = 36;
                    break;
                case 'l':
                    pInfo.totalOutlets = 36;
                    break;
                case 'm':
                    pInfo.totalOutlets = 24;
                    break;
                case 'n':
                    pInfo.totalOutlets = 24;
                    break;
                case 'p':
                    pInfo.totalOutlets = 18;
                    break;
                case 'q':
                    pInfo.totalOutlets = 18;
                    break;
                case 't':
                    pInfo.totalOutlets = 24;
                    break;
                case 'v':
                    pInfo.totalOutlets = 30;
                    break;
            }

            // Port numbers above the outlet count fail here. Numbers of 0 or below are not
            // rejected by this check.
            if (pInfo.totalOutlets != 0 && portNumber <= pInfo.totalOutlets)
            {
                pInfo.numberOfBranches = 0;

                // Number of branches is encoded at index 11 of the model name
            	testChar = modelName.substring(11, 12).charAt(0);
                // The branch count is recorded in the info, but the branch chosen below depends
                // only on the breaker count.
                switch (testChar)
                {
                    case 'A':
                    case 'C':
                        pInfo.numberOfBranches = 2;
                        break;
                    case 'B':
                    case 'D':
                        pInfo.numberOfBranches = 1;
                        break;
                    case 'E':
                    case 'F':
                        pInfo.numberOfBranches = 3;
                        break;
                    case 'G':
                    case 'H':
                        pInfo.numberOfBranches = 6;
                        break;
                }

                pInfo.numberOfBreakers = 0;

                // Number of circuit breakers is encoded at index 10 of the model name
                testChar = modelName.substring(10, 11).charAt(0);
                // Code '7' maps to six breakers. Any other unlisted character leaves 0, which is
                // an error.
                switch (testChar)
                {
                    case '1':
                        pInfo.numberOfBreakers = 1;
                        break;
                    case '2':
                        pInfo.numberOfBreakers = 2;
                        break;
                    case '3':
                        pInfo.numberOfBreakers = 3;
                        break;
                    case '7':
                        pInfo.numberOfBreakers = 6;
                        break;
                }
                if (pInfo.numberOfBreakers == 0)
                {
                	PluginLogger.debug("Number of breakers cannot be 0, invalid model specified");
                    pInfo.error = true;
                    return pInfo;
                } 
                else if (pInfo.numberOfBreakers == 1)
                {
                    // With a single breaker, every outlet is on branch 1 and sections are not
                    // used.
                    pInfo.branch = 1;
                    pInfo.outletsPerSection = pInfo.totalOutlets;
                    
                    return pInfo;
                } 
                else
                {
                    // Outlets are split into six equal sections. Example: 24 outlets give 4 per
                    // section, so port 9 is in section (9-1)/4+1 = 3.
                    pInfo.outletsPerSection = pInfo.totalOutlets / numberOfSections;
                    outletIsOnSection = (portNumber - 1) / pInfo.outletsPerSection + 1;

                    if (pInfo.numberOfBreakers == 2)
                    {
                        // With two breakers, sections alternate: odd sections are on branch 1 and
                        // even ones on branch 2, so port 9 (section 3) is on branch 1.
                        if (IsOdd(outletIsOnSection))
                            pInfo.branch = 1;
                        else
                            pInfo.branch = 2;
                    } 
                    else if (pInfo.numberOfBreakers == 3)
                    {
                        // With three breakers, the pattern repeats every three sections. Section 5
                        // becomes branch 2; for example, port 17 of 24 is in section 5.
                        if (outletIsOnSection <= 3)
                        {
                            pInfo.branch = outletIsOnSection;
                        } 
                        else
                        {
                            pInfo.branch = outletIsOnSection - 3;
                        }
                    } 
                    else if (pInfo.numberOfBreakers == 6)
                    {
                        // With six breakers, each section has its own branch: port 24 of 24 is in
                        // section 6, so branch 6.
                        pInfo.branch = outletIsOnSection;
                    }

                    // This condition is only logged; the computed branch is still returned.
                    if (pInfo.branch == 0 || (pInfo.branch > 3 && pInfo.numberOfBreakers != 6))
                    {
                    	PluginLogger.debug("Branch cannot be found!");
                    }

                    return pInfo;
                }
            } 
            else
            {
                PluginLogger.debug("Total Outlets = " + pInfo.totalOutlets + ", outlet = " + portNumber + ".  Invalid model specified or outlet does not exist!");
                pInfo.error = true;
                return pInfo;
            }
        }

    }
    
    boolean IsOdd (int value)
    {
        // Also true for negative odd values: Java's remainder keeps the sign, so -3 % 2 is -1,
        // which is not 0.
        return (value % 2 != 0);
    }

    @Override
    public void getPSUPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void executeNodePowerControl(NodeCommEventHandler nceh,
            PowerControlOption powerOption)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * Builds a new SNMP implementation from the stored settings. V1 and V2C share the V1 class and
     * use the community string; V3 uses the user, the algorithms and the passwords. Any other
     * protocol text returns null.
     */
    public  SnmpBaseImpl createSnmpSession() throws IOException, PluginInitializationException, PluginIllegalArgumentException
    {
        if (this.protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV1) || this.protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV2C))
        {
            SnmpV1Impl snmpv1  = new SnmpV1Impl();

            snmpv1.setTimeout(this.snmpTimeout);
            snmpv1.setAddress(this.address);
            snmpv1.setCommunity(this.communityName);

            return snmpv1;
        }

        if (this.protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV3))
        {
            SnmpV3Impl snmpv3 = new SnmpV3Impl();

            snmpv3.setTimeout(this.snmpTimeout);
            snmpv3.setAddress(this.address);
            // The security level depends on which passwords are set: 0 with neither, 1 with
            // authentication only, 2 with both. Encryption without authentication throws.
            byte secLevel = 0;
            if (this.authPass != null) {
                if (this.privPass != null)
                {
                    secLevel = 2;
                }
                else
                {
                    secLevel = 1;
                }
            } else if (privPass != null) {
                throw new PluginInitializationException("Auth["+ this.authPass +"]and Priv[******]are mismatch");
            }
            		
            snmpv3.setUSMParam(secLevel, this.user, this.authAlg, this.authPass, this.privAlg, this.privPass);

            return snmpv3;
        }

        return null;
    }

    public SnmpPayloadReqBase createSnmpReq() throws IOException
    {
        
        // Picks the request class in the same way as createSnmpSession: V2C again uses the V1
        // class, and an unknown protocol gives null.
        if (this.protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV1) || this.protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV2C))
        {
            return new SnmpV1PayloadReq();
        }

        if (this.protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV3))
        {
            return new SnmpV3PayloadReq();
        }

        return null;
    }
    
    @Override
    public void getProxiedDevices(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException("event handler is null");

        // Enumeration failures are logged with the host address and reported as a communication
        // error, not as an operation failure.
        EnumerateDevicesCallback callback = new EnumerateDevicesCallback();
        try {
            callback.issue(nceh, this);
        } catch (Exception e) {
            PluginLogger.error("connect host: " + address + " failure exception" + e.getClass().getSimpleName() + ":" + e.getMessage());
            nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }
    }
    
    @Override
    public boolean isSlave() {
    	// This node always reports itself as not a slave.
    	return false;
    }

	@Override
	public void getNodeTempHealthSensorMeasurement(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

    @Override
    public boolean recognize(String dnAddress)
    {
        // Returns true only for the exact prefix followed by pduId. If pduId is null, the
        // concatenation ends in the text "null".
        if (dnAddress == null) {
            return false;
        }        

        return dnAddress.equals(ChatsWorthConfig.CHATSWORTH_DN_PREFIX + pduId);
    }

    @Override
    public void getFanFailureMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
    	unSupportFunction(nceh);
    }

	@Override
	public void getHealthData(NodeCommEventHandler nceh) 
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}
    
    @Override
    public  void snmpWalk(NodeCommEventHandler nceh, String startOidString) throws PluginIllegalArgumentException {        
        // Builds the start binding from the given dotted OID text and passes the handler straight
        // to the session's walk. Errors thrown by walk are logged and reported through the
        // handler.
        OID startOid = new OID(startOidString);
        VariableBinding vb = new VariableBinding();
        vb.setOid(startOid);
        
        try {
            snmp.walk(vb,nceh);
        } catch (Exception e) {
            PluginLogger.error("Fail to snmp walk with " + e.toString());
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

	@Override
	public void getPDUHumidity(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        // Daisychained units use their humidity callback. Other units read the two humidity probe
        // OIDs in one get, and the Gen2 callback is given this node.
        if (pduId != null) {	
        	try {
        	    DaisychainGetHumidityCallback callback = new DaisychainGetHumidityCallback(nceh,this);
        	    callback.issue();
        	}
        	catch(Exception e){
        		nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        	}
        	return;
    	}
       	
        CallbackContext context = new CallbackContext();
        context.node = this;
        context.callerCallback = nceh;

        try {
            snmp.get(new int[][] {
            		ChatsWorthConfig.humidityProbe1OID, ChatsWorthConfig.humidityProbe2OID
            		}, new GetHumidityCallback(this), context);
        }
        catch(Exception e) {
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
	}
    

}
