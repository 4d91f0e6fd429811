/*
 * Checks that Acceptor failures surface as AcceptorException, with no device attached.
 */
package com.qualelia.ebds.api;

import static org.junit.Assert.*;

import com.qualelia.ebds.api.pub.AcceptorException;
import com.qualelia.ebds.api.pub.ProtocolLevel;
import java.io.File;
import org.junit.Test;

public class AcceptorTest {

    @Test(expected = AcceptorException.class)
    public void openingAPortThatDoesNotExistFails() throws Exception {
        // A port name that is not expected to exist on the test machine.
        new Acceptor().open("/dev/ttyNoSuchPort");
    }

    @Test
    public void aMissingDownloadFileFailsBeforeAnythingIsSent() throws Exception {
        Acceptor acceptor = new Acceptor();
        try {
            // The file does not exist. The command queue must still be empty afterwards, so
            // nothing was queued before the failure.
            acceptor.flashDownload(new File("no-such-image.bin"), ProtocolLevel.STANDARD);
            fail("no exception");
        } catch (AcceptorException e) {
            assertTrue(acceptor._cmdQueue.isEmpty());
        }
    }
}
