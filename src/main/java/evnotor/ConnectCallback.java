/*
 * Works out how to manage a power distribution unit over SNMP and reports the outcome through the
 * caller's NodeCommEventHandler. issue() sends an asynchronous get for the daisy-chain table
 * count, and onResponse() continues with blocking get and getNext calls on the same session. It
 * tries three strategies in order: find and verify the primary unit of a daisy chain, then match a
 * model string against each configured Gen1 device, then read the legacy model OID. Results are
 * written into fields of the shared node, such as pduId, modelName, outlet counts and gen1Config.
 * Every path ends in a handleEvent call carrying true or a failure exception.
 */
package evnotor;

import evnotor.Gen1.DeviceConfig;
import evnotor.daisyChain.DaisychainConfig;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.HashMap;
import java.util.Vector;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Acts as its own response listener, so the state set in issue() (handler, node, session) must
 * exist before onResponse() runs.
 */
public class ConnectCallback implements SnmpGetResponseListener
{
    ChatsWorthPduNodeMgmt node;
    DeviceConfig config;
    NodeCommEventHandler userHandler;
    SnmpBaseImpl snmpSession;
    SnmpPayloadReqBase snmpreq;
    /**
     * Device configurations read in onResponse(). The field stays null until then, and it is also
     * set to null when reading fails.
     */
    Vector<DeviceConfig> configs = null;
    /**
     * Index of the configuration being tried. It is a field rather than a loop local so that
     * verifyGen1Model() reads the same entry as the onResponse() loop.
     */
    int configIdx = 0;
    /**
     * Maps a device model OID to the model string read from it, or to null when the get for that
     * OID returned an error. A later config that shares the OID can then match the cached string
     * without a second query.
     */
    HashMap<String, String> modelCode = new HashMap<String, String>();
    /**
     * Number of daisy-chain entries reported by the device. It caps how many getNext steps the
     * role-table walk may take.
     */
    int daisychainNodeCount = 0;

