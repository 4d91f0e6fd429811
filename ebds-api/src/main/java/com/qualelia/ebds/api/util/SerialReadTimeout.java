package com.qualelia.ebds.api.util;

/**
 * No complete reply arrived within the read timeout.
 */
public class SerialReadTimeout extends Exception {

    public SerialReadTimeout(String message) {
        super(message);
    }
}
