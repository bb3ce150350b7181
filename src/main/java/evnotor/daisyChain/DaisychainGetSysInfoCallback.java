/*
 * Reads a daisy-chained PDU's model, firmware version and name with one asynchronous SNMP GET and
 * reports them to the caller's handler as a NodeSysInfo. issue stores the handler and node, builds
 * the three OIDs from the node's pduId, fills the identity fields and sends the request with this
 * object as listener. onResponse then runs on the result. The handler receives either an exception
 * (a communication or operation failure) or the filled info, and node.modelName is written along
 * the way.
 */
package evnotor.daisyChain;

import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class DaisychainGetSysInfoCallback implements SnmpGetResponseListener{
    
    /**
     * Set by issue and read by onResponse, so issue must run first on an instance.
     */
    ChatsWorthPduNodeMgmt node;
    NodeCommEventHandler userHandler;
    
    SnmpBaseImpl snmpSession;
    SnmpPayloadReqBase snmpreq;
    
    /**
     * Created once per instance, so fields set by an earlier request stay until they are
     * overwritten.
     */
    NodeSysInfo info = new NodeSysInfo();
    
    String celsiusOID = null;
    
    /**
     * Per-PDU OIDs built in issue; onResponse matches the returned bindings against them by
     * prefix.
     */
    int[] modeloid;
    int[] firmwareversionoid;
    int[] nameoid;

    public void issue(NodeCommEventHandler callerCallback,ChatsWorthPduNodeMgmt node) {
        userHandler = callerCallback;
        this.node = node;
        
        modeloid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduModelTable, node.pduId);
        firmwareversionoid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduFirmwareVersionTable, node.pduId);
        nameoid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduNameTable, node.pduId);
        
        // pduId fills both the platform id and the MAC address field, and is appended to the fixed
        // DN prefix.
        info.nodePlatformId = node.pduId;
        info.nodeMacAddress = node.pduId;
        info.distinguishedName = ChatsWorthConfig.CHATSWORTH_DN_PREFIX+node.pduId;
         
        try{
            snmpSession = node.createSnmpSession();
            snmpreq = node.createSnmpReq();
            
            snmpreq.addVar(modeloid);
            snmpreq.addVar(firmwareversionoid);
            snmpreq.addVar(nameoid);
            
            // The send does not block, and the result arrives in onResponse. Any exception from
            // session creation, the request builder or the send is reported to the handler as an
            // operation failure instead of reaching the caller.
            snmpSession.asynGet(snmpreq, this, null);
        }catch(Exception e){
            PluginLogger.error("["+node.address+"] snmp lib exception: "+e.getMessage());
            userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        // Transport errors are checked first: a timeout or USM error becomes a communication
        // exception, and every other error, including non-SNMP ones, becomes an operation failure.
        if(ctx.error!=null){
            if(ctx.error instanceof SnmpCommunicationException){
                SnmpCommunicationException e = (SnmpCommunicationException)ctx.error;
                if(e.getReason() ==  SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT ||
                    e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.USM_ERROR){
                    userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
            }
            userHandler.handleEvent(null, new PluginOperationFailedException("Response error:"+ctx.error.getMessage()));
            return;
        }
        if(response.getErrorIndex()>0){
            userHandler.handleEvent(null, new PluginOperationFailedException("Response error:"+response.getErrorText()));
            return;
        }
        // Only the authorization error status counts as a communication problem; any other nonzero
        // status fails the operation.
        if(response.getErrorStatus()>0){
            if(response.getErrorStatus()==ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR){
                userHandler.handleEvent(null, new PluginCommunicationException("Response error status message:"+response.getErrorStatusText()));
                return;
            }
            userHandler.handleEvent(null, new PluginOperationFailedException("Response error status message:"+response.getErrorStatusText()));
            return;
        }
        
        info.outletNumber = this.node.outletNumber;
               
        try{
            // Bindings are matched by OID prefix, tested in the order model, name, firmware, so
            // their order in the response does not matter; a binding that matches none is ignored.
            // A binding flagged as an exception is only logged and leaves its field at its
            // previous value, while a throw during the read sets the field to an empty string.
            for(int i=0;i<response.getVariableNumber();i++){
                VariableBinding vb = response.getVariable(i);
                
                if(vb.getOid().startsWith(new OID(modeloid))){
                    try{
                        if(vb.isException()){
                            PluginLogger.debug("Failed to read model name. OID: "+vb.getOid().toString()+" Error message :" + vb.toValueString());
                        }else{
                            node.modelName = vb.getVariable().toString();
                        }
                    }catch(Exception e){
                        node.modelName = "";
                        PluginLogger.debug("Failed to read model. Error message :" + e.getMessage());
                    }
                    // These are set whenever the model binding is present, even if reading it
                    // failed; an empty model gives "ChatsWorth  PDU" with two spaces.
                    info.deviceType = "PDU";
                    info.deviceModel = "ChatsWorth " + node.modelName +" PDU";
                }else if(vb.getOid().startsWith(new OID(nameoid))){
                    try{
                        if(vb.isException()){
                            PluginLogger.debug("Failed to read device name. OID: "+vb.getOid().toString()+" Error message :" + vb.toValueString());
                        }else{
                            info.nodeDesc = vb.getVariable().toString();
                        }
                    }catch(Exception e){
                        info.nodeDesc = "";
                        PluginLogger.debug("Failed to read model. Error message :" + e.getMessage());
                    }
                }else if(vb.getOid().startsWith(new OID(firmwareversionoid))){
                    try{
                        if(vb.isException()){
                            PluginLogger.debug("Failed to read firmware version. OID: "+vb.getOid().toString()+" Error message :" + vb.toValueString());
                        }else{
                            info.nodeFirmwareVer = vb.getVariable().toString();
                        }
                    }catch(Exception e){
                        info.nodeFirmwareVer = "";
                        PluginLogger.debug("Failed to read firmware version. Error message :" + e.getMessage());
                    }
                }
            }
            // Success is reported with whatever fields were filled, and the outer catch also
            // reports success, so a partial info is never turned into an error.
            userHandler.handleEvent(info, null);
        }catch(Exception e){
            PluginLogger.debug("Failed to connect. Error message :" + e.getMessage());
            userHandler.handleEvent(info, null);
        }
    }
    
}
