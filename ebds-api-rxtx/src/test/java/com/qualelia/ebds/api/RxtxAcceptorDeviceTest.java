/*
 * Drives a real Acceptor over the RXTX transport against the port of DeviceStandIn. It waits for
 * Connected, has the device report a stacked 20 USD bill and checks the decoded value string, then
 * flashes 100 random bytes and checks the device stored them unchanged. Finally it closes the
 * acceptor and checks that the port is no longer open.
 */
package com.qualelia.ebds.api;

import static org.junit.Assert.*;

import com.qualelia.ebds.api.event.StackedWithDocInfoEvent;
import com.qualelia.ebds.api.pub.ProtocolLevel;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Test;

/**
 * Runs the Acceptor through the RXTX transport classes against the device stand-in.
 */
public class RxtxAcceptorDeviceTest {

    @Test
    public void connectsStacksABillDownloadsAndCloses() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        Acceptor acceptor = new Acceptor();
        try {
            acceptor.addAcceptorEventListener(device);
            acceptor.open(DeviceStandIn.PORT);
            // Confirms the transport is the RXTX event-listener port, so the exchange really goes
            // through WrappedSerialPort.
            assertTrue(acceptor.getTransport() instanceof gnu.io.SerialPortEventListener);
            device.await("Connected");

            device.command("bill USD 20");
            StackedWithDocInfoEvent bill = (StackedWithDocInfoEvent) device.await("StackedWithDocInfo");
            assertEquals("USD 20.0 A B C D", bill.getDocument().getValueString());

            byte[] data = new byte[100];
            new Random().nextBytes(data);
            acceptor.flashDownload(DeviceStandIn.tempFile(data), ProtocolLevel.STANDARD);
            assertArrayEquals(data, Files.readAllBytes(device.image.toPath()));

            acceptor.close();
            assertFalse(acceptor.getTransport().isOpen());
        } finally {
            // Runs in finally so the device is released even when an assertion fails.
            device.close();
        }
    }
}
