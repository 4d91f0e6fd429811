package com.qualelia.ebds.api;

import com.qualelia.ebds.api.pub.AcceptorException;
import com.qualelia.ebds.api.pub.ProtocolLevel;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Wraps a jssc port. Received bytes go into a 256-byte linear buffer written by the event thread
 * and read through _iRead/_iWrite. Only a flush rewinds the buffer.
 */
public class WrappedSerialPort implements SerialPortEventListener {

    private SerialPort _serialPort;
    protected String _strPortName = "";
    protected byte[] _buffer;
    protected int _iRead;
    protected int _iWrite;
    public ProtocolLevel eProtocolLevel;

    /**
     * Initialize a New Instance
     */
    public WrappedSerialPort() {
        _serialPort = null;
        // Everything received between flushes must fit in 256 bytes. Anything beyond that is
        // dropped.
        _buffer = new byte[256];
        _iRead = 0;
        _iWrite = 0;
    }

    /**
     * Test to see if the port is open
     * @return 
     */
    public boolean isOpen()
    {
       return (_serialPort != null && _serialPort.isOpened());
    }
    
    /**
     * List the Ports on the System
     * @return 
     */
    static public String[] listPorts() {
        return (SerialPortList.getPortNames());
    }

    /**
     * Open the selected Port
     * @param portName
     * @return
     * @throws AcceptorException 
     */    
    public boolean openPort(String portName) throws AcceptorException {
        _strPortName = portName;
        // The port name is stored even if opening fails, so resetPort can look for it later.
        _serialPort = new SerialPort(portName);
        try {
            _serialPort.openPort();
            _serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
            eProtocolLevel = ProtocolLevel.STANDARD;
            _serialPort.addEventListener(this);
        } 
        catch (SerialPortException ex) {
            // On failure the port is closed again, so isOpen reports false and it can be reopened.
            close();
            throw new AcceptorException("Serial Port Exception: '" + ex.getExceptionType() + "' Details: " + ex.getMessage());
        }
        return true;
    }

    /**
     * Close the Port
     */    
    public void close() {
        if (_serialPort != null) {
            
            try {
                // Errors while closing are ignored. The object is kept, and isOpen then reports
                // false.
                _serialPort.removeEventListener();
            } catch (SerialPortException ex) {
                //Do Nothing
            }
            try {
                _serialPort.closePort();
            } catch (SerialPortException ex) {
                //Do Nothing
            }
        }
    }

    /**
     * Gets the Protocol Level
     * @return 
     */    
    public ProtocolLevel getProtolLevel() {
        return eProtocolLevel;
    }
    
    /**
     * Sets the Protocol Level, which changes the port parameters
     * @param level
     * @throws AcceptorException 
     */    
    public void SetProtocolLevel(ProtocolLevel level) throws AcceptorException {
        // Does nothing if the level is unchanged. The level is recorded only if setParams does not
        // throw.
        if (level != eProtocolLevel) {
            try {
                switch (level) {
                    case STANDARD:
                        _serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
                        break;
                    case FAST_DOWNLOAD_SERIAL:
                        _serialPort.setParams(SerialPort.BAUDRATE_38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        break;
                    default:
                        break;
                }
            } catch (SerialPortException ex) {
                throw new AcceptorException("Serial Port Exception: '" + ex.getExceptionType() + "' Details: " + ex.getMessage());
            }
            eProtocolLevel = level;
        }
    }

    /**
     * Sends Data over the Wire
     * @param data 
     */
    public synchronized void send(byte[] data) throws IOException {
        try {
            _serialPort.writeBytes(data);
        }
        catch (SerialPortException ex)
        {
            throw new IOException("Serial Port Exception detected during Send operation.", ex);
        }
    }
    
    /**
     * Flush the Input Stream Pointers and do not process
     */
    protected void flushInputStream() {
        // Only the positions are reset. Bytes that arrive later are written from index 0.
        _iRead = 0;
        _iWrite = 0;
    }    

    // Declare the event handler for COM port events
    @Override
    public void serialEvent(SerialPortEvent event) {

        switch (event.getEventType()) {
            // Case for data arrival - currently the only event handled
            case SerialPortEvent.RXCHAR:

                // Append the received bytes to the input buffer
                try {
                    if (_serialPort.getInputBufferBytesCount() > 0) {
                        byte[] arrRead = _serialPort.readBytes();
                        int iWrite = _iWrite;
                        // Bytes are clamped to the free space. Example: with _iWrite at 250, 10
                        // new bytes copy 6 and drop 4.
                        int count = Math.min(arrRead.length, _buffer.length - iWrite);
                        if (count > 0) {
                            System.arraycopy(arrRead, 0, _buffer, iWrite, count);
                            // The write position advances only after the copy.
                            _iWrite = iWrite + count;
                        }
                    }
                } catch (SerialPortException ex) {
                    // On a read failure reset the buffer pointers
                    flushInputStream();
                }
                break;

            default:
                break;
        }
    }

}
