/*
 * Bundles a ChatsWorthPduNodeMgmt with the caller's NodeCommEventHandler in two public fields.
 */
package evnotor;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class CallbackContext {
	
	public ChatsWorthPduNodeMgmt node;
	public NodeCommEventHandler callerCallback;

}
