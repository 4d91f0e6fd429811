package com.qualelia.ebds.api;

import com.qualelia.ebds.api.pub.AcceptorException;
import com.qualelia.ebds.api.util.CustomTimer;
import com.qualelia.ebds.api.util.SerialReadTimeout;
import com.qualelia.ebds.api.util.Timeoutable;
import com.qualelia.ebds.api.util.Util;

import java.io.IOException;

/**
 * Background loop that sends queued commands, polls the device when idle, retries failed exchanges
 * and tracks disconnects.
 */
class Messenger extends Thread implements Timeoutable {

    /**
     * The retry loop runs 11 passes. The last pass only declares the link lost, so at most 10
     * sends are made.
     */
    private static final int MAX_RETRIES = 10;
    /**
     * An idle poll goes out only on every 5th pass of the main loop.
     */
    private static final int POLL_PACE = 5;
    private static final byte CMD_OMNIBUS = 0x10;

    private Acceptor _acceptor;
    private boolean _wasDisconnected;
    private volatile boolean _stopThread;
    private volatile boolean _bSendOneLastPoll = false;

    CustomTimer _customTimer;
    private volatile boolean _timeoutOccured;

    private boolean blnLostComms = false;

    public Messenger(Acceptor acceptor) {
        _acceptor = acceptor;
        _wasDisconnected = false;
        _stopThread = false;

        _customTimer = new CustomTimer(1000);
        _customTimer.addTimeoutObserver(this);
    }

    /**
     * With allowOneMorePoll set, the loop keeps running while connected until a poll reply arrives
     * with no message in progress.
     */
    public void stopThread(boolean allowOneMorePoll) {
        _stopThread = true;       
        _bSendOneLastPoll = allowOneMorePoll;
    }

    @Override
    public void timeoutOccured(CustomTimer ct) {
        _timeoutOccured = true;
    }

    public boolean commLost() {
        // Also true while the synchronous timer's callback flag is set, even if no receive has
        // failed.
        return _timeoutOccured || blnLostComms;
    }
    
