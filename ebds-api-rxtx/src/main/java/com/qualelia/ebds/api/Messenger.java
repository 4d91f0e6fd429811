package com.qualelia.ebds.api;

import com.qualelia.ebds.api.pub.AcceptorException;
import com.qualelia.ebds.api.util.CustomTimer;
import com.qualelia.ebds.api.util.SerialReadTimeout;
import com.qualelia.ebds.api.util.Timeoutable;
import com.qualelia.ebds.api.util.Util;

import java.io.IOException;

//Messenger Processing Thread
//This thread is responsible for executing all serial commands. 
//All other threads communicate with the messenger via the command queue
class Messenger extends Thread implements Timeoutable
{
    private static final int MAX_RETRIES = 10;
    private static final int POLL_PACE = 5;
    private static final byte CMD_OMNIBUS = 0x10;
    
    private Acceptor _acceptor;
    private boolean _wasDisconnected;
    private volatile boolean _stopThread;
    private volatile boolean _bSendOneLastPoll = false;
    CustomTimer _customTimer;
    private volatile boolean _timeoutOccured;
    
    public Messenger(Acceptor a)
    {
        super();
        _acceptor = a;
        _wasDisconnected = false;
        _stopThread = false;
        _customTimer = new CustomTimer(250); //250ms timeout for reply
        _customTimer.addTimeoutObserver(this);
    }
    
    public void stopThread(boolean allowOneMorePoll)
    {
        _stopThread = true;
        _bSendOneLastPoll = allowOneMorePoll;
    }

    public void timeoutOccured(CustomTimer ct) {
        _timeoutOccured = true;
    }
    
