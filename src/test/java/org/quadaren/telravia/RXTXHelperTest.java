package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import gnu.io.SerialPort;

import org.junit.jupiter.api.Test;

class RXTXHelperTest {

    @Test
    void findsTheSerialPortThatAnswersTheCharacter() throws Exception {
        // a pty as /dev/ttyUSB7 whose other end answers "?" with "!"
        File link = new File("/dev/ttyUSB7");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "exec:stdbuf -o0 tr ? !")
                .inheritIO().start();
        try {
            long end = System.currentTimeMillis() + 5000;
            while (!link.exists() && System.currentTimeMillis() < end) Thread.sleep(50);
            SerialPort[] found = RXTXHelper.listSerialPortsThatSendACharWithoutReset(9600, "?", '!');
            assertEquals(1, found.length);
            assertEquals(link.toString(), found[0].getName());
            found[0].close();
        } finally {
            socat.destroy();
            socat.waitFor();
        }
    }
}
