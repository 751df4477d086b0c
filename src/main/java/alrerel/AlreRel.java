/*
 * Applet that watches the machine's serial ports and forwards bytes from one open port to a page
 * JavaScript function. A java.util.Timer task rescans the port list every 7 seconds. It opens any
 * newly listed port at 9600 baud and makes it the single shared serialPort, closing the previous
 * one. serialEvent then reads each received chunk and passes it to the function named by the
 * CallbackName parameter. The timer thread, the serial event thread and paint all share status,
 * deviceInitialized and serialPort.
 */
package alrerel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AlreRel extends Applet implements SerialPortEventListener {
    private String status = "";

    private Image redButtonPicture;
    private Image greenButtonPicture;

    private boolean deviceInitialized = false;

    /**
     * The one currently open port, or null when none is open; it is static and shared by the scan
     * task, serialEvent and destroy.
     */
    static SerialPort serialPort;
    private JSObject win = null;
    private Timer timer;

    /**
     * Names of ports that were opened successfully and are still listed; the scan uses it to
     * decide which names count as new.
     */
    private ArrayList<String> oldPortsList = new ArrayList<String>();
    public String callbackFunction;

    @Override
    public void init() 
    {
        setBackground(Color.WHITE);

        redButtonPicture = getImage(getCodeBase(), "images//red_button.png");
        greenButtonPicture = getImage(getCodeBase(), "images//green_button.png");

        callbackFunction = getParameter("CallbackName");

        try 
        {
            // If the window lookup fails, win stays null and the error is only printed.
            win = JSObject.getWindow(this);
        } 
        catch (JSException e) 
        {
            System.out.println(e);
        }

        timer = new Timer();
        DeviceInitTask task = new DeviceInitTask(this);

        // The first scan runs at once, then again every 7000 ms on the timer's own thread.
        timer.scheduleAtFixedRate(task, 0, 7000);
    }
    
    @Override
    public void destroy()
    {
        // Further scans are stopped first, then the port is closed.
        timer.cancel();
        closeSerialPort();
    }

    /**
     * Does nothing when no port is open; a close error is printed and the field is still cleared.
     */
    private static void closeSerialPort()
    {
        if (serialPort != null)
        {
            try 
            {
                serialPort.closePort();
            } 
            catch (SerialPortException ex) 
            {
                System.out.println(ex);
            }
            serialPort = null;
        }
    }

    @Override
    public void paint(Graphics g) 
    {
        g.setFont(new Font("Helvetica", Font.PLAIN, 14));

        if (!deviceInitialized)
            g.drawImage(redButtonPicture, 10, 5, this);
        else
            g.drawImage(greenButtonPicture, 10, 5, this);

        g.drawString(status, 50, 25); 
    }

    public class DeviceInitTask extends TimerTask 
    {
        AlreRel applet = null;

        public DeviceInitTask(AlreRel app)
        {
            applet = app;
        }

        @Override
        public void run()
        {
            // The port listing runs inside doPrivileged so it uses the applet's own permissions;
            // any exception gives null, which skips the diff step for this tick.
            String portNames[] = (String[]) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction() {
                public Object run() {
                    try {
                        return SerialPortList.getPortNames();
                    } catch (Exception e) {
                        return null;
                    }
                }
            });

            ArrayList<String> newPortsList = new ArrayList<String>();

            if (portNames != null)
            {
                // Drops names that have vanished, e.g. old [COM3, COM4] with current [COM4, COM5]
                // leaves old [COM4] and new [COM5], and an open COM3 is closed.
                oldPortsList.retainAll(java.util.Arrays.asList(portNames));

                if (serialPort != null && !oldPortsList.contains(serialPort.getPortName()))
                    closeSerialPort();

                for (int i = 0; i < portNames.length; i++) {
                    if (!oldPortsList.contains(portNames[i])) {
                        newPortsList.add(portNames[i]);
                    }
                }
            }

            for (String portName : newPortsList) 
            {
                // Skips a candidate that is already the open port.
                String oldPortName = serialPort != null ? serialPort.getPortName() : "";

                if (oldPortName.equals(portName)) continue;

                try 
                {
                    SerialPort port = (SerialPort) java.security.AccessController.doPrivileged(
                        new java.security.PrivilegedAction() {
                            public Object run() {
                                SerialPort sPort = new SerialPort(portName);
                                try 
                                {
                                    sPort.openPort();
                                    // The name is recorded only after a successful open, so a port
                                    // that failed to open is tried again on the next scan.
                                    oldPortsList.add(portName);
                                } 
                                catch (SerialPortException ex) 
                                {
                                    System.out.println(ex);
                                }
                                return sPort;
                            }
                        });

                    if (port != null)
                    {
                        // 8 data bits, 1 stop bit and no parity; the mask asks only for
                        // received-character events.
                        port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        port.setEventsMask(SerialPort.MASK_RXCHAR);

                        // The old port is closed only after the new one is configured, then the
                        // listener is attached to the new port.
                        closeSerialPort();
                        serialPort = port;
                        port.addEventListener(applet);

                        boolean beforeInit = deviceInitialized;
                        status = "Сканер готов к чтению";
                        deviceInitialized = true;

                        // Repaints only when the ready state flips; a status text change alone
                        // does not trigger one.
                        if (beforeInit != deviceInitialized)
                        {
                            repaint();
                        }
                    }
                }
                catch (SerialPortException ex) 
                {
                    System.out.println(ex);

                    boolean beforeInit = deviceInitialized;
                    deviceInitialized = false;
                    status = "Ошибка при инициализации";

                    if (beforeInit != deviceInitialized)
                    {
                        repaint();
                    }
                }                               
            }

            // Reports "not found" only when no port is open and this scan found no new names.
            if (serialPort == null && newPortsList.isEmpty())
            {
                boolean beforeInit = deviceInitialized;
                status = "Сканер не найден";

                deviceInitialized = false;

                if (beforeInit != deviceInitialized)
                {
                    repaint();
                }
            }
        }
    }

    @Override
    public void serialEvent(SerialPortEvent event) 
    {
        if (event.isRXCHAR()) {
            showStatus("Чтение...");
            
            // For a receive event the value is the count of bytes waiting, so exactly that many
            // are read.
            final int byteLen = event.getEventValue();
            // Local copy of the static field so the privileged block reads one fixed reference.
            final SerialPort sPort = serialPort;
            
            byte[] buffer = (byte[]) java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction() {
                public Object run() {
                    try 
                    {
                        return sPort.readBytes(byteLen);
                    } 
                    catch (SerialPortException ex) 
                    {
                        System.out.println(ex);
                        return null;
                    }
                }
            });        
            
            if (buffer != null)
            {
                Object[] objects = new Object[byteLen];

                for (int i = 0; i < byteLen; i++) 
                {
                    // Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes 255; each
                    // value becomes one argument of the JavaScript call.
                    objects[i] = new Integer(buffer[i] & 0xFF);
                }
                
                try 
                {
                    win.call(callbackFunction, objects);
                } 
                catch (JSException e) 
                {
                    System.out.println(e);
                }
                
                // The status is set even if the JavaScript call threw.
                status = "Код считан!";
                repaint();
                showStatus(status);
            }
            
        } else if (event.isCTS()) {
            // CTS and DSR changes are only logged.
            if (event.getEventValue() == 1) {
                System.out.println("CTS - ON");
            } else {
                System.out.println("CTS - OFF");
            }
        } else if (event.isDSR()) {
            if (event.getEventValue() == 1) {
                System.out.println("DSR - ON");
            } else {
                System.out.println("DSR - OFF");
            }
        }
    }
}
