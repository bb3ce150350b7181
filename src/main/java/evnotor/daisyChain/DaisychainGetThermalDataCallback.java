/*
 * Reads two temperature sensors of a daisy-chained PDU with one asynchronous SNMP GET and reports
 * a ThermalMeasurementData to the caller's handler. issue stores the handler and node, stops early
 * when the node lists no branch power OIDs, and requests the first two tempSensorOIDs with this
 * object as listener. onResponse maps SNMP errors to exceptions, then turns the raw readings into
 * average, maximum and minimum values, using -1 to mark a missing reading.
 */
package evnotor.daisyChain;

import evnotor.ChatsWorthConfig;
import evnotor.ChatsWorthPduNodeMgmt;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class DaisychainGetThermalDataCallback implements SnmpGetResponseListener{
    
    /**
     * Set by issue and read by onResponse; issue must run first.
     */
    ChatsWorthPduNodeMgmt node;
    NodeCommEventHandler userHandler;
    
    SnmpBaseImpl snmpSession;
    SnmpPayloadReqBase snmpreq;
    
    NodeSysInfo info = new NodeSysInfo();
    
    String celsiusOID = null;
    
    int[] branchnumberoid;

    public void issue(NodeCommEventHandler callerCallback,ChatsWorthPduNodeMgmt node) {
        userHandler = callerCallback;
        this.node = node;
      
        branchnumberoid = DaisychainConfig.pduIDtoOID(DaisychainConfig.pduBranchNumberTable, node.pduId);
        
        // This check comes before any SNMP work, so an empty branchPowerOIDs array fails at once
        // and no request is sent.
        if(node.branchPowerOIDs.length == 0){
            userHandler.handleEvent(null, new PluginOperationFailedException("total power consumption is not available"));
            return;
        }
         
        try{
            snmpSession = node.createSnmpSession();
            snmpreq = node.createSnmpReq();
            
            // Needs at least two tempSensorOIDs entries; with fewer, the index error is caught
            // below and reported as an operation failure.
            snmpreq.addVar(node.tempSensorOIDs[0]);
            snmpreq.addVar(node.tempSensorOIDs[1]);
            
            snmpSession.asynGet(snmpreq, this, null);
        }catch(Exception e){
            PluginLogger.error("["+node.address+"] snmp lib exception: "+e.getMessage());
            userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
    }

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        // A timeout, a USM error or an authorization error status becomes a communication
        // exception. Any other transport error, a positive error index or another nonzero status
        // becomes an operation failure. Each of these paths returns with no data.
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
        if(response.getErrorStatus()>0){
            if(response.getErrorStatus()==ChatsWorthConfig.SNMP_ERRORSTATUS_AUTHORIZATIONERROR){
                userHandler.handleEvent(null, new PluginCommunicationException("Response error status message:"+response.getErrorStatusText()));
                return;
            }
            userHandler.handleEvent(null, new PluginOperationFailedException("Response error status message:"+response.getErrorStatusText()));
            return;
        }
               
        // -1 marks a missing or invalid reading for the rest of the method.
        int temperature1= -1;
        int temperature2= -1;
        
        float floatAvg = 0;
        float floatMax = 0;
        float floatMin = 0;

        
        ThermalMeasurementData nodeData = null;
        
        try{
            for(int i=0;i<response.getVariableNumber();i++){
                VariableBinding vb = response.getVariable(i);
                // A binding flagged as an exception leaves its temperature at -1, and a raw value
                // equal to INVALID_UPPER_LIMIT is also mapped to -1. A throw during the read
                // reports an operation failure with no data.
                if(vb.isException()){
                    PluginLogger.debug("Failed to read model name. OID: "+vb.getOid().toString()+" Error message :" +vb.toValueString());
                }else if(vb.getOid().startsWith(new OID(node.tempSensorOIDs[0]))){
                    temperature1 = vb.getVariable().toInt();
                    temperature1 = temperature1==ChatsWorthConfig.INVALID_UPPER_LIMIT?-1:temperature1;
                }else if(vb.getOid().startsWith(new OID(node.tempSensorOIDs[1]))){
                    temperature2 = vb.getVariable().toInt();
                    temperature2 = temperature2==ChatsWorthConfig.INVALID_UPPER_LIMIT?-1:temperature2;
                }
            }
            
            nodeData = new ThermalMeasurementData();
            
        }catch(Exception e){
            userHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
            return;
        }
        
        try{
            //convert data
            if(temperature1!=-1){
                // Integer conversion that truncates toward zero: a raw 7700 gives (7700-3200)/1.8
                // = 2500, which is later divided by 100 to give 25.0.
                temperature1 = (int)((temperature1-3200)/1.8);
            }
            if(temperature2!=-1){
                temperature2 = (int)((temperature2-3200)/1.8);
            }

            boolean isTempAvailable=true;
            
            // When one reading is missing, the average, maximum and minimum all equal the other
            // reading; when both are missing, no value is computed.
            if(temperature1==-1){
                if(temperature2==-1){
                    isTempAvailable=false;
                }else{
                    floatAvg = floatMin = floatMax = temperature2/100f; 
                }
            }else{
                if(temperature2==-1){
                    floatAvg = floatMin = floatMax = temperature1/100f; 
                }else{
                    // Example: 2500 and 2600 give an average of 5100/200 = 25.5, a maximum of 26.0
                    // and a minimum of 25.0.
                    floatAvg = ((float)temperature1+temperature2)/200f;
                    floatMax = temperature1>temperature2?temperature1/100f:temperature2/100f;
                    floatMin = temperature1<temperature2?temperature1/100f:temperature2/100f; 
                }
            }

            if(isTempAvailable){
                // Rounds half up to a whole number, so 25.5 becomes 26; the current and average
                // values share the same result.
                nodeData.avgValue = nodeData.currentValue = new BigDecimal(floatAvg).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                nodeData.maxValue = new BigDecimal(floatMax).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                nodeData.minValue = new BigDecimal(floatMin).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }else{
                // All four fields are -1 when neither sensor produced a usable reading.
                nodeData.minValue = -1;
                nodeData.maxValue = -1;
                nodeData.currentValue = -1;
                nodeData.avgValue = -1;
            }

        }catch(Exception e){
            PluginLogger.debug("Failed to read temperature. Error message :" + e.getMessage());
        }finally{
            // Runs even after a conversion error, so the handler gets nodeData as a success,
            // possibly with some fields not yet set.
            userHandler.handleEvent(nodeData, null);
        }
    }
    
}
