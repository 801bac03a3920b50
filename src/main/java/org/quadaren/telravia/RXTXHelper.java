package org.quadaren.telravia;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class RXTXHelper {
    
    public static void consumeAllInput(final InputStream is) { //Discards everything arriving on the stream in the background until it fails, then closes it
        Thread t = new Thread() {
          
            public void run() {
                try {
                    while (true) {
                    is.skip(is.available());
                    is.read();
                    }
                }
                catch (Exception ex) {
                    try { is.close(); } catch (Exception e) {}
                }
            }
        };
        t.setDaemon(true); //Otherwise JVM process won't finish if only running Thread is this one
        t.start();
    }
    
    /**
     * Probes every serial port in parallel: writes send and waits for waitchar. Ports that answer
     * within about 4 s are returned still open, and the caller owns them. Unlike
     * listSerialPortsThatSendAChar, RTS and DTR are not toggled.
     */
    public static SerialPort[] listSerialPortsThatSendACharWithoutReset(int baud, final String send, final int waitchar) {
        final ArrayList<Thread> ts = new ArrayList<Thread>();
        final Vector<SerialPort> results = new Vector<SerialPort>();
        //Check all serial ports
        for (Enumeration ports = CommPortIdentifier.getPortIdentifiers(); ports.hasMoreElements();) {
            final CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            CommPort commPort = null;
            try {
                if (port.getPortType() != CommPortIdentifier.PORT_SERIAL || port.getName().contains("cu.") || port.getName().contains("luetoo") || port.getName().contains(".OB_")|| port.getName().contains(".D9-COM")) continue; //Skip non-serial ports, cu.* ports, bluetooth ports and some other device ports
                System.out.println("Trying: " + port.getName());
                // Empty owner name and zero open timeout. A port that cannot be opened throws and
                // is skipped by the outer catch.
                commPort = port.open("", 0);

                final SerialPort serialPort = (SerialPort) commPort;
                serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                // A blocked read ignores interrupts, so reads time out and the probe checks for one,
                // clearing it so that closing the port is not cut short.
                serialPort.enableReceiveTimeout(100);

                Thread t = new Thread() {
                    public void run() {
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = serialPort.getInputStream();
                            os = serialPort.getOutputStream();
                            // Waits 2.5 s before writing, leaving about 1.5 s of the 4 s window
                            // for the answer.
                            Thread.sleep(2500);
                            os.write(send.getBytes());
                            // Bytes before waitchar are discarded. Since read() returns 0..255,
                            // waitchar must lie in that range to match.
                            while (is.read() != waitchar)
                                if (interrupted()) throw new InterruptedException();
                            // The matching port is left open and handed to the caller.
                            // Checked under the lock that the caller takes to interrupt, so an answer
                            // after the probing window closes the port instead of adding it.
                            synchronized (results) {
                                if (interrupted()) throw new InterruptedException();
                                results.add(serialPort);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            try { is.close(); } catch (Exception e) {}
                            try { serialPort.close(); } catch (Exception e) {}
                        }
                    }
                };
                ts.add(t);
                t.setDaemon(true); //Otherwise JVM process won't finish if only running Thread is this one
                t.start();
            }
            catch (Exception e) {
                // A port that opened but could not be set up is closed again.
                if (commPort != null) commPort.close();
            }

        }
        //Wait for results


        try {
            // Overall probing window. Threads still running afterwards are interrupted.
            Thread.sleep(4000);
        }
        catch (Exception e) {
        }

        //All threads where still listening for a response, mark them for terminaton
        synchronized (results) {
            for (Thread t : ts)
                t.interrupt();
        }

        //Give it some time...
        for (Thread t : ts)
            try {
                // Waits at most 100 ms per thread before the results are collected.
                t.join(100);
            }
            catch (Exception e) {
            }

        //And capture the results
        return results.toArray(new SerialPort[results.size()]);
    }

    /**
     * Like listSerialPortsThatSendACharWithoutReset, but it resets the attached device by dropping
     * and raising RTS/DTR first, and it tries every serial port without name filtering.
     */
    public static SerialPort[] listSerialPortsThatSendAChar(int baud, final String send, final int waitchar) {
        final ArrayList<Thread> ts = new ArrayList<Thread>();
        final Vector<SerialPort> results = new Vector<SerialPort>();
        //Check all serial ports
        for (Enumeration ports = CommPortIdentifier.getPortIdentifiers(); ports.hasMoreElements();) {
            final CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            CommPort commPort = null;
            try {
                if (port.getPortType() != CommPortIdentifier.PORT_SERIAL) continue;
                System.out.println("Trying: " + port.getName());
                commPort = port.open("", 0);

                final SerialPort serialPort = (SerialPort) commPort;
                serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                // A blocked read ignores interrupts, so reads time out and the probe checks for one,
                // clearing it so that closing the port is not cut short.
                serialPort.enableReceiveTimeout(100);

                Thread t = new Thread() {
                    public void run() {
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = serialPort.getInputStream();
                            // Stale bytes are drained first so they cannot match waitchar.
                            while (is.available() > 0)
                                is.read(); //Flush input
                            //Toggle RTS/DTR to reset the attached device before polling
                            Thread.sleep(500);
                            serialPort.setRTS(false);
                            serialPort.setDTR(false);
                            Thread.sleep(500);
                            serialPort.setRTS(true);
                            serialPort.setDTR(true);
                            Thread.sleep(500);
                            os = serialPort.getOutputStream();
                            os.write(send.getBytes());
                            while (is.read() != waitchar)
                                if (interrupted()) throw new InterruptedException();
                            // Checked under the lock that the caller takes to interrupt, so an answer
                            // after the probing window closes the port instead of adding it.
                            synchronized (results) {
                                if (interrupted()) throw new InterruptedException();
                                results.add(serialPort);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            try { is.close(); } catch (Exception e) {}
                            try { serialPort.close(); } catch (Exception e) {}
                        }
                    }
                };
                ts.add(t);
                t.setDaemon(true); //Otherwise JVM process won't finish if only running Thread is this one
                t.start();
            }
            catch (Exception e) {
                // A port that opened but could not be set up is closed again.
                if (commPort != null) commPort.close();
            }

        }
        //Wait for results


        try {
            // The probe threads spend 1.5 s in their sleeps, so devices get about 0.5 s to answer.
            Thread.sleep(2000);
        }
        catch (Exception e) {
        }

        //All threads where still listening for a response, mark them for terminaton
        synchronized (results) {
            for (Thread t : ts)
                t.interrupt();
        }

        //Give it some time...
        for (Thread t : ts)
            try {
                t.join(100);
            }
            catch (Exception e) {
            }

        //And capture the results
        return results.toArray(new SerialPort[results.size()]);
    }
}