    /**
     * Runs the Thread which sends data to the processing queue and receives data.
     */
    @Override
    public void run() {
        byte[] payload = null;
        byte[] reply = new byte[0];
        boolean bLastPollSent = false;
        boolean bTimeoutOccured = false;
        int loopCycleCounter = 0;
        // Also reset after a disconnect is raised and while polling is suppressed.
        long timeoutStartCount = System.currentTimeMillis(); // Time of the last successful reply
        
        /**
         * Keep looping until we are told to stop, or while one last poll
         * is still to be sent and the Acceptor is connected.
         */
        while(!_stopThread || ((_bSendOneLastPoll) && _acceptor.getConnected()))
        {
            /**
             * Poll slower while waiting for the reply to a soft reset.
             */
            if (_acceptor.isInSoftResetWaitForReply())
                Util.sleep(200);
            else
                Util.sleep(25);

            // Check the Transport Still Open
            if (!_acceptor.getTransport().isOpen())
            {
                blnLostComms = true;
            }

            if (!_acceptor.getTransport().isOpen() && !blnLostComms)
            {
                continue;
            }
                    
            // Set only here. It is never cleared in this loop, even after replies resume.
            if ((System.currentTimeMillis() - timeoutStartCount) > 2000)
            {
                // If no reply has come for more than 2 seconds, raise a Powerup Event
                // This covers a device that is not powered up or has lost power and encounters timeouts
                _acceptor._raisePowerUpEvent = true;
            }
            
            if (bTimeoutOccured)
            {
                /**
                 * Handle the situation where comms are lost with the Acceptor:
                 * once no reply has come within the disconnect timeout, raise
                 * the disconnected event.
                */
                if (System.currentTimeMillis() - timeoutStartCount > _acceptor.getDisconnectTimeout())
                {
                    // A disconnect is raised only outside downloads, after a successful download,
                    // and while connected. The clock resets either way, so the check repeats once
                    // per timeout interval.
                    if (_acceptor.getDeviceState() != com.qualelia.ebds.api.pub.State.Downloading && 
                            _acceptor.getDeviceState() != com.qualelia.ebds.api.pub.State.DownloadRestart && 
                            _acceptor._bDownloadSuccess && _acceptor.getConnected())
                    {
                        _acceptor.setConnected(false);
                        _acceptor.raiseDisconnectedEvent();
                        _wasDisconnected = true;
                    }
                    
                    timeoutStartCount = System.currentTimeMillis();
                }
            }

            /**
             * Give the timeout mechanism a chance to work its magic.
             */
            _timeoutOccured = false;

            // At most one queued message is taken per pass of the main loop.
            Message message = null;

            /**
             * If the command queue has anything in it then retrieve the
             * next message in sequential order.
             */
            if (_acceptor._cmdQueue.size() > 0) {
                message = _acceptor._cmdQueue.remove();
                if (message.isSynchronous()) {
                    _customTimer.start();
                }
            }

            /**
             * Attempt to send the message 10 times. If we surpass 10 times of 
             * sending in total without any handshake then declare the comms as
             * lost.
             */
            for (int i = 0; i < MAX_RETRIES + 1; i++) {
                try {
                    if (i > 0) {
                        Util.sleep(25);
                    }

                    if (i == MAX_RETRIES) {
                        blnLostComms = true;

                        if (message != null) {
                            _acceptor.raiseSendMessageErrorEvent(message);
                        }
                        break;
                    }
                    
                    // If a timeout occured on the port, bail out
                    if (_timeoutOccured) {
                        // An empty array is the reply a synchronous caller gets when no real reply
                        // arrived.
                        _acceptor._replyQueue.add(new byte[0]);                        
                        message = null;
                        break;
                    }

                    // A retained payload means this pass resends the same data. sendData re-frames
                    // it with the current toggle bit.
                    if (payload != null) {
                        _acceptor.getTransport().sendData(payload);
                    } else {
                        if (message != null) {
                            // A command restarts poll pacing.
                            loopCycleCounter = 0;
                            if (message.getPayload() != null && message.getPayload().length != 0) {
                                payload = message.getPayload();
                                _acceptor.getTransport().sendData(payload);
                                // No receive is attempted and nothing is put on the reply queue
                                // for this message.
                                if (message.isNoReplyExpected()) {
                                    _acceptor.getTransport().logCommandAndReply(_acceptor.getTransport()._bArrCurrentCommand, new byte[0], true);
                                    payload = null;
                                    break;
                                } else {
                                    if (message.isSynchronous()) {
                                        // The payload is cleared, so a retry of a synchronous
                                        // message takes the payload from the message again.
                                        payload = null;
                                    }
                                }
                            } else {
                                _acceptor.raiseInvalidCommandEvent();
                                if (message.isSynchronous()) {
                                    // Keeps a synchronous caller from going without a reply for a
                                    // command that was never sent.
                                    _acceptor._replyQueue.add(new byte[0]);
                                }
                                message = null;
                                break;
                            }
                        } else {
                            /**
                             * If the standard poll is suppressed, skip polling.
                             */
                            if (_acceptor.getSupressStandardPoll()) {
                                // While polls are suppressed, the clock is held at now so neither
                                // the power-up flag nor a disconnect is triggered.
                                timeoutStartCount = System.currentTimeMillis();
                                loopCycleCounter = 0;
                                break;
                            } else {
                                // POLL
                                // We use a counter for POLL so we don't poll every single time.
                                if ((++loopCycleCounter < POLL_PACE)) {
                                    break;
                                } else {
                                    loopCycleCounter = 0;
                                }
                            }

                            // Marks this poll as the final one requested by stopThread.
                            if (_bSendOneLastPoll) {
                                bLastPollSent = true;
                            }

                            payload = _acceptor.constructOmnibusCommand(4, CMD_OMNIBUS, 1);
                            _acceptor.getTransport().sendData(payload);
                        }
                    }

                    reply = _acceptor.getTransport().receive();

                    /**
                     * A reply arrived: stop the synchronous timer and restart
                     * the disconnect clock.
                     */
                    _customTimer.stop();
                    timeoutStartCount = System.currentTimeMillis();
                    bTimeoutOccured = false;

                    if (_wasDisconnected) {
                        _wasDisconnected = false;
                        /**
                         * Reconnect unless the connector thread is running or the
                         * reply's control byte is 0x5X.
                         */
                        if ((!_acceptor.connectorThreadIsRunning()) && 
                                ((reply[2] & 0x70) != 0x50)) {
                        _acceptor.setConnected(true);
                    }
                    }
                    
                    /**
                     * The reply to a soft reset has been received.
                     */
                    if (_acceptor.isInSoftResetWaitForReply()) {
                        _acceptor.setInSoftResetWaitForReply(false);
                    }

                    // Must run once per reply, because getReplyAcked flips the toggle state.
                    _acceptor.setReplyAcked(_acceptor.getTransport().getReplyAcked(reply));
                    if ((message != null) && (message.isSynchronous())) {
                        _acceptor._replyQueue.add(reply);
                    } else {
                        _acceptor.processReply(reply);
                    }

                    // The final poll has been answered, so the loop condition ends the thread.
                    if ((bLastPollSent) && (message == null)) {
                        bLastPollSent = false;
                        _bSendOneLastPoll = false;
                    }
                    
                    blnLostComms = false;

                    // If we got here then we had a successful transaction, so stop trying            
                    payload = null;
                    break;
                } catch (NullPointerException npEx) {
                    // A port that was never opened has a null SerialPort, and send throws this.
                    // Wait 1 s, then reset the port.
                    Util.sleep(1000);
                    _acceptor.log(String.format("Exception with Port. Attempting Reset. - %s", npEx.getMessage()));
                    _acceptor.getTransport().resetPort(timeoutStartCount); 

                    if (!_acceptor.getTransport().isOpen())
                    {
                        blnLostComms = true;
                    }
                    else
                        blnLostComms = false;
                } catch (IOException ioEx) { //IO Exception may happen when the device is disconnected from USB
                    _acceptor.log(String.format("Exception with Port. Attempting Reset. - %s", ioEx.getMessage()));
                    if (ioEx.getCause() != null) {
                        _acceptor.log(String.format("-- Inner Exception - %s", ioEx.getCause().getMessage()));
                    }
                    _acceptor.getTransport().resetPort(timeoutStartCount); 

                    if (!_acceptor.getTransport().isOpen())
                    {
                        blnLostComms = true;
                    }
                    else
                        blnLostComms = false;
                } catch (SerialReadTimeout srtEx) {
                    // Enables the disconnect check at the top of the next pass.
                    bTimeoutOccured = true;
                    if (!_acceptor.getTransport().isOpen())
                    {
                        blnLostComms = true;
                    }
                    
                    _acceptor.log(String.format("Timeout Exception : %s", srtEx.getMessage()));
                    
                    // Every read timeout closes the port and waits at least 500 ms, unless the
                    // disconnect timeout has already passed.
                    _acceptor.getTransport().resetPort(timeoutStartCount);
                } catch (AcceptorException aEx) {
                    // Bad frames and echoes are logged, and the loop retries the send.
                    _acceptor.log(String.format("Unknown Exception : %s", aEx.getMessage()));
                }
            }
        }

        /**
         * The Thread has received a stop. Clear pending commands and close the port.
         */
        _acceptor._cmdQueue.clear();
        _acceptor.getTransport().close();
    }
}
