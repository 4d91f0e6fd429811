package com.qualelia.ebds.api;

import com.qualelia.ebds.api.pub.AcceptorException;
import org.junit.Test;

public class AcceptorTest {

    @Test(expected = AcceptorException.class)
    public void openingAPortThatDoesNotExistFails() throws Exception {
        new Acceptor().open("/dev/ttyNoSuchPort");
    }
}
