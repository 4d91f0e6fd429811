/*
 * Integration tests that start a Python device script for each test, open an Acceptor on its port
 * and check the events that reach the Acceptor's listener. The @Before method waits for Connected,
 * so each test begins with an open, connected acceptor, and @After closes the acceptor before
 * ending the script process. Tests steer the device with text commands written to the script. They
 * then wait for a named event, read the debug log, or compare the flashed image file with the
 * source file.
 */
package com.qualelia.ebds.api;

import static org.junit.Assert.*;

import com.qualelia.ebds.api.event.StackedWithDocInfoEvent;
import com.qualelia.ebds.api.pub.DocumentType;
import com.qualelia.ebds.api.pub.ProtocolLevel;
import com.qualelia.ebds.api.pub.State;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the Acceptor, the Messenger and the jssc transport against the device stand-in.
 */
public class AcceptorDeviceTest {

    private DeviceStandIn device;
    private Acceptor acceptor;

    @Before
    public void connect() throws Exception {
        device = new DeviceStandIn();
        acceptor = new Acceptor();
        // Registered before open, so events from the start of the connection are queued and await
        // can find them.
        acceptor.addAcceptorEventListener(device);
        acceptor.open(DeviceStandIn.PORT);
        device.await("Connected");
    }

    @After
    public void close() throws Exception {
        acceptor.close();
        device.close();
    }

    @Test
    public void connectsAndCloses() throws Exception {
        assertTrue(acceptor.getConnected());
        assertEquals(State.Idling, acceptor.getDeviceState());
        // @After still calls close a second time after this explicit close.
        acceptor.close();
        assertFalse(acceptor.getTransport().isOpen());
    }

    @Test
    public void stackedBillAndBarcodeReachListeners() throws Exception {
        // Both documents are sent before any wait. Because await discards other events, the bill
        // event is taken first and the barcode event second.
        device.command("bill USD 20");
        device.command("barcode 123456789012345678");
        StackedWithDocInfoEvent bill = (StackedWithDocInfoEvent) device.await("StackedWithDocInfo");
        assertEquals(DocumentType.Bill, bill.getDocType());
        assertEquals("USD 20.0 A B C D", bill.getDocument().getValueString());
        StackedWithDocInfoEvent barcode = (StackedWithDocInfoEvent) device.await("StackedWithDocInfo");
        assertEquals(DocumentType.Barcode, barcode.getDocType());
        assertEquals("123456789012345678", barcode.getDocument().getValueString());
    }

    @Test
    public void disconnectsWhenSilentAndReconnects() throws Exception {
        // A 1.5 s disconnect timeout keeps the silent period well inside await's 20 s limit.
        acceptor.setDisconnectTimeout(1500);
        device.command("silent");
        device.await("Disconnected");
        assertFalse(acceptor.getConnected());
        device.command("resume");
        device.await("Connected");
        // After resume the test expects a PowerUp event as well as Connected.
        device.await("PowerUp");
        assertTrue(acceptor.getConnected());
    }

    /**
     * What the Acceptor logs, with the debug log on, while the job runs.
     */
    private String debugLogOf(Callable<?> job) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured in memory through an autoflushing PrintStream. The finally block
        // restores the real System.out even if the job throws.
        System.setOut(new PrintStream(out, true));
        try {
            acceptor.setDebugLog(true);
            job.call();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void debugLogCountsIdenticalExchanges() throws Exception {
        String log = debugLogOf(() -> {
            // Polling runs for 1.5 s, then close stops further logging. The assertions expect
            // exactly one RECV line and a count of 3 or more (the regex takes 3 to 9 or any number
            // of two or more digits) for identical exchanges.
            Thread.sleep(1500);
            acceptor.close();
            return null;
        });
        assertEquals(log, 1, log.split("RECV: ").length - 1);
        assertTrue(log, log.matches("(?s).*: ([3-9]|\\d\\d+) transactions identical to previous\\..*"));
    }

    @Test
    public void softResetIsFollowedByPowerUp() throws Exception {
        // Earlier events are cleared so that a PowerUp from the connection phase cannot satisfy
        // the await.
        device.events.clear();
        acceptor.softReset();
        device.await("PowerUp");
    }

    private static File image() throws Exception {
        // Uses 200 random bytes, so each run flashes a different image and a stale received file
        // cannot match.
        byte[] data = new byte[200];
        new Random().nextBytes(data);
        return DeviceStandIn.tempFile(data);
    }

    @Test
    public void flashDownloadInSevenBitModeResyncsAfterANak() throws Exception {
        File file = image();
        // The script is told to NAK. The test then expects a DownloadRestart event and a received
        // image byte-for-byte equal to the file.
        device.command("nak");
        acceptor.flashDownload(file, ProtocolLevel.STANDARD);
        device.await("DownloadRestart");
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(device.image.toPath()));
    }

    @Test
    public void flashDownloadInFastMode() throws Exception {
        File file = image();
        String log = debugLogOf(() -> {
            acceptor.flashDownload(file, ProtocolLevel.FAST_DOWNLOAD_SERIAL);
            return null;
        });
        // The debug log must contain a SEND line starting with these bytes.
        assertTrue("8-bit packets were sent", log.contains("SEND: 02 47 5"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(device.image.toPath()));
        device.await("PowerUp");
    }

    @Test
    public void emptyCommandRaisesInvalidCommand() throws Exception {
        // An empty Message is put straight into the command queue, bypassing the public API, and
        // the test waits for an InvalidCommand event.
        acceptor._cmdQueue.add(new Message(new byte[0], false, false));
        device.await("InvalidCommand");
    }
}