    /**
     * Only starts discovery: the chain-count get is asynchronous, and all further work happens in
     * onResponse(). Setup failures are reported at once with a null result.
     */
    public void issue(NodeCommEventHandler callerCallback, ChatsWorthPduNodeMgmt node)
    {
        userHandler = callerCallback;
        this.node = node;
          
        try {
           
            snmpSession = node.createSnmpSession();
            node.snmp.setInstance(snmpSession, node.protocol);
            snmpreq = node.createSnmpReq();
            
            snmpreq.addVar(new OID(DaisychainConfig.pduTableCount).toIntArray());
            snmpSession.asynGet(snmpreq, this, null);
            
        } catch (Exception e) {
            PluginLogger.error("[" + node.address + "] snmp lib exception: " + e.getMessage());
            userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }
    
    // return true if verified model
    // remember the resolved config in node
    // if verify failed. add model to the hashmap for future use
    private boolean verifyGen1Model(SnmpPayloadRespBase response){
        
        // Relies on onResponse() having set configs and configIdx to the entry being checked.
        DeviceConfig config = configs.get(configIdx);
               
        // An error caches null under the OID. Because the onResponse() shortcut needs a non-null
        // string, a later config with the same OID is queried again.
        if(response.getErrorIndex() > 0 || response.getErrorStatus() > 0){
            
            modelCode.put(config.getDeviceModelOID(), null);

        } else {
            
            String parser = config.getDeviceModelRegEx();
            for(int i = 0; i < response.getVariableNumber(); i++){

                VariableBinding vb = response.getVariable(i);
                // Only bindings under this config's model OID count, and the model text must fully
                // match the config's regular expression.
                if(!vb.isException() && vb.getOid().startsWith(new OID(config.getDeviceModelOID()))){
                    
                   String model = vb.getVariable().toString();
                   if(model.matches(parser)){
                       node.gen1Config = config;
                       return true;
                   } else {
                   // it still possible that model code works for another device config
                       modelCode.put(config.getDeviceModelOID(), model);
                   }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Final fallback for the legacy model OID. Error index is checked before error status, so the
     * status text is reported only when the index is zero.
     */
    private void verifyModel(SnmpPayloadRespBase response){

        if (response.getErrorIndex() > 0) {
            
            userHandler.handleEvent(null, new PluginOperationFailedException("Response error:"+response.getErrorText()));
            
        } else if (response.getErrorStatus() > 0){
            
            // An authorization error is reported as a communication exception, and any other
            // status as an operation failure.
            if(response.getErrorStatus() == ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR){
                
                userHandler.handleEvent(null, new PluginCommunicationException("Response error status message:"+response.getErrorStatusText()));
                
            } else {
                
                userHandler.handleEvent(null, new PluginOperationFailedException("Response error status message:"+response.getErrorStatusText()));
            }
            
        } else {                
            
            for (int i = 0; i < response.getVariableNumber(); i++) {
                
                VariableBinding vb = response.getVariable(i);
                
                // The first usable binding under the model OID decides the result, and later
                // bindings are not read.
                if(vb.isException() || !vb.getOid().startsWith(new OID(ChatsWorthConfig.modelOID))){
                    continue;
                }
                node.modelName = vb.getVariable().toString();
                ChatsWorthPduInfo pduinfo = null;
                try { 
                  // findBranch turns the model name into outlet and branch data. A parse failure
                  // ends the probe here with its own failure event.
                  pduinfo = node.findBranch(node.modelName, 0);
                } catch (Exception e) {
                  PluginLogger.debug("Failed to parse model. Error message :" + e.getMessage());
                  userHandler.handleEvent(null, new PluginOperationFailedException("Failed to parse model"));
                  return;
                }
                node.outletNumber = pduinfo.totalOutlets;
                node.branchNumber = pduinfo.numberOfBranches;
                // Called after outletNumber and branchNumber are set from the parsed model.
                node.initBranchOIDTables();
                node.outletMonitoringSupported = pduinfo.hasCurrentMonitor;
                node.outletControlSupported = pduinfo.hasOutletControl;
                userHandler.handleEvent(true, null);
                return;
            }
            
            // Reached when no binding lies under the model OID, for example when every binding is
            // an exception.
            userHandler.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
        }
    }
    
    /**
     * Returns true only when a non-exception binding under the chain-count OID exists. A count of
     * 0 still returns true, which makes the walk run zero times and leads to the "no entry"
     * failure unless node.pduId was already set.
     */
    private boolean verifyDaisychainCount(SnmpPayloadRespBase response){
        
        if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0){
            
            return false;
            
        } else {
             
            for (int i = 0; i < response.getVariableNumber(); i++) {
                
                VariableBinding vb = response.getVariable(i);
                if(!vb.isException() && vb.getOid().startsWith(new OID(DaisychainConfig.pduTableCount))){

                   daisychainNodeCount = vb.getVariable().toInt();
                   return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Expects node.pduId to be set. With it null, verified stays false and the method returns
     * false even if the model was parsed.
     */
    private boolean verifyDaisychain(SnmpPayloadRespBase response, int[] micOid, int[] modelOid){
    
        if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0){
            
            return false;
            
        } else {             
            boolean verified = false;
            for (int i = 0; i < response.getVariableNumber(); i++) {
                
                VariableBinding vb = response.getVariable(i);
                if(!vb.isException() && vb.getOid().startsWith(new OID(micOid))){
                    String MIC = vb.getVariable().toString();
                    if(node.pduId != null){
                        //PDUID is case insensitive
                        if(node.pduId.equalsIgnoreCase(MIC)){
                            // Setting verified does not stop the loop, so the model binding can
                            // still be handled afterwards.
                            verified = true;
                        } else {
                            // mic does not match
                            return false;
                        }
                    }
                }
                
                if(!vb.isException() && vb.getOid().startsWith(new OID(modelOid))){
                    
                    // Unlike the legacy path, daisy-chain units always get
                    // outletMonitoringSupported set to true here.
                    node.modelName = vb.getVariable().toString();
                    ChatsWorthPduInfo pduinfo = null;
                    try { 
                      pduinfo = node.findBranch(node.modelName, 0);
                    } catch (Exception e) {
                      PluginLogger.debug("Failed to parse model. Error message :" + e.getMessage());
                      return false;
                    }
                    node.outletNumber = pduinfo.totalOutlets;
                    node.branchNumber = pduinfo.numberOfBranches;
                    node.initDaisychainOIDTables();
                    node.outletMonitoringSupported = true;
                    node.outletControlSupported = pduinfo.hasOutletControl;
                }
            }
            
            // Success needs both a matching MIC and a model name on the node.
            return verified && node.modelName != null;
        }

    }
    /**
     * Timeouts and USM errors are reported as communication exceptions, and every other transport
     * error as an operation failure.
     */
    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx)
    {
        if (ctx.error != null){
            if(ctx.error instanceof SnmpCommunicationException){
                SnmpCommunicationException e = (SnmpCommunicationException)ctx.error;
                if( e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
                    e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR ){
                    userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
            }
            userHandler.handleEvent(null, new PluginOperationFailedException("Response error:"+ctx.error.getMessage()));
            return;
        }
        
        try{
            
            // Only when the device answers the chain-count query does the daisy-chain path run,
            // and it always returns without trying the Gen1 or legacy checks.
            if(verifyDaisychainCount(response)){
                
                int[] roleOid = DaisychainConfig.pduChainRoleTable;
                // Walks the role table with getNext, each step starting from the last table OID
                // returned. For example, with a count of 3 and roles secondary then primary, the
                // second step finds the primary entry and stops. If node.pduId is already set, the
                // walk is skipped and the existing id is verified.
                for(int i = 0; node.pduId == null && i < daisychainNodeCount; i++){

                    snmpreq = node.createSnmpReq();
                    snmpreq.addVar(roleOid);

                    try {
                        response = snmpSession.getNext(snmpreq);
                    } catch (Exception e) {
                        userHandler.handleEvent(false, new PluginOperationFailedException(e.getMessage()));
                        return;
                    }

                    if(response != null){
                        
                        for(int j = 0; j < response.getVariableNumber(); j++){
                            VariableBinding vb = response.getVariable(j);
                            if(vb.getOid().startsWith(new OID(DaisychainConfig.pduChainRoleTable))){
                                
                                // roleOid only advances on bindings inside the role table.
                                roleOid = vb.getOid().toIntArray();
                                int role = vb.getVariable().toInt();
                                // it is primary entity
                                if(role == DaisychainConfig.ROLE_PRIMARY){
                                    // use OID to grab pduid
                                    String pduid = DaisychainConfig.OIDtoPduID(DaisychainConfig.pduChainRoleTable, vb.getOid().toIntArray());
                                    // The pduid is derived from the OID suffix after the role
                                    // table prefix. A null result means the entry could not be
                                    // mapped, which ends the probe.
                                    if(pduid != null){
                                        node.pduId = pduid;
                                        // Exits only the inner loop. The outer loop then stops
                                        // because node.pduId is no longer null.
                                        break;
                                    } else {
                                        userHandler.handleEvent(false, new PluginOperationFailedException("Can not identify entity role"));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Covers both a count of zero and a walk that found no primary role.
                if(node.pduId == null){
                    
                    // cannot find primary entity in daisychain
                    userHandler.handleEvent(false, new PluginOperationFailedException("cannot find primary entry or no entry"));
                    return;
                          
                }
                
                // verify model and mic
                int [] micoid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduMicTable, node.pduId);
                // The MIC and model OIDs are both indexed by the pduId and fetched together in one
                // blocking get.
                int [] modeloid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduModelTable, node.pduId);
                snmpreq = node.createSnmpReq();
                snmpreq.addVar(micoid);
                snmpreq.addVar(modeloid);
                try{
                    response = snmpSession.get(snmpreq);
                } catch (Exception e) {
                    userHandler.handleEvent(false, new PluginOperationFailedException(e.getMessage()));
                    return;
                }
                if(response != null && verifyDaisychain(response, micoid, modeloid)){
                    
                    userHandler.handleEvent(true, null);
                    return;
                }
                
                // mic or model does not match
                node.pduId = null;
                // Clearing pduId makes the next issue() walk the role table again instead of
                // reusing the rejected id.
                userHandler.handleEvent(false, new PluginOperationFailedException("Invalid Mac address or model name"));
                return;
                
            } // daisychain testing done, continue legacy model flow
            
            try{
                // A failed read is treated the same as having no configurations, which leads
                // straight to the legacy check.
                configs = ChatsWorthConfig.readConfig();
            } catch (PluginOperationFailedException ex){
                configs = null;
            }

            if(configs != null && configs.size() != 0) {
                
                // Configs that lack a model OID or a regular expression are skipped. A get that
                // throws moves on to the next config rather than failing the probe.
                for(configIdx = 0; configIdx < configs.size(); configIdx ++){
                    config = configs.get(configIdx);
                    if(config.getDeviceModelOID() == null || config.getDeviceModelRegEx() == null){
                        continue;
                    }
                    String model = modelCode.get(config.getDeviceModelOID());
                    if(model != null && model.matches(config.getDeviceModelRegEx())){
                        // shortcut if the model code defined already obtained
                        node.gen1Config = config;
                        userHandler.handleEvent(true, null);
                        return;
                    }

                    snmpreq = node.createSnmpReq();
                    snmpreq.addVar(new OID(config.getDeviceModelOID()).toIntArray());
                    
                    try {
                        response = snmpSession.get(snmpreq);
                    } catch (Exception e) {
                        continue;
                    }

                    if(verifyGen1Model(response)){

                        userHandler.handleEvent(true, null);
                        return;
                    }
                }
            }
            
            // no Gen1 config matched, continue legacy model flow
            node.snmp.start();
            
            // Exceptions from this blocking get fall to the outer catch and are reported with a
            // null result.
            snmpreq = node.createSnmpReq();
            snmpreq.addVar(ChatsWorthConfig.modelOID);
            
            response = snmpSession.get(snmpreq);
            verifyModel(response);
            
        } catch (Exception e) {     
            PluginLogger.debug("Failed to connect. Error message :" + e.getMessage());
            userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }
}
