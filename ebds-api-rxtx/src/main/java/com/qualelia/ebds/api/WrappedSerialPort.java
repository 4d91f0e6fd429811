/*
 * Opens a named RXTX serial port at 9600 baud with 7 data bits, even parity and one stop bit, and
 * collects incoming bytes into a 256-byte buffer from the RXTX event thread. serialEvent appends
 * at _iWrite, while the subclass EBDS_SerialPort reads from _iRead in receive. flushInputStream
 * rewinds both indices to zero, which discards any unread bytes. Writes go straight to the output
 * stream through send. The port counts as open only while the port, input and output handles are
 * all set, so close, which clears the streams, makes isOpen return false.
 */
package com.qualelia.ebds.api;

import com.qualelia.ebds.api.pub.AcceptorException;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TooManyListenersException;

//WrappedSerialPort - SerialPort abstraction layer

public class WrappedSerialPort implements SerialPortEventListener 
{
    //CONSTANTS
    private static final int TRANSFER_RATE = 9600;

    //VARIABLES
    private CommPort _commPort; //Open port
    private InputStream _in; //Input stream handle
    private OutputStream _out; //Output stream handle
    protected String _strPortName = "";
    
    /**
     * Shared with the subclass: bytes in [_iRead, _iWrite) are unread. Neither index wraps, so
     * once _iWrite reaches the end of the array, no more input is stored until flushInputStream
     * resets both indices to zero.
     */
    protected byte[] _buffer;
    protected int _iRead;
    protected int _iWrite;

    //CONSTRUCTOR
    public WrappedSerialPort()
    {
        super();

        _commPort = null;
        _in = null;
        _out = null;

        _buffer = new byte[256];
        _iRead = 0;
        _iWrite = 0;
    }

    public boolean isOpen() {
        return ( (_commPort != null) && (_in != null) && (_out != null) );
    }
    //method fetching a list of available ports on a system
    public static String[] listPorts()
    {
        // Lists the name of every port identifier RXTX reports, not only serial ports.
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        List<String> ports = new ArrayList<String>();
        while(portEnum.hasMoreElements())
        {
            CommPortIdentifier portIdentifier = (CommPortIdentifier)portEnum.nextElement();
            ports.add(portIdentifier.getName());
        }
        return ports.toArray(new String[ports.size()]);
    }

    //method that can be called to connect to port
    public boolean openPort(String portName) throws AcceptorException
    {
        // The name is stored before the open is tried, so EBDS_SerialPort.resetPort can reopen the
        // same name later even if this attempt fails.
        _strPortName = portName;
        
        try
        {
            //Get port from its identifier
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);

            if (portIdentifier.isCurrentlyOwned()) //Check if port is in use
                throw new AcceptorException("The specified port is currently in use");
            else //port is currently available
            {
                //Opening port
                _commPort = portIdentifier.open(this.getClass().getName(), 2000);

                // A non-serial port is closed at once, so the handle is not kept while the
                // exception is thrown.
                if (_commPort instanceof SerialPort) //only serial ports are handled by this application.
                {
                    SerialPort serialPort = (SerialPort) _commPort;

                    //Set Comm Parameters
                    serialPort.setSerialPortParams(TRANSFER_RATE, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);

                    //Assign listener to port
                    serialPort.addEventListener(this);
                    // Without this, serialEvent gets no DATA_AVAILABLE events, nothing reaches the
                    // buffer, and receive runs into its timeout.
                    serialPort.notifyOnDataAvailable(true);

                    //Get input and output stream handles from the port
                    _in = serialPort.getInputStream();
                    _out = serialPort.getOutputStream();
                }
                else
                {
                    _commPort.close();
                    throw new AcceptorException("Error: Only serial ports are handled by this application.");
                }
            }
            return true;
        }
        catch (TooManyListenersException tmlEx)
        {
            // The port is already open here, so it is released. NoSuchPort and PortInUse are
            // thrown before any port is opened, so those paths skip close.
            close();
            throw new AcceptorException("Could not initialize the listener for the Serial Port object." + tmlEx.getMessage());
        }
        catch (NoSuchPortException nspe)
        {
            throw new AcceptorException("The specified port does not exist");
        }
        catch (PortInUseException piux)
        {
            throw new AcceptorException("The specified port port is currently in use");
        }
        catch (UnsupportedCommOperationException ucox)
        {
            close();
            throw new AcceptorException("Error in port configuration");
        }
        catch (IOException ioe)
        {
            close();
            // close leaves a stream set when closing it throws, so both are cleared here to keep
            // isOpen false.
            _in = null;
            _out = null;
            throw new AcceptorException("Internal error please retry");
        }
    }

    //method that should be called to disconnect from the port
    public void close()
    {
        if(_commPort != null)
        {
            // Errors while closing the streams are swallowed so the port itself is still released
            // below.
            try
            {
                //disconnect from port
                if (_in != null)
                {
                    _in.close();
                    _in = null;
                }
                if (_out != null)
                {
                    _out.close();
                    _out = null;
                }
            }
            catch (IOException ioEx) {}

            //release port from Java Control
            _commPort.close();
        }
    }

    //method to send data
    public synchronized void send(byte[] data) throws IOException
    {
        // If the port was never opened or has been closed, _out is null and this throws
        // NullPointerException; Messenger catches that, waits and resets the port.
        _out.write(data);
    }

    //discard buffered input
    protected void flushInputStream()
    {
        // EBDS_SerialPort calls this before each send and after a timeout or bad frame, so stale
        // bytes never start the next reply.
        _iRead = 0;
        _iWrite = 0;
    }

    //method to receive data (performed on separate thread)
    public void serialEvent(SerialPortEvent event)
    {
        switch(event.getEventType())
        {
            // Line-status and modem-signal events need no handling; only incoming data is used.
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;

            case SerialPortEvent.DATA_AVAILABLE:
                int i = 0;
                try
                {
                    // At most the free space is read. For example, with _iWrite at 250 and 20
                    // bytes available, 6 are read and the other 14 stay in the stream.
                    i = Math.min(_in.available(), _buffer.length - _iWrite);
                    if (i > 0)
                    {
                        int n = _in.read(_buffer, _iWrite, i);
                        if (n > 0)
                            _iWrite += n;
                    }
                }
                catch (IOException e)
                {
                    // A read error discards the whole buffer rather than keeping a partial frame.
                    flushInputStream();
                }
                break;
        }
    }
}
