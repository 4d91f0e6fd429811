/*
 * Unit tests of EBDS_SerialPort reply parsing that need no open port. Bytes are written directly
 * into the inherited receive buffer and then receive is called. rejection returns the message of
 * the AcceptorException, or of its cause when there is one.
 */
package com.qualelia.ebds.api;

import static org.junit.Assert.*;

import com.qualelia.ebds.api.pub.AcceptorException;
import org.junit.Test;

public class EBDS_SerialPortTest {

    private final EBDS_SerialPort port = new EBDS_SerialPort(new Acceptor());

    private byte[] receive(int... bytes) throws Exception {
        for (int b : bytes) {
            // Advances _iWrite the way the event thread would. At most 256 bytes fit before the
            // flush-only rewind.
            port._buffer[port._iWrite++] = (byte) b;
        }
        return port.receive();
    }

    private String rejection(int... bytes) throws Exception {
        try {
            receive(bytes);
            fail("accepted");
            return null;
        } catch (AcceptorException e) {
            return e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        }
    }

    @Test
    public void receiveChecksFraming() throws Exception {
        // The length byte 0x0B equals the frame size. The next three frames break the length, the
        // ETX position and the checksum in turn.
        byte[] reply = receive(0x02, 0x0B, 0x21, 0x01, 0x10, 0x00, 0x00, 0x01, 0x02, 0x03, 0x38);
        assertEquals(11, reply.length);
        assertTrue(rejection(0x02, 0x04, 0x21, 0x03, 0x25).contains("Bad Length"));
        assertTrue(rejection(0x02, 0x06, 0x21, 0x01, 0x04, 0x26).contains("Expected ETX"));
        assertTrue(rejection(0x02, 0x06, 0x21, 0x01, 0x03, 0x27).contains("Bad Checksum"));
    }

    @Test
    public void echoIsDiscardedButNotASixByteDownloadReply() throws Exception {
        // A reply equal to the current command is rejected as an echo. The 6-byte case shows a
        // matching reply of that size is returned instead.
        port._bArrCurrentCommand = new byte[] {0x02, 0x08, 0x10, 0x7F, 0x0C, 0x12, 0x03, 0x79};
        assertEquals("Echo Detected", rejection(0x02, 0x08, 0x10, 0x7F, 0x0C, 0x12, 0x03, 0x79));
        port._bArrCurrentCommand = new byte[] {0x02, 0x06, 0x50, 0x03, 0x03, 0x55};
        assertEquals(6, receive(0x02, 0x06, 0x50, 0x03, 0x03, 0x55).length);
    }

    @Test
    public void eightNaksInARowFlipTheToggle() {
        // With this reply, the first eight calls report not acked and the ninth reports acked.
        byte[] odd = {0x02, 0x0B, 0x21};
        for (int i = 0; i < 8; i++) {
            assertFalse(port.getReplyAcked(odd));
        }
        assertTrue(port.getReplyAcked(odd));
    }
}
