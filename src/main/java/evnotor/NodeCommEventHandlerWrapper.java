package evnotor;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.concurrent.atomic.AtomicBoolean;

// Wraps a NodeCommEventHandler:
// 1. If an original handler is set, the first handleEvent() call is forwarded to it; later calls are ignored.
// 2. Without an original handler, handleEvent() stores the result and exception and wakes up threads
//    blocked in waitForResult(). The caller can check returnException to see if an exception was reported.

public class NodeCommEventHandlerWrapper implements NodeCommEventHandler {
	public Throwable returnException;
	private AtomicBoolean hasBeenReturned;
	private Object returnObject;

	protected String callerMethodName = null;
	protected NodeCommEventHandler originalHandler;
	protected boolean interruptable;

	public NodeCommEventHandlerWrapper() {
		hasBeenReturned = new AtomicBoolean(false);
	}

	/**
	 * With an original handler, compareAndSet forwards only the first call. Without one, each call
	 * overwrites the stored result.
	 */
	@Override
	public int handleEvent(Object unknown, Throwable e) {
		if (originalHandler != null) {
			if (hasBeenReturned.compareAndSet(false, true))
				originalHandler.handleEvent(unknown, e);
		} else {
			returnObject = unknown;
			returnException = e;
			// The atomic set publishes returnObject and returnException to a waiter that reads
			// true from hasBeenReturned.
			hasBeenReturned.set(true);
			synchronized (this) {
				notifyAll();
			}
		}
		return 0;
	}

	// The caller must hold this object's monitor; waits until handleEvent() has delivered a result
	protected Object waitForResult() throws PluginCommunicationException, PluginIllegalArgumentException,
			PluginInitializationException, PluginOperationFailedException, PluginUnsupportedOperationException {
		// wait() needs the monitor; checking first turns a missing lock into a plugin exception.
		if (!Thread.holdsLock(this))
			throw new PluginCommunicationException("Handler wrapper monitor is not locked before calling waitForResult()");
		if (originalHandler != null)
			return null;

		try {
			// The flag is set before notifyAll, so a result that arrives before wait() is still
			// seen. The 100 ms timeout lets the loop notice interruptable.
			while (!hasBeenReturned.get() && !interruptable) {
				wait(100);
			}
			// Leaving through interruptable also marks the result as returned, and returnObject
			// may then still be null.
			hasBeenReturned.set(true);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new PluginOperationFailedException("Interrupted while waiting for the result");
		}
		return returnObject;
	}

}
