package com.qualelia.ebds.api;

import com.qualelia.ebds.api.pub.AcceptorException;
import com.qualelia.ebds.api.pub.State;
import com.qualelia.ebds.api.util.SerialReadTimeout;
import com.qualelia.ebds.api.util.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

//EBDS_SerialPort - EBDS packet wrapper for SerialPort functions

public class EBDS_SerialPort extends WrappedSerialPort
{
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    private static byte ACKMask = 0x01;
    private byte[] _bArrCurrentCommand = new byte[0];
    private byte[] _bArrPreviousCommand;
    private byte[] _bArrPreviousReply;
    private Date _dtSent;
    private byte _ackToggleBit = 0x00;
    private int _nakCount;
    private int _iIdenticalCommandAndReplyCount = 0;
    private Acceptor _acceptor;

    public EBDS_SerialPort(Acceptor acceptor)
    {
        _acceptor = acceptor;
    }
    
    public void resetPort()
    {
        try {
            //close the current port handle
            close();
        } catch (Exception closeEx) {
            _acceptor.log(String.format("Exception during Port Close - %s - %s", closeEx.getClass().toString(), closeEx.getMessage()));
        }
        try {
            //open again
            openPort(_strPortName);
        } catch (Exception openEx) {
            _acceptor.log(String.format("Exception during Port Re-Open - %s - %s", openEx.getClass().toString(), openEx.getMessage()));
        }
    }

    public synchronized void sendData(byte[] data) throws AcceptorException, IOException
    {
        //flush receive buffer
        flushInputStream();

        //verify data
        if (data == null)
            throw new AcceptorException("Message Payload is null");

        //build message packet
        int len = data.length + 4;
        byte[] b = new byte[len];
        b[0] = STX;
        b[1] = (byte)len;
        System.arraycopy(data, 0, b, 2, data.length);
        b[len-2] = ETX;
        b[2] |= _ackToggleBit; //set lsb to current ack toggle state

        b[len-1] = calcCRC(b);
        
        _bArrCurrentCommand = b;
        _dtSent = Calendar.getInstance().getTime();
        
        send(b);
    }

    public synchronized byte[] receive() throws AcceptorException, SerialReadTimeout
    {
        byte[] reply = new byte[0];
        int timeout = 250;
        boolean complete = false;

        byte lenByte = 0;
        byte checkByte = 0;
        int iPtr = 0;
        int iState = 0;
        
        //if we are recovering from a soft reset, wait a second and discard pending input
        if (_acceptor._inSoftResetOneSecondIgnore) {
            _acceptor._inSoftResetOneSecondIgnore = false;
            Util.sleep(1000);
            flushInputStream();
        }
        
        //modify timeout period per acceptor state flag
        if ( (_acceptor.getDeviceState() == State.Downloading) || 
             (_acceptor.getDeviceState() == State.DownloadRestart) || 
             (_acceptor.getDeviceState() == State.DownloadStart) ) {
            timeout = 1000; //longer timeout while downloading
        }
        
        //wait for complete reply up to timeout
        long start = System.currentTimeMillis();
        while (!complete)
        {
            if (System.currentTimeMillis() - start > timeout)
            {
                flushInputStream();
                throw new SerialReadTimeout("Did not receive reply in time");
            }
            try
            {
                //check for data on the port
                if (_iRead == _iWrite) //no data
                {
                    Thread.sleep(25);
                }
                else //got data
                {
                    byte bt = _buffer[_iRead++];
                    switch (iState)
                    {
                        case 0: //looking for STX
                            if (bt == STX)
                                iState++;
                            break;

                        case 1: //store length and setup reply array
                            if (bt < 5) //STX, length, at least one data byte, ETX, checksum
                                throw new Exception("Invalid Response - Bad Length: " + bt);
                            reply = new byte[bt];
                            reply[iPtr++] = STX;
                            reply[iPtr++] = bt;
                            lenByte = bt;
                            checkByte = bt;
                            iState++;
                            break;

                        case 2: //gather data
                            if (iPtr < lenByte-2)
                            {
                                if (iPtr == lenByte-3) //last data byte
                                    iState++;
                                checkByte ^= bt;
                                reply[iPtr++] = bt;
                            }
                            break;

                        case 3: //check ETX
                            if (bt == ETX)
                            {
                                reply[iPtr++] = ETX;
                                iState++;
                            }
                            else
                                throw new Exception("Invalid Response - Expected ETX. Got: " + bt);
                            break;

                        case 4: //check checksum
                            if (bt == checkByte)
                            {
                                reply[iPtr] = bt;
                                complete = true;
                            }
                            else
                                throw new Exception("Invalid Response - Bad Checksum. Expected: " + checkByte + " Got: " + bt);
                            break;
                    }
                }
            }
            catch (InterruptedException iEx) {}
            catch (Exception ex)
            {
                flushInputStream();
                logCommandAndReply(_bArrCurrentCommand, reply, false);
                throw new AcceptorException("Invalid Operation", ex);
            }
        }

        //verify that reply does not match command
        if (reply.length == _bArrCurrentCommand.length) {
            //same length - check byte for byte comparison
            boolean replyIdentical = true;
            for (int i=0; i < reply.length; i++) {
                if (reply[i] != _bArrCurrentCommand[i]) {
                    //mismatched byte is found, adjust flag and exit comparison
                    replyIdentical = false;
                    break;
                }
            }
            if (replyIdentical) {
                //identical array contents were found - throw away echo and throw appropriate exception
                logCommandAndReply(_bArrCurrentCommand, reply, true);
                throw new AcceptorException("Echo Detected");
            }
        }
        
        //valid, verified reply
        logCommandAndReply(_bArrCurrentCommand, reply, false);
        return reply;
    }

