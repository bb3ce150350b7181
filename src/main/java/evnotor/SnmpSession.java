/*
 * Wraps one SNMP implementation of version 1, 2c or 3 and sends get, get-next and walk requests
 * through it. A caller first configures it, with setInstance on an existing implementation or with
 * a set*Param method that builds one, and then calls start(). Every request method throws
 * PluginInitializationException while the session is stopped. Each request builds a fresh payload
 * whose class follows the stored version and fills it with the given OIDs. The payload is then
 * sent asynchronously to a listener, blocking for the multi-OID get, or through a walk whose
 * result goes to a handler.
 */
package evnotor;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.io.IOException;

import ni.snmplib.SnmpBaseImpl;
import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadReqBase;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpV1Impl;
import ni.snmplib.SnmpV1PayloadReq;
import ni.snmplib.SnmpV2CImpl;
import ni.snmplib.SnmpV2CPayloadReq;
import ni.snmplib.SnmpV3Impl;
import ni.snmplib.SnmpV3PayloadReq;

import org.snmp4j.smi.VariableBinding;

public class SnmpSession {
	protected SnmpBaseImpl snmpInst;
	/**
	 * Selects the payload class; any value other than 1 or 2, including the default 0, yields a
	 * version 3 payload.
	 */
	protected int version; //1,2,3
	
	public void stop(){
		state = false;
	}
	
	public void start(){
		state = true;
	}
	
	/**
	 * Starts false, so requests fail until start() is called; stop() blocks them again but keeps
	 * snmpInst.
	 */
	private boolean state = false;
	
