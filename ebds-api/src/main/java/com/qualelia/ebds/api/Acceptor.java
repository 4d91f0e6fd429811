package com.qualelia.ebds.api;

import com.qualelia.ebds.api.event.AcceptorEvent;
import com.qualelia.ebds.api.event.AcceptorEventSource;
import com.qualelia.ebds.api.event.StackedWithDocInfoEvent;
import com.qualelia.ebds.api.pub.AcceptorException;
import com.qualelia.ebds.api.pub.Barcode;
import com.qualelia.ebds.api.pub.Bill;
import com.qualelia.ebds.api.pub.DocumentType;
import com.qualelia.ebds.api.pub.DownloadFileParser;
import com.qualelia.ebds.api.pub.ProtocolLevel;
import com.qualelia.ebds.api.pub.State;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bill acceptor on a serial port. open() starts the Messenger, which polls the device and sends
 * queued commands, and a connector thread that polls until the device first answers. Listeners
 * added through addAcceptorEventListener receive every event.
 */
public class Acceptor extends AcceptorEventSource {

    private static final byte CMD_OMNIBUS = 0x10;

    /**
     * Commands for the Messenger, sent in order.
     */
    final Queue<Message> _cmdQueue = new ConcurrentLinkedQueue<Message>();
    /**
     * Replies to synchronous commands; an empty array means none came.
     */
    final BlockingQueue<byte[]> _replyQueue = new LinkedBlockingQueue<byte[]>();
    volatile boolean _inSoftResetOneSecondIgnore = false;
    volatile boolean _raisePowerUpEvent = false;
    /**
     * True until a flash download starts, and again once one has finished.
     */
    volatile boolean _bDownloadSuccess = true;

    private EBDS_SerialPort _transport;
    private Messenger _messenger;
    private Thread _connectorThread;
    private volatile State _deviceState;
    private volatile boolean _connected = false;
    private volatile boolean _debugLog = false;
    private volatile int _disconnectTimeout = 30000;
    private volatile boolean _supressStandardPoll = false;
    private volatile boolean _inSoftResetWaitForReply = false;
    private volatile boolean _replyAcked = false;

    /**
     * Opens the port and starts talking to the device. Connected is raised once it answers.
     *
     * @param portName the serial port, such as /dev/ttyUSB0 or COM3
     * @throws AcceptorException when the port cannot be opened
     */
    public void open(String portName) throws AcceptorException {
        _transport = new EBDS_SerialPort(this);
        _transport.openPort(portName);
        _messenger = new Messenger(this);
        _messenger.start();
        _connectorThread = new Thread("EBDS connector") {
            @Override
            public void run() {
                try {
                    byte[] reply = new byte[0];
                    while (reply.length == 0) {
                        reply = sendSynchronous(constructOmnibusCommand(4, CMD_OMNIBUS, 1));
                    }
                    processReply(reply);
                    setConnected(true);
                } catch (InterruptedException e) {
                    // closed before the device answered
                }
            }
        };
        _connectorThread.start();
    }

    /**
     * Stops the Messenger after one last poll, waits for it to close the port, and writes out any
     * pending count of identical exchanges.
     */
    public void close() throws InterruptedException {
        _connectorThread.interrupt();
        _messenger.stopThread(true);
        _messenger.join();
        _transport.flushIdenticalCommands();
    }

    /**
     * Resets the device. It sends no reply: the Messenger ignores input for a second, then polls
     * more slowly until the device answers.
     */
    public void softReset() {
        _inSoftResetOneSecondIgnore = true;
        setInSoftResetWaitForReply(true);
        _cmdQueue.add(new Message(new byte[] {0x60, 0x7F, 0x7F, 0x7F}, false, true));
    }