    public boolean getReplyAcked(byte[] reply)
    {
        //check reply validity
        if (reply.length < 3) //invalid, if no data, return false
            return false;
       
        if ((reply[2] & ACKMask) == _ackToggleBit) //mirrored
        {
            //ACK - toggle ACK bit and return positive reply
            _ackToggleBit ^= 1;
            _nakCount = 0;
            return true;
        }
        else
        {
            _nakCount++;
            if (_nakCount == 8) //adjust toggle after 8 consecutive incorrect replies
            {
                _ackToggleBit ^= 1;
                _nakCount = 0;
            }
            return false;
        }
    }

    protected byte calcCRC(byte[] b)
    {
        byte checksum = 0;
        for (int i=1; i < b[1]-2; i++)
            checksum ^= b[i];

        return checksum;
    }

    synchronized void flushIdenticalCommands() {
        //write out the count of skipped identical transactions
        if (_iIdenticalCommandAndReplyCount > 0) 
            _acceptor.log(String.format("    : %d transactions identical to previous.", _iIdenticalCommandAndReplyCount));
        _iIdenticalCommandAndReplyCount = 0;
    }
    
    private synchronized void logCommandAndReply(byte[] command, byte[] reply, boolean wasEchoDiscarded) {
        if (!_acceptor.getDebugLog()) { return; }
        
        boolean isCommandIdentical = true;
        boolean isReplyIdentical = true;
        
        StringBuilder commandString;
        StringBuilder replyString;
        
        //compare command to previous
        for (int i=0; i<command.length-1; i++) {
            if ((_bArrPreviousCommand == null) || (i >= _bArrPreviousCommand.length)) {
                isCommandIdentical = false;
                break;
            } else {
                if (i != 2) { //not seq byte, exact comparison
                    if (command[i] != _bArrPreviousCommand[i]) {
                        //discrepancy found
                        isCommandIdentical = false;
                        break;
                    }
                } else { //for the seq byte, ignore top 1, and bottom 1
                    if ((command[i] & 0x7e) != (_bArrPreviousCommand[i] & 0x7e)) {
                        //discrepancy found
                        isCommandIdentical = false;
                        break;
                    }
                }
            }
        }
        
        //compare reply to previous (an empty reply is never treated as identical)
        if (reply.length > 0) {
            for (int i=0; i<reply.length-1; i++) {
                if ((_bArrPreviousReply == null) || (i >= _bArrPreviousReply.length)) {
                    isReplyIdentical = false;
                    break;
                } else {
                    if (i != 2 ) {
                        //not seq byte, exact comparison
                        if (reply[i] != _bArrPreviousReply[i]) {
                            //discrepancy found
                            isReplyIdentical = false;
                            break;
                        }
                    } else { //for the seq byte, ignore top 1, and bottom 1
                        if ((reply[i] & 0x7e) != (_bArrPreviousReply[i] & 0x7e)) {
                            //discrepancy found
                            isReplyIdentical = false;
                            break;
                        }
                    }
                }
            }
        } else {
            //reply length is zero - there is no reply!
            isReplyIdentical = false;            
        }
        
        if (isCommandIdentical && isReplyIdentical) {
            //skip log to reduce space taken up by logging
            _iIdenticalCommandAndReplyCount++;
        } else {
            //write out the count of skipped identical transactions
            if (_iIdenticalCommandAndReplyCount > 0) 
                _acceptor.log(String.format("    : %d transactions identical to previous.", _iIdenticalCommandAndReplyCount));
            _iIdenticalCommandAndReplyCount = 0;
            
            //write to log
            commandString = new StringBuilder("SEND: ");
            for (byte b : command) {
                commandString.append(String.format("%02X ", b));
            }
            _acceptor.log(commandString.toString(), _dtSent);

            replyString = new StringBuilder("RECV: ");
            if (reply.length > 0) {
                for (byte b : reply) {
                    replyString.append(String.format("%02X ", b));
                }
            } else if (!wasEchoDiscarded) {
                replyString.append("NO REPLY");
            } else {
                replyString.append("ECHO DISCARDED");
            }
            _acceptor.log(replyString.toString());
                    
            //store previous command and reply for comparison
            _bArrPreviousReply = reply;
            _bArrPreviousCommand = command;
        }
    }
}