	/**
	 * Keeps the given implementation and takes the version from the protocol name, ignoring case;
	 * an unrecognised name leaves version unchanged.
	 */
	public void setInstance(SnmpBaseImpl snmpInst, String protocol){
		this.snmpInst = snmpInst;
		
		//get the version of snmp
		if (protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV1)){
			version = 1;
		} else if (protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV2C)){
			version = 2;
		} else if (protocol.equalsIgnoreCase(ChatsWorthConfig.SnmpV3)){
			version = 3;
		}
	}
	

	/**
	 * The new implementation replaces any earlier one; state is not touched, so start() is still
	 * needed before requests.
	 */
	public void setV1Param(String ipAddress, String communityString, int snmpTimeout) throws IOException {
		version = 1;
		SnmpV1Impl v1 = new SnmpV1Impl();
		v1.setTimeout(snmpTimeout);
		v1.setAddress(ipAddress);
		v1.setCommunity(communityString);
		snmpInst = v1;
	}
	
	public void setV2Param(String ipAddress, String communityString, int snmpTimeout) throws IOException {
		version = 2;		
		SnmpV2CImpl v2c = new SnmpV2CImpl();
		v2c.setTimeout(snmpTimeout);
		v2c.setAddress(ipAddress);
		v2c.setCommunity(communityString);
		snmpInst = v2c;
	}
	
	public void setParam(String ipAddress, String user, SnmpAlgorithm authAlg, String authPass, SnmpAlgorithm privAlg, String privPass, int snmpTimeout) 
			throws PluginInitializationException, IOException, SnmpCommunicationException, PluginIllegalArgumentException {
		
		version = 3;
		
		SnmpV3Impl v3 = new SnmpV3Impl();
		v3.setTimeout(snmpTimeout);		
		v3.setAddress(ipAddress);
		
		// 0: no auth/no priv, 1: auth/no priv, 2: auth/priv
		byte secLevel = 0;
		if (authPass != null){
			if (privPass != null)
				secLevel = 2;
			else
				secLevel = 1;
		}else{
			if (privPass != null){
				throw new PluginInitializationException("Auth["+authPass+"]and Priv["+privPass+"]are mismatch");
			}
		}
		
		v3.setUSMParam(secLevel, user, authAlg, authPass, privAlg, privPass);
		
		snmpInst = v3;
	}
	
	/**
	 * Single-OID asynchronous get; context is handed to asynGet along with the request and
	 * listener.
	 */
	public void get(int[] OID, SnmpGetResponseListener listener, CallbackContext context) throws PluginInitializationException, IOException{
		if (!state) {
			throw new PluginInitializationException("node is on disconnect mode, please connect first");
		}
		
		SnmpPayloadReqBase req = null;
		
		// Payload class follows version: 1 gives v1, 2 gives v2c, anything else v3; the other
		// request methods use the same choice.
		if (version == 1)
			req = new SnmpV1PayloadReq();
		else if (version == 2)
			req = new SnmpV2CPayloadReq();
		else
			req = new SnmpV3PayloadReq();
		
		req.addVar(OID);
		snmpInst.asynGet(req, listener, context);
	}
	
	/**
	 * Single-OID asynchronous get-next, asking for the variable that follows the given OID.
	 */
	public void getNext(int[] OID, SnmpGetResponseListener listener, CallbackContext context) throws PluginInitializationException, IOException{
		if (!state) {
			throw new PluginInitializationException("node is on disconnect mode, please connect first");
		}
		
		SnmpPayloadReqBase req = null;
		
		if (version == 1)
			req = new SnmpV1PayloadReq();
		else if (version == 2)
			req = new SnmpV2CPayloadReq();
		else
			req = new SnmpV3PayloadReq();
		
		req.addVar(OID);
		snmpInst.asynGetNext(req, listener, context);
	}
	
	/**
	 * Blocking get: one request carries every OID in array order and the response is returned
	 * directly; an empty array builds a request with no variables.
	 */
	public SnmpPayloadRespBase get(int[][] OID) throws PluginInitializationException, IOException, SnmpCommunicationException {
		if (!state) {
			throw new PluginInitializationException("node is on disconnect mode, please connect first");
		}
		
		SnmpPayloadReqBase req = null;
		
		if (version == 1)
			req = new SnmpV1PayloadReq();
		else if (version == 2)
			req = new SnmpV2CPayloadReq();
		else
			req = new SnmpV3PayloadReq();
		
		for (int i=0;i<OID.length;i++){
			req.addVar(OID[i]);
		}
		
		return snmpInst.get(req);
	}

	/**
	 * Asynchronous counterpart of the multi-OID get; the reply reaches the listener.
	 */
	public void get(int[][] OID, SnmpGetResponseListener listener, CallbackContext context) throws PluginInitializationException, IOException {
		if (!state) {
			throw new PluginInitializationException("node is on disconnect mode, please connect first");
		}
		
		SnmpPayloadReqBase req = null;
		
		if (version == 1)
			req = new SnmpV1PayloadReq();
		else if (version == 2)
			req = new SnmpV2CPayloadReq();
		else
			req = new SnmpV3PayloadReq();
		
		for (int i=0;i<OID.length;i++){
			req.addVar(OID[i]);
		}
		
		snmpInst.asynGet(req, listener, context);
	}
	
	/**
	 * Asynchronous get-next for several OIDs carried in one request.
	 */
	public void getNext(int[][] OID, SnmpGetResponseListener listener, CallbackContext context) throws PluginInitializationException, IOException {
		if (!state) {
			throw new PluginInitializationException("node is on disconnect mode, please connect first");
		}
		
		SnmpPayloadReqBase req = null;
		
		if (version == 1)
			req = new SnmpV1PayloadReq();
		else if (version == 2)
			req = new SnmpV2CPayloadReq();
		else
			req = new SnmpV3PayloadReq();
		
		for (int i=0;i<OID.length;i++){
			req.addVar(OID[i]);
		}
		
		snmpInst.asynGetNext(req, listener, context);
	}
	
	/**
	 * Hands walk a request holding vb together with vb's OID as the root, then passes walk's
	 * result to the handler as the success flag with a null exception; the call blocks until walk
	 * returns.
	 */
	public void walk(VariableBinding vb, NodeCommEventHandler nceh) throws PluginInitializationException, IOException {
		if (!state) {
			throw new PluginInitializationException("node is on disconnect mode, please connect first");
		}
		
		SnmpPayloadReqBase req = null;
		
		if (version == 1)
			req = new SnmpV1PayloadReq();
		else if (version == 2)
			req = new SnmpV2CPayloadReq();
		else
			req = new SnmpV3PayloadReq();

		req.addVar(vb);

		nceh.handleEvent(snmpInst.walk(req, vb.getOid()), null);	
	}
}
