package com.qualelia.ebds.api;

import com.qualelia.ebds.api.pub.AcceptorException;
import com.qualelia.ebds.api.pub.State;
import com.qualelia.ebds.api.util.SerialReadTimeout;
import com.qualelia.ebds.api.util.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Frames EBDS packets (STX, length, data, ETX, checksum), keeps the ACK toggle bit in step with
 * the device, and logs each exchange, counting runs of repeated exchanges instead of printing
 * them.
 */
public class EBDS_SerialPort extends WrappedSerialPort
{    
    
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    
    /**
     * Selects bit 0 of the control byte, the bit that carries the ACK toggle.
     */
    private static byte ACKMask = 0x01; //(00000001)
    
    /**
     * Max time in mS to wait for port after a reset.
     */
    private static final int RESET_PORT_DURATION_MS = 5 * 1000;
    /**
     * Sleep time in mS before trying to connect to port after a reset.
     */
    private static final int RESET_PORT_SLEEP_TIME_MS = 500;
    
    public byte[] _bArrCurrentCommand = new byte[0];
    private byte[] _bArrPreviousCommand;
    private byte[] _bArrPreviousReply;

    private Date _dtSent;
    
    /**
     * Always 0 or 1, because it only ever changes by XOR with 1. It is ORed into every outgoing
     * control byte.
     */
    private byte _ackToggleBit = 0;    
    private int _nakCount;
    
    private int _iIdenticalCommandAndReplyCount = 0;
    private Acceptor _acceptor = null;
    
    
    /**
     * Initialize a New Instance
     */
    public EBDS_SerialPort(Acceptor acceptor)
    {
        _acceptor = acceptor;
    }        
    
    /**
     * Method Resets the Serial Port.
     * The time spent waiting for the port is limited to whichever is shorter:
     * the time left until the disconnect timeout is reached, or the fixed
     * reset duration. This keeps the reset from pushing us past the
     * disconnect threshold.
     * @param timeoutStartCount  The count of time when we starting trying to reconnect
     * the port.
     * 
     */
    public void resetPort(long timeoutStartCount)
    {
        // This can be zero or negative if the disconnect timeout has already passed. The wait loop
        // then never runs and the port stays closed. Example: a 10000 ms timeout with 7000 ms
        // elapsed leaves 3000 ms, which is below 5000, so the limit becomes 3000.
        long timeUntilDisconnectMS = _acceptor.getDisconnectTimeout() - (System.currentTimeMillis() - timeoutStartCount);
        long resetPortElapsedMS = 0;
        long resetPortLimitMS;

        if (timeUntilDisconnectMS < RESET_PORT_DURATION_MS)
            resetPortLimitMS = timeUntilDisconnectMS;
        else
            resetPortLimitMS = RESET_PORT_DURATION_MS;

        try
        {
            this.close();
        }
        catch(Exception closeEx)
        {
            _acceptor.log(String.format("Exception during Port Close - %s - %s", closeEx.getClass().toString(),closeEx.getMessage()));
        }
        
        // Checks every 500 ms whether the port name is listed again, so a 5000 ms limit allows at
        // most 10 checks.
        while (resetPortElapsedMS < resetPortLimitMS)
        {
          resetPortElapsedMS += RESET_PORT_SLEEP_TIME_MS;
          Util.sleep(RESET_PORT_SLEEP_TIME_MS);
          String[] availablePorts = WrappedSerialPort.listPorts();
          for (String availablePort : availablePorts)
          {
            if (availablePort.compareTo(_strPortName) == 0)
            {
              try
              {
                this.openPort(_strPortName);
              }
                catch(Exception openEx)
                {
                _acceptor.log(String.format("Exception during Port Re-Open - %s - %s", openEx.getClass().toString(), openEx.getMessage()));
                }

              // Returns at the first matching name even if re-opening threw. If the name never
              // appears within the limit, the port is left closed.
              return;
            }
          }
        }
        
    }

    /**
     * Send Data to the Mei EBDS Interface
     *
     * @param data
     * @throws AcceptorException
     * @throws IOException
     */    
    public synchronized void sendData(byte[] data) throws AcceptorException, IOException
    {
        // Discards unread bytes from the previous exchange so they cannot be parsed as the reply
        // to this command.
        flushInputStream();
        
        if (data == null)
        {
            throw new AcceptorException("Message Payload is null");
        }

        // The length byte counts the whole packet, including STX, length, ETX and checksum.
        // Example: 5 data bytes give a 9-byte packet with b[1] = 9.
        int len = data.length + 4;
        byte[] b = new byte[len];
        b[0] = STX;
        b[1] = (byte) len;
        System.arraycopy(data, 0, b, 2, data.length);
        b[len - 2] = ETX;        
        
        // Set the ACK toggle bit in the control byte
        b[2] = (byte)(b[2] | _ackToggleBit);
        
        // Must run after the toggle bit is ORed in, because the checksum covers the control byte.
        b[len - 1] = calcCRC(b);
        _bArrCurrentCommand = b;
        // Used as the timestamp of the SEND line when the exchange is logged.
        _dtSent = Calendar.getInstance().getTime();
        send(b);        
    }