    /**
     * Downloads a firmware image to the device, with the standard poll suppressed. At
     * FAST_DOWNLOAD_SERIAL it asks for 38400 baud 8N1 and sends 8-bit packets if the device agrees;
     * otherwise it sends 7-bit packets at 9600 baud.
     *
     * @throws AcceptorException when the file is missing (before anything is sent) or the device
     * stops answering
     */
    public void flashDownload(File file, ProtocolLevel level) throws Exception {
        if (!file.isFile()) {
            throw new AcceptorException("Download file not found: " + file);
        }
        _supressStandardPoll = true;
        _bDownloadSuccess = false;
        try {
            setDeviceState(State.DownloadStart);
            byte[] reply;
            do {
                reply = sendDownloadCommand(new byte[] {0x50, 0x00, 0x00, 0x10});
            } while (reply.length < 11 || (reply[6] & 0x02) == 0);
            boolean fast = false;
            if (level == ProtocolLevel.FAST_DOWNLOAD_SERIAL) {
                reply = sendSynchronous(new byte[] {0x50, 0x03});
                fast = reply.length == 6 && reply[3] == 0x03;
                if (fast) {
                    _transport.SetProtocolLevel(ProtocolLevel.FAST_DOWNLOAD_SERIAL);
                }
            }
            DownloadFileParser parser = new DownloadFileParser(file, fast);
            setDeviceState(State.Downloading);
            int packet = 0;
            while (packet < parser.getFinalPacketNumber()) {
                reply = sendDownloadCommand(parser.GetData(packet));
                // the reply carries the last good packet number; 0xFFFF: start again from 0
                int number = fast ? (reply[3] & 0xFF) | (reply[4] & 0xFF) << 8
                        : (reply[3] & 0x0F) << 12 | (reply[4] & 0x0F) << 8 | (reply[5] & 0x0F) << 4 | (reply[6] & 0x0F);
                setDeviceState(number == 0xFFFF ? State.DownloadRestart : State.Downloading);
                packet = (number + 1) & 0xFFFF;
            }
            if (fast) {
                _transport.SetProtocolLevel(ProtocolLevel.STANDARD);
            }
            _bDownloadSuccess = true;
        } finally {
            _supressStandardPoll = false;
        }
    }

    /**
     * Sends a download command synchronously, again while no reply comes, up to ten times.
     */
    private byte[] sendDownloadCommand(byte[] payload) throws AcceptorException, InterruptedException {
        for (int i = 0; i < 10; i++) {
            byte[] reply = sendSynchronous(payload);
            if (reply.length > 0) {
                return reply;
            }
        }
        throw new AcceptorException("No reply from the device during the download");
    }

    /**
     * Queues a synchronous command and waits for its reply.
     *
     * @return the reply, or an empty array when none came
     */
    byte[] sendSynchronous(byte[] payload) throws InterruptedException {
        _replyQueue.clear();
        _cmdQueue.add(new Message(payload, true, false));
        byte[] reply = _replyQueue.poll(_disconnectTimeout, TimeUnit.MILLISECONDS);
        return reply == null ? new byte[0] : reply;
    }

    /**
     * Builds an omnibus command: control byte at [0], and at [dataIndex..dataIndex+2] all seven
     * denominations enabled, four-way orientation, no escrow (the device stacks by itself), barcode
     * vouchers and extended note reporting on.
     */
    byte[] constructOmnibusCommand(int len, byte control, int dataIndex) {
        byte[] command = new byte[len];
        command[0] = control;
        command[dataIndex] = 0x7F;
        command[dataIndex + 1] = 0x0C;
        command[dataIndex + 2] = 0x12;
        return command;
    }

