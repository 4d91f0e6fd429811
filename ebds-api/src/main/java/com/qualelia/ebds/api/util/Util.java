package com.qualelia.ebds.api.util;

public class Util {

    /**
     * Sleeps for the given time in ms. An interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