    /**
     * Receive Data from the Mei EBDS Interface
     *
     * @return The EBDS packet that was received
     * @throws AcceptorException
     * @throws SerialReadTimeout
     */    
    public synchronized byte[] receive() throws AcceptorException, SerialReadTimeout
    {
        byte[] reply = new byte[0];
        // The limit in ms covers the whole packet, not each byte. Download states allow 1000 ms.
        int timeout = 250;
        boolean complete = false;
        byte lenByte = 0;
        byte checkByte = 0;
        int iPtr = 0;
        int iState = 0;

        // One-shot: the flag is cleared here, then anything that arrives during the 1 s wait is
        // thrown away.
        if (_acceptor._inSoftResetOneSecondIgnore)
        {
            _acceptor._inSoftResetOneSecondIgnore = false;
            Util.sleep(1000);
            flushInputStream();
        }

        if (_acceptor.getDeviceState() == State.Downloading || 
                _acceptor.getDeviceState() == State.DownloadRestart || 
                _acceptor.getDeviceState() == State.DownloadStart)
            timeout = 1000;

        long start = System.currentTimeMillis();
        while (!complete)
        {
            if (System.currentTimeMillis() - start > timeout)
            {
                // If we bomb for any reason then flush the buffer
                flushInputStream();
                logCommandAndReply(_bArrCurrentCommand, reply, false);
                throw new SerialReadTimeout("Did not receive reply in time");
            }
            try
            {
                // Read and write positions are equal, so no new byte has arrived from the event
                // thread yet. Check again in 25 ms.
                if (_iRead == _iWrite)
                {
                    Thread.sleep(25);
                    continue;
                }
                
                byte bt = _buffer[_iRead++];
                switch (iState)
                {
                    case 0: //Wait for STX
                        if (bt == STX)
                        {
                            iState++;
                        }
                        break;
                    case 1: //Get Length
                        // The byte is signed, so lengths of 128 and above are rejected along with
                        // anything below the 5-byte minimum.
                        if (bt < 5)
                        {
                            throw new Exception("Invalid Response - Bad Length. Got: " + bt);
                        }
                        reply = new byte[bt];
                        reply[iPtr++] = STX;
                        reply[iPtr++] = bt;
                        lenByte = bt;
                        // The checksum starts from the length byte, matching calcCRC, which starts
                        // at index 1.
                        checkByte = bt;
                        iState++;
                        break;
                    case 2: //Get Message
                        if (iPtr < lenByte - 2)
                        {
                            // Data fills indices 2 to len-3. Example: for len 6, bytes go to 2 and
                            // 3, then the parser expects ETX at 4 and the checksum at 5.
                            if (iPtr == lenByte - 3)
                            {
                                iState++;
                            }
                            checkByte ^= bt;
                            reply[iPtr++] = bt;
                        }
                        break;
                    case 3: //Wait for ETX
                        if (bt == ETX)
                        {
                            reply[iPtr++] = ETX;
                            iState++;
                        }
                        else
                        {
                            throw new Exception("Invalid Response - Expected ETX. Got: " + bt);
                        }
                        break;
                    case 4: //Check Checksum
                        if (bt == checkByte)
                        {
                            // The checksum goes in the last slot, len-1, so iPtr needs no further
                            // increment.
                            reply[iPtr] = bt;
                            complete = true;
                        }
                        else
                        {
                            throw new Exception("Invalid Response - Bad Checksum. Expected: " + checkByte + " Got: " + bt);
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (Exception ex)
            {
                // If we bombed let's flush the input buffer
                flushInputStream();
                // The logged reply may be empty or only partly filled at this point.
                logCommandAndReply(_bArrCurrentCommand, reply, false);
                throw new AcceptorException("Invalid Operation", ex);
            }
        }

        // Check for Echo
        boolean blnEchoDetected = false;

        // A reply with the same length and content as the command is treated as an echo
        if (reply.length == _bArrCurrentCommand.length)
        {
            // Starts as an echo and is cleared at the first differing byte.
            blnEchoDetected = true;
            // Six byte replies with a 0x5X control byte are never treated as an echo
            for (int i = 0; i < reply.length; i++)
            {
                if (reply.length == 6 && (reply[2] & 0xF0) == 0x50)
                {
                    blnEchoDetected = false;
                    break;
                }
                else if (reply[i] != _bArrCurrentCommand[i])
                {
                    blnEchoDetected = false;
                    break;
                }
            }

        }

        if (blnEchoDetected)
        {
            logCommandAndReply(_bArrCurrentCommand, reply, true);

            // An echo is never returned as a reply. The caller sees an AcceptorException instead.
            throw new AcceptorException("Echo Detected");
        }
        //End of EchoCheck     
        
        logCommandAndReply(_bArrCurrentCommand, reply, false);
        
        return reply;
    }
    
    /**
     * Changes state on every call, so call it exactly once per reply. Replies shorter than 3 bytes
     * return false and do not count as a NAK.
     */
    public boolean getReplyAcked(byte[] reply) 
    { 
        if (reply.length < 3) // Prevent other processing from trying to process bad message
            return false; 

        if ((reply[2] & ACKMask) == _ackToggleBit) { //If toggle bit matches then we got a successful ACK response
            // A matching toggle bit means the device accepted the command. The next command uses
            // the other bit value.
            _ackToggleBit = (byte) (_ackToggleBit ^ 0x01); //Toggle the ACK bit
            _nakCount = 0;
            return true;
        } else {
            _nakCount++; //We got a NAK response
            // After 8 consecutive mismatches the bit flips anyway, so host and device can fall
            // back into step.
            if (_nakCount == 8) { //After 8 consecutive NAKs toggle the bit anyway
                _ackToggleBit = (byte) (_ackToggleBit ^ 0x01); 
                _nakCount = 0;
            }
        }
        
        return false;
    }

    /**
     * Calculates the Lower Byte Checksum for the EBDS Protocol.
     * XOR of every byte from the length byte up to, but not including, the ETX.
     *
     * @param b
     * @return
     */    
    protected byte calcCRC(byte[] b)
    {
        byte checksum = 0;
        // Relies on b[1] already holding the packet length. Covers indices 1 to len-3. Example:
        // for a 9-byte packet it XORs indices 1 to 6, while ETX is at 7 and the checksum at 8.
        for (int i = 1; i < b[1] - 2; i++)
        {
            checksum ^= b[i];
        }
        return checksum;
    }

    /**
     * Flush Log Lines that were identical to previous
     */    
    synchronized void flushIdenticalCommands() {

        // Writes out a pending run of repeats that was never ended by a differing exchange.
        if (_iIdenticalCommandAndReplyCount > 0)
        {
            _acceptor.log(String.format("    : %d transactions identical to previous.", _iIdenticalCommandAndReplyCount));
        }
        _iIdenticalCommandAndReplyCount = 0;
    }

    /**
     * Log Commands and Replies
     */    
    public synchronized void logCommandAndReply(byte[] command, byte[] reply, boolean wasEchoDiscarded)
    {
        // With debug logging off nothing is recorded, so the stored previous command and reply go
        // stale.
        if (!_acceptor.getDebugLog()) return;

        boolean isCommandIdentical = true;

        // The last byte is the checksum, which changes with the toggle bit, so it is left out of
        // the comparison.
        for (int i = 0; i < command.length -1; i++)
        {
            if (_bArrPreviousCommand == null || i >= _bArrPreviousCommand.length)
            {
                isCommandIdentical = false;
                break;
            }

            if (i != 2)
            {
                if (command[i] != _bArrPreviousCommand[i])
                {
                    isCommandIdentical = false;
                    break;
                }
            }
            else 
            {
                // Bits 0 and 7 of the control byte are ignored, so the ACK toggle alone does not
                // make an exchange count as different.
                if ((command[i] & 0x7e) != (_bArrPreviousCommand[i] & 0x7e))
                {
                    isCommandIdentical = false;
                    break;
                }
            }
        }
        
        boolean isReplyIdentical = true;
        if (reply.length > 0)
        {
            for (int i = 0; i < reply.length - 1; i++)
            {
                if (_bArrPreviousReply == null || i >= _bArrPreviousReply.length)
                {
                    isReplyIdentical = false;
                    break;
                }
                
                // For Comparison, filter out the toggling part of the reply
                if (i != 2)
                {
                    if (reply[i] != _bArrPreviousReply[i])
                    {
                        isReplyIdentical = false;
                        break;
                    }
                }
                else 
                {
                    if ((reply[i] & 0x7e) != (_bArrPreviousReply[i] & 0x7e))
                    {
                        isReplyIdentical = false;
                        break;
                    }
                }
            }
        }
        else
        {
            // An empty reply never matches, so every timeout ends a run and appears in the log.
            isReplyIdentical = false;
        }

        // Filter out repeated commands so the log only counts them
        if (isCommandIdentical && isReplyIdentical)
        {
            _iIdenticalCommandAndReplyCount ++;
        }
        else
        {
            // If we get here then we've broken the chain. So if any identical transactions remain, write them out
            if (_iIdenticalCommandAndReplyCount > 0)
            {
                _acceptor.log(String.format("    : %d transactions identical to previous.", _iIdenticalCommandAndReplyCount));
            }
            _iIdenticalCommandAndReplyCount = 0;

            // Some messages were different. So process them
            StringBuilder sb = new StringBuilder("SEND: ");

            for (byte b : command) {
                sb.append(String.format("%02X ", b));
            }
            // Stamped with the send time rather than the logging time.
            _acceptor.log(sb.toString(), _dtSent);

            sb = new StringBuilder("RECV: ");
            if (reply.length > 0)
            {
                for(byte b:reply) {
                    sb.append(String.format("%02X ",(b & 0xFF)));
                }
            }
            else if (!wasEchoDiscarded)
            {
                sb.append("NO REPLY");
            }
            else
            {
                sb.append("ECHO DISCARDED");
            }

            _acceptor.log(sb.toString());

            // Record these for the next transaction
            _bArrPreviousReply = reply;
            _bArrPreviousCommand = command;
        }
    }
    
    
}