    public void run()
    {
        byte[] payload = new byte[0];
        byte[] reply = new byte[0];
        Message message;
        boolean blnLostComms = false;
        
        boolean bLastPollSent = false;
        int loopCycleCounter = 0;
        
        //init counter
        long timeoutStartCount = System.currentTimeMillis();

        while ( !_stopThread || (_bSendOneLastPoll && _acceptor.getConnected()) )
        {
            //add a 25ms delay
            if (_acceptor.isInSoftResetWaitForReply()) {
                //wait 200 ms while a soft reset is in progress
                Util.sleep(200);
            } else {
                Util.sleep(25);
            }
            
            //check if port is known to be closed, and that we aren't trying to reestablish comms
            if ( !(_acceptor.getTransport().isOpen()) && !blnLostComms )
                continue;
            
            if (System.currentTimeMillis() - timeoutStartCount > 2000) {
                //no reply for over 2 seconds - flag power up event
                _acceptor._raisePowerUpEvent = true;
            }
            
            //check if timer is expired to raise the disconnect event
            if (System.currentTimeMillis() - timeoutStartCount > _acceptor.getDisconnectTimeout())
            {
                if ( (_acceptor.getDeviceState() != com.qualelia.ebds.api.pub.State.Downloading) && 
                     (_acceptor.getDeviceState() != com.qualelia.ebds.api.pub.State.DownloadRestart) && 
                     (_acceptor.getConnected()) )
                {
                    _acceptor.setConnected(false);
                    _acceptor.raiseDisconnectedEvent();
                    _wasDisconnected = true;
                }

                //reset start counter
                timeoutStartCount = System.currentTimeMillis();
            }

            //fetch message if available and process
            //update timer if it is synchronous
            _timeoutOccured = false;
            if (_acceptor._cmdQueue.size() > 0) {
                message = _acceptor._cmdQueue.remove();
                if (message.isSynchronous()) {
                    //start timer
                    _customTimer.start();
                }
            } else {
                message = null;
            }

            //process message
            for (int i=0; i < MAX_RETRIES+1; i++) { //retry sending message X times if there is an exception
                try
                {
                    //add in delay for subsequent processing loops
                    if (i > 0) {
                        //add a 25ms delay if this is a retry
                        Util.sleep(25);
                    }
                    
                    if (i == MAX_RETRIES) {
                        //communication exception on this message send
                        blnLostComms = true;
                        if (message != null) {
                            //raise event
                            _acceptor.raiseSendMessageErrorEvent(message);
                        }
                        break;
                    }

                    //check if timed out
                    if (_timeoutOccured) {
                        //reply was timed out
                        _acceptor._replyQueue.add(new byte[0]); //indicate no reply
                        message = null;
                        break;
                    }
                    
                    if (message != null)
                    {
                        //had a command to send
                        loopCycleCounter = 0; //reset cycle counter
                        
                        //send message
                        if ( (message.getPayload() == null) || (message.getPayload().length == 0) )
                        {
                            //invalid command
                            _acceptor.raiseInvalidCommandEvent();

                            if (message.isSynchronous()) //send empty byte[] to reply for sync caller to detect
                                _acceptor._replyQueue.add(new byte[0]);
                            message = null;
                            break;
                        }

                        //send message on port
                        _acceptor.getTransport().sendData(message.getPayload());
                        
                        //check if a reply is expected
                        if (message.isNoReplyExpected()) {
                            //no reply expected - message sent, process complete
                            break;
                        }
                    }
                    else
                    {
                        if (_acceptor.getSupressStandardPoll()) {
                            //reset timer
                            timeoutStartCount = System.currentTimeMillis();
                            loopCycleCounter = 0; //reset cycle counter
                            break;
                        }
                        
                        //send a poll only every POLL_PACE cycles
                        loopCycleCounter++;
                        if (loopCycleCounter >= POLL_PACE) {
                            //send poll                           
                            loopCycleCounter = 0;
                            
                            //check if we should send one last poll to the acceptor (confirm power down)
                            if (_bSendOneLastPoll) {
                                bLastPollSent = true;
                            }
                            
                            //send omnibus poll
                            payload = _acceptor.constructOmnibusCommand(4, CMD_OMNIBUS, 1);
                            _acceptor.getTransport().sendData(payload);
                        } else {
                            //not time for poll yet - quit processing loop
                            break;
                        }
                    }

                    //expect reply (or empty packet):
                    reply = _acceptor.getTransport().receive();
                    
                    //stop timer
                    _customTimer.stop();
                    
                    //reset start counter
                    timeoutStartCount = System.currentTimeMillis();

                    //handle disconnection cases
                    if (_wasDisconnected) //just reconnecting
                    {
                        _wasDisconnected = false;
                        
                        //set connected if nothing is in failure
                        if ( (!_acceptor.connectorThreadIsRunning()) && !((reply[2] & 0x70) == 0x50)) {
                            _acceptor.setConnected(true);
                        }
                    }
                    
                    //reset soft reset waiting for reply flag
                    if (_acceptor.isInSoftResetWaitForReply()) {
                        _acceptor.setInSoftResetWaitForReply(false);
                    }

                    //get ack status
                    _acceptor.setReplyAcked(_acceptor.getTransport().getReplyAcked(reply));
                    
                    //process reply
                    //if sync message, return reply to waiting caller
                    if ( (message != null) && (message.isSynchronous()) ) {
                        _acceptor._replyQueue.add(reply);
                    } else {
                        _acceptor.processReply(reply);
                    }
                    
                    //check if a final poll was sent to detect acceptor power-down
                    if ( (bLastPollSent) && (message == null) ) {
                        //lastPoll finished processing, reset to false so it will not send another poll
                        bLastPollSent = false;
                        
                        //reset so that the standard poll cycle will resume (keep-alive)
                        _bSendOneLastPoll = false;
                    }
                    
                    //everything went okay, proceed to next cycle
                    blnLostComms = false;
                    break;
                } catch (NullPointerException npEx) {
                    //port handle may no longer be valid - wait and reset
                    Util.sleep(1000);
                    
                    //reset port handle
                    _acceptor.getTransport().resetPort();
                }
                catch (IOException ioEx)
                {
                    _acceptor.log(String.format("Exception with Port. Attempting Reset. - %s", ioEx.getMessage()));
                
                    //reset port handle
                    _acceptor.getTransport().resetPort();
                    
                    //verify port was actually re-established
                    if (!_acceptor.getTransport().isOpen()) {
                        //failed to reopen port
                        blnLostComms = true;
                    }
                }
                catch (AcceptorException aEx) {
                    //bubble - this exception triggers a retry
                }
                catch (SerialReadTimeout srtEx) {
                    //bubble - no reply received
                }
            }
        }
        
        //clear queue and close port once the thread is shut down
        _acceptor._cmdQueue.clear();
        _acceptor.getTransport().close();
    }
}
