/*
 * Callback interface through which a listener is handed AcceptorEvents as they occur.
 */
package com.qualelia.ebds.api.event;

import java.util.EventListener;

public interface AcceptorEventListener extends EventListener {

	void acceptorEventOccurred(AcceptorEvent evt);
}
