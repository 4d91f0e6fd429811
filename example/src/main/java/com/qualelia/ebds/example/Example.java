/*
 * Command-line demo that lists serial ports when run without arguments. Otherwise it opens an
 * Acceptor on the named port and prints each event it reports. If a file is named, it flashes that
 * file once the acceptor is connected, then closes on Enter.
 */
package com.qualelia.ebds.example;

import com.qualelia.ebds.api.Acceptor;
import com.qualelia.ebds.api.WrappedSerialPort;
import com.qualelia.ebds.api.event.StackedWithDocInfoEvent;
import com.qualelia.ebds.api.pub.ProtocolLevel;

import java.io.File;
import java.util.Arrays;

/**
 * Example caller of the library: opens an Acceptor on a port, prints every event, downloads a
 * firmware file if one is named, and ends on Enter.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Ports: " + Arrays.toString(WrappedSerialPort.listPorts()));
            System.out.println("Usage: Example <port> [download file]");
            return;
        }
        Acceptor acceptor = new Acceptor();
        // Stacked-with-document events also print the document's value string; all others print
        // only their description.
        acceptor.addAcceptorEventListener(evt -> {
            if (evt instanceof StackedWithDocInfoEvent) {
                System.out.println(evt.getDescription() + ": "
                        + ((StackedWithDocInfoEvent) evt).getDocument().getValueString());
            } else {
                System.out.println(evt.getDescription());
            }
        });
        acceptor.open(args[0]);
        System.out.println("Press Enter to quit.");
        if (args.length > 1) {
            // Waits, with no time limit, until the acceptor reports a connection before starting
            // the download.
            while (!acceptor.getConnected()) {
                Thread.sleep(100);
            }
            acceptor.flashDownload(new File(args[1]), ProtocolLevel.STANDARD);
            System.out.println("Download done.");
        }
        // Blocks until a byte arrives on standard input, then closes the acceptor.
        System.in.read();
        acceptor.close();
    }
}
