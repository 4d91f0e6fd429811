package com.qualelia.ebds.api.util;

/**
 * Told by a CustomTimer when its time has run out.
 */
public interface Timeoutable {

    void timeoutOccured(CustomTimer ct);
}
