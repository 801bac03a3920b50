/*
 * Plays randomly chosen CPAF files from a fixed directory onto a MatrixController that writes to
 * standard output, each for about ten seconds, while a background thread listens on a TCP port and
 * forwards a remote client's bytes straight to the same controller. Both threads share the static
 * controller and take turns through syncobj: each render step and each whole remote session hold
 * that lock. The volatile rcreq flag makes the play loop stop asking for the lock, so the accept
 * thread can take it between frames.
 */
package org.quadaren.aurinko;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * Plays random CPAF files from a directory, each for up to 10 seconds, and accepts remote control
 * connections that take over the matrix.
 */
public class RandBlink implements FileFilter, Runnable {

    // settings
    static File targdir = new File("/home/ledplayer/cpafs/");
    static Socket iosock;
    static MatrixController controller;

    @Override
    public boolean accept(File pathname) {
        // Only non-directory entries ending in .CPAF, in any letter case, are offered to getData.
        return !pathname.isDirectory() && pathname.getName().toUpperCase().endsWith(".CPAF");
    }
    static final Object syncobj = new Object();
    /**
     * True from an accepted connection until its session holds syncobj. While it is true, the play
     * loop sleeps instead of competing for the lock.
     */
    static volatile boolean rcreq = false;

    @Override
    public void run() {
        ServerSocket srvso;
        try {
            // If the port cannot be bound, this thread ends and only the play loop keeps running.
            srvso = new ServerSocket(54368);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        while (true) {
            try {
                iosock = srvso.accept();
                rcreq = true; // pause the play loop
                log("Remote control request from " + iosock.getRemoteSocketAddress().toString() + " ...");
                synchronized (syncobj) {
                    InputStream src = iosock.getInputStream();
                    OutputStream dest = iosock.getOutputStream();
                    dest.write("OK".getBytes());
                    rcreq = false; // lock is held, the play loop waits on it
                    log("Request granted");
                    int ch;
                    // Each byte is written and flushed on its own. The lock stays held until the
                    // client closes its stream, so playback is frozen for the whole session.
                    while ((ch = src.read()) != -1) {
                        controller.write(ch);
                        controller.flush();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Also clears the flag when an exception is thrown before the lock was taken.
                rcreq = false;
                log("Remote control terminated");
                try { iosock.close(); } catch (Exception ex) { }
                iosock = null;
            }
        }
    }

    static CPAFReader getData() {
        try {
            File[] list = targdir.listFiles(new RandBlink());
            // Math.random() is below 1, so the index stays in range. For example, with 3 files and
            // 0.7 the index is 2. An empty or missing directory throws instead, and the catch
            // returns null.
            File fnam = list[(int) (Math.random() * list.length)];
            log("Now playing " + fnam);
            CPAFReader rdr = new CPAFReader(new FileInputStream(fnam));
            // print some diagnostics...
            Enumeration<String> keys = rdr.getMetaKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = rdr.getMeta(key);
                log("   " + key + ": " + value);
            }
            return rdr;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    static SimpleDateFormat dfmt = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");

    /**
     * Synchronized because both threads log through the one SimpleDateFormat.
     */
    public static synchronized void log(String text) {
        System.err.println(dfmt.format(new Date()) + ": " + text);
    }

    public static void main(String[] args) throws Throwable {
        controller = new MatrixController(System.out, 6, 10, 0);
        // remote control server
        (new Thread(new RandBlink())).start();
        while (true) {
            CPAFReader rdr = getData();
            if (rdr != null) {
                // max 10 seconds
                long end = System.currentTimeMillis() + 10 * 1000;
                // for stats
                int plcnt = 1;
                synchronized (syncobj) {
                    rdr.renderFirst(controller);
                }
                // The deadline is only checked between passes, so a pass that starts just before
                // it runs past it. The log below reports that overtime.
                while (System.currentTimeMillis() < end) {
                    if (rcreq) {
                        // let the remote control take over
                        Thread.sleep(100);
                        continue;
                    }
                    synchronized (syncobj) {
                        rdr.renderAgain(controller);
                        plcnt++;
                    }
                }
                // plcnt counts renderFirst plus each renderAgain.
                log("Playing complete. Overtime: " + (System.currentTimeMillis() - end) + "ms. Sequence played " + plcnt + " times.");
            } // no data to read, does nothing
        }
    }
}
