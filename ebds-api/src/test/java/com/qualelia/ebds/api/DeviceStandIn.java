/*
 * Starts a Python device script on a fixed port for one test, drives it with text lines on its
 * stdin, and collects every event an Acceptor hands to it. The constructor blocks until the script
 * prints its ready line, so an Acceptor can open the port straight afterwards. close destroys the
 * process and waits for it to exit.
 */
package com.qualelia.ebds.api;

import static org.junit.Assert.*;

import com.qualelia.ebds.api.event.AcceptorEvent;
import com.qualelia.ebds.api.event.AcceptorEventListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/ebds_device.py for a test and records the events an Acceptor raises.
 */
public class DeviceStandIn implements AcceptorEventListener {

    public static final String PORT = "/dev/ttyUSB201";

    private final Process process;
    private final PrintWriter stdin;
    public final BlockingQueue<AcceptorEvent> events = new LinkedBlockingQueue<AcceptorEvent>();
    /**
     * Where the stand-in writes the image of a flash download.
     */
    public final File image = File.createTempFile("received", ".bin");

    public DeviceStandIn() throws Exception {
        image.deleteOnExit();
        String script = new File(System.getProperty("user.dir"), "../stubs/ebds_device.py").getCanonicalPath();
        // Stderr is inherited so the script's errors appear in the test output. Stdout is read
        // only for the ready line.
        process = new ProcessBuilder("python3", script, PORT, image.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Autoflush sends each command line to the script as soon as command writes it.
        stdin = new PrintWriter(process.getOutputStream(), true);
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals("ready " + PORT, ready);
    }

    /**
     * A temporary file holding the data, deleted when the JVM exits.
     */
    public static File tempFile(byte[] data) throws Exception {
        File file = File.createTempFile("image", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    public void command(String line) {
        stdin.println(line);
    }

    @Override
    public void acceptorEventOccurred(AcceptorEvent evt) {
        events.add(evt);
    }

    /**
     * Waits for the event so named, passing over the others.
     */
    public AcceptorEvent await(String description) throws InterruptedException {
        // A single 20 s deadline covers the whole wait. Events with other descriptions are
        // consumed and lost. poll returns null once the time left runs out, which ends the loop
        // and raises the AssertionError.
        long end = System.currentTimeMillis() + 20000;
        AcceptorEvent evt;
        while ((evt = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (evt.getDescription().equals(description)) {
                return evt;
            }
        }
        throw new AssertionError("no " + description + " event");
    }

    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
