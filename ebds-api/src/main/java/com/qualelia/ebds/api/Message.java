package com.qualelia.ebds.api;

/**
 * A command for the Messenger: its payload (control byte and data, unframed), whether a caller
 * waits for the reply on the reply queue, and whether the device answers at all.
 */
class Message {

    private final byte[] _payload;
    private final boolean _synchronous;
    private final boolean _noReplyExpected;

    Message(byte[] payload, boolean synchronous, boolean noReplyExpected) {
        _payload = payload;
        _synchronous = synchronous;
        _noReplyExpected = noReplyExpected;
    }

    public byte[] getPayload() {
        return _payload;
    }

    public boolean isSynchronous() {
        return _synchronous;
    }

    public boolean isNoReplyExpected() {
        return _noReplyExpected;
    }
}
