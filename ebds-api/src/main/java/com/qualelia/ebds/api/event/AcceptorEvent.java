package com.qualelia.ebds.api.event;

import java.util.EventObject;

/**
 * An event raised by the Acceptor; its description names it (Connected, PowerUp, Idling...).
 */
public class AcceptorEvent extends EventObject {

	protected String description;

	public AcceptorEvent(Object source) {
		super(source);
	}

	public AcceptorEvent(Object source, String description) {
		super(source);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
