package com.qualelia.ebds.api.pub;

/**
 * Defines the available protocol levels supported by the EBDS Serial protocol.
 */
public enum ProtocolLevel {
	/**
	 * Represents a EBDS protocol level required to process bills/receipts in
	 * iGlobal enabled devices
	 */
	STANDARD,

	/**
	 * Represents a EBDS protocol level required to use high speed download
	 * interface
	 */
	FAST_DOWNLOAD_SERIAL;

	/**
	 * The constants carry no data, and an enum constructor can only be private.
	 */
	private ProtocolLevel() {

	}

}