    /**
     * Reads the status bytes of an omnibus reply ([3..8]) or an extended reply ([4..9], subtype at
     * [3]), sets the device state and raises the events they report. An extended note reply
     * (subtype 2) or barcode reply (subtype 1) with the stacked bit raises StackedWithDocInfoEvent.
     */
    void processReply(byte[] reply) {
        int type = reply[2] & 0x70;
        int s = type == 0x70 ? 4 : 3;
        if ((type != 0x20 && type != 0x70) || reply.length < s + 6) {
            return;
        }
        byte d0 = reply[s], d1 = reply[s + 1], d2 = reply[s + 2];
        State state = (d2 & 0x04) != 0 ? State.Failed
                : (d1 & 0x04) != 0 ? State.Jammed
                : (d1 & 0x08) != 0 ? State.StackerFull
                : (d1 & 0x01) != 0 ? State.Cheated
                : (d1 & 0x02) != 0 ? State.Rejected
                : (d0 & 0x10) != 0 ? State.Stacked
                : (d0 & 0x40) != 0 ? State.Returned
                : (d0 & 0x08) != 0 ? State.Stacking
                : (d0 & 0x20) != 0 ? State.Returning
                : (d0 & 0x04) != 0 ? State.Escrow
                : (d0 & 0x02) != 0 ? State.Accepting
                : (d0 & 0x01) != 0 ? State.Idling
                : _deviceState;
        setDeviceState(state);
        if (_raisePowerUpEvent || (d2 & 0x01) != 0) {
            _raisePowerUpEvent = false;
            raiseEvent("PowerUp");
        }
        if (type != 0x70 || (d0 & 0x10) == 0) {
            return;
        }
        if (reply[3] == 0x02) {
            // 18-byte note block from [10]: index, ISO code, 3-digit base, sign, 2-digit exponent,
            // orientation, then type, series, compatibility and version letters
            double base = Integer.parseInt(ascii(reply, 14, 3));
            double scale = Math.pow(10, Integer.parseInt(ascii(reply, 18, 2)));
            Bill bill = new Bill(ascii(reply, 11, 3), reply[17] == '-' ? base / scale : base * scale,
                    reply[22], reply[21], reply[23], reply[24]);
            fireAcceptorEvent(new StackedWithDocInfoEvent(this, DocumentType.Bill, bill));
        } else if (reply[3] == 0x01) {
            // 28 ASCII bytes from [10], padded with '('
            Barcode barcode = new Barcode(ascii(reply, 10, 28).replaceAll("\\(+$", ""));
            fireAcceptorEvent(new StackedWithDocInfoEvent(this, DocumentType.Barcode, barcode));
        }
    }

    private static String ascii(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    private void setDeviceState(State state) {
        if (state != _deviceState) {
            _deviceState = state;
            raiseEvent(state.name());
        }
    }

    private void raiseEvent(String description) {
        fireAcceptorEvent(new AcceptorEvent(this, description));
    }

    void raiseDisconnectedEvent() {
        raiseEvent("Disconnected");
    }

    void raiseSendMessageErrorEvent(Message message) {
        raiseEvent("SendMessageError");
    }

    void raiseInvalidCommandEvent() {
        raiseEvent("InvalidCommand");
    }

    /**
     * Writes one line to standard output: the time, then the text.
     */
    public void log(String text) {
        log(text, new Date());
    }

    public void log(String text, Date date) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(date) + " " + text);
    }

    EBDS_SerialPort getTransport() {
        return _transport;
    }

    public State getDeviceState() {
        return _deviceState;
    }

    public boolean getConnected() {
        return _connected;
    }

    /**
     * Connected is raised when this goes from false to true.
     */
    void setConnected(boolean connected) {
        boolean wasConnected = _connected;
        _connected = connected;
        if (connected && !wasConnected) {
            raiseEvent("Connected");
        }
    }

    boolean connectorThreadIsRunning() {
        return _connectorThread != null && _connectorThread.isAlive();
    }

    public boolean getDebugLog() {
        return _debugLog;
    }

    /**
     * With the debug log on, every exchange with the device is logged; runs of identical exchanges
     * are counted instead.
     */
    public void setDebugLog(boolean debugLog) {
        _debugLog = debugLog;
    }

    public int getDisconnectTimeout() {
        return _disconnectTimeout;
    }

    /**
     * How long in ms the device may go without answering before Disconnected is raised.
     */
    public void setDisconnectTimeout(int disconnectTimeout) {
        _disconnectTimeout = disconnectTimeout;
    }

    boolean getSupressStandardPoll() {
        return _supressStandardPoll;
    }

    boolean isInSoftResetWaitForReply() {
        return _inSoftResetWaitForReply;
    }

    void setInSoftResetWaitForReply(boolean inSoftResetWaitForReply) {
        _inSoftResetWaitForReply = inSoftResetWaitForReply;
    }

    void setReplyAcked(boolean replyAcked) {
        _replyAcked = replyAcked;
    }
}
