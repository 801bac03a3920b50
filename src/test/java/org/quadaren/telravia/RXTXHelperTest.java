/*
 * Checks that RXTXHelper's port search returns only the serial port that answers a probe
 * character, and that it closes the port that stays silent. socat creates two pseudo-terminals
 * under /dev: the first passes its input through tr and answers "?" with "!", the second is wired
 * to a pty that never writes. Whether the JVM still holds a port open is read from Linux's
 * /proc/self/fd. The socat processes are destroyed and awaited in finally, even when an assertion
 * fails.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import gnu.io.SerialPort;

import org.junit.jupiter.api.Test;

class RXTXHelperTest {

    /** Whether this JVM holds the file open. */
    static boolean opened(String path) {
        // Each entry of /proc/self/fd is a symbolic link to a file this process has open. Entries
        // whose link can't be read are skipped.
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                if (java.nio.file.Files.readSymbolicLink(fd.toPath()).toString().equals(path)) return true;
            } catch (java.io.IOException ex) {
            }
        return false;
    }

    @Test
    void findsTheSerialPortThatAnswersTheCharacter() throws Exception {
        // a pty as /dev/ttyUSB7 whose other end answers "?" with "!", and a silent one as /dev/ttyUSB8
        File link = new File("/dev/ttyUSB7"), silent = new File("/dev/ttyUSB8");
        // stdbuf -o0 keeps tr from buffering its output, so each answer reaches the pty at once.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "exec:stdbuf -o0 tr ? !")
                .inheritIO().start();
        Process quiet = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + silent, "pty,raw,echo=0").inheritIO().start();
        try {
            long end = System.currentTimeMillis() + 5000;
            while (!(link.exists() && silent.exists()) && System.currentTimeMillis() < end) Thread.sleep(50);
            SerialPort[] found = RXTXHelper.listSerialPortsThatSendACharWithoutReset(9600, "?", '!');
            assertEquals(1, found.length);
            assertEquals(link.toString(), found[0].getName());
            found[0].close();
            // the port that never answered is closed again
            String pty = silent.getCanonicalPath();
            // The descriptors link to the real pty device rather than to /dev/ttyUSB8, so the
            // canonical path is compared.
            Gui.until(() -> !opened(pty));
        } finally {
            socat.destroy();
            quiet.destroy();
            socat.waitFor();
            quiet.waitFor();
        }
    }
}
