package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.quadaren.aurinko.MatrixProfile;
import org.quadaren.aurinko.MatrixProfileTest;

/** Each kind of matrix connection, and playback to a connected matrix. */
class ConnectionTest {

    static void profile(String name, MatrixProfile p) throws Exception {
        // Saves the profile under the given name into the profile directory, where Gui.start looks
        // it up by that name.
        p.save(new File(Gui.profiles(), name + MatrixProfile.suffix));
    }

    /** Collects what arrives on a stream in the background. */
    static ByteArrayOutputStream collect(InputStream in) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Reads until the end of the stream or an error; either one silently ends the thread.
        Thread t = new Thread(() -> {
            try {
                byte[] buf = new byte[4096];
                int n;
                // Each write holds the buffer's lock, which holds also takes, so a check never
                // sees a half-written chunk.
                while ((n = in.read(buf)) > 0) synchronized (got) {
                    got.write(buf, 0, n);
                }
            } catch (Exception ex) {
            }
        });
        // A daemon thread, so a read still blocked when the test ends does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return got;
    }

    static boolean holds(ByteArrayOutputStream got, int... part) {
        byte[] data;
        // Copies the bytes under the lock, then searches the copy outside it.
        synchronized (got) {
            data = got.toByteArray();
        }
        byte[] p = new byte[part.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) part[i];
        return org.quadaren.aurinko.ProgramsTest.indexOf(data, p) >= 0;
    }

    @Test
    void tcpMatrixGetsDrawingAndPlaybackUntilDisconnected() throws Exception {
        // Port 0 lets the system pick a free port; the server has a backlog of 1 and listens on
        // loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            profile("Net", new MatrixProfile(4, 4, 0, 0, false, new MatrixProfile.TCPConnection("127.0.0.1", server.getLocalPort())));
            Main main = Gui.start("Net", "Open & Connect");
            // accept blocks until "Open & Connect" has connected the GUI to this server.
            Socket matrix = server.accept();
            ByteArrayOutputStream got = collect(matrix.getInputStream());
            assertNotNull(main.currentctl);
            assertEquals("NET: 127.0.0.1:" + server.getLocalPort(), main.lblOutput.getText());

            Gui.drag(main, 1, 1, 2, 1, 2);
            // The drag draws at 1,2, which must reach the matrix as the pixel command 0x0c at 1,2
            // with 0xff.
            Gui.until(() -> holds(got, 0x0c, 1, 2, 0xff));

            // playback draws each frame on the back buffer and flips
            Gui.edt(() -> main.spnDuration.setValue(30));
            // With the duration set to 30, a second frame is added so that playing has frames to
            // show.
            Gui.menu(main, "Frame", "Add");
            Gui.edt(main.btnPlay::doClick);
            // Playing must send a flip (5) and a clear (0x82) of the back buffer with four zero
            // bytes.
            Gui.until(() -> holds(got, 5) && holds(got, 0x82, 0, 0, 0, 0));
            Gui.edt(main.btnPlay::doClick);

            Gui.click(main.getContentPane(), "Disconnect");
            Gui.until(() -> main.currentctl == null);
            assertEquals("Offline mode", main.lblOutput.getText());
            // Once disconnected, the socket is closed from the GUI's side and the matrix reads the
            // end of the stream.
            assertEquals(-1, matrix.getInputStream().read());
        }
    }

    @Test
    void failedConnectionFallsBackToOffline() throws Exception {
        int port;
        // The server is closed at once, so its port is expected to refuse the connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        profile("Gone", new MatrixProfile(4, 4, 0, 0, false, new MatrixProfile.TCPConnection("127.0.0.1", port)));
        Main main = Gui.start("Gone", "Open Profile");
        Gui.click(main.getContentPane(), "Connect");
        // Gui.answer presses OK on the message box and returns its text.
        String message = Gui.answer("OK");
        assertTrue(message.startsWith("There seems to be an error connecting ... ConnectException"), message);
        assertNull(main.currentctl);
        assertEquals("Connect", main.btnConnect.getText());
    }

    @Test
    void deviceNodeOrFifoGetsTheCommandsAfterItsInitCommand() throws Exception {
        File fifo = new File(Gui.home(), "matrix.fifo");
        // mkfifo must exit with 0, so this test needs a system that provides it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
        // The init command has %dev% replaced by the device path, so it creates "<fifo>.ready"
        // next to the FIFO.
        profile("Fifo", new MatrixProfile(4, 4, 0, 0, false, new MatrixProfile.DeviceConnection(fifo.toString(), "touch %dev%.ready")));
        ByteArrayOutputStream[] got = new ByteArrayOutputStream[1];
        // Opening a FIFO for reading blocks until a writer opens it, so the reader is started
        // before the GUI connects.
        Thread reader = new Thread(() -> {
            try {
                got[0] = collect(new FileInputStream(fifo));
            } catch (Exception ex) {
            }
        });
        reader.start();
        Main main = Gui.start("Fifo", "Open & Connect");
        // Waits up to ten seconds for the GUI to open the FIFO, which lets the reader thread set
        // got[0].
        reader.join(10000);
        // The ready file shows that the init command ran with the device path filled in.
        assertTrue(new File(fifo + ".ready").exists());
        Gui.drag(main, 1, 3, 3, 3, 3);
        Gui.until(() -> holds(got[0], 0, 0, 0x0c, 3, 3, 0xff));
    }

    @Test
    void sharedMemoryBridgeShowsEachRepaint() throws Exception {
        profile("Shm", new MatrixProfile(2, 1, 1, 0, false, new MatrixProfile.SHMBridgeConnection("", "T9", 30)));
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flush makes the bridge's printed lines reach the buffer as soon as they are
        // written.
        System.setOut(new PrintStream(out, true));
        try {
            Main main = Gui.start("Shm", "Open & Connect");
            assertNotNull(main.bridgeFile);
            assertEquals("ledbridge (SHM) to T9", main.lblOutput.getText());
            Gui.drag(main, 1, 1, 0, 1, 0);
            // A 2 by 1 frame is eight bytes: the first pixel still zero, the drawn second pixel
            // all 0xff.
            Gui.until(() -> MatrixProfileTest.bridged(out.toString()).contains(" 00 00 00 00 ff ff ff ff"));

            // Play sends each frame, not only the selected blank one
            Gui.edt(() -> main.spnDuration.setValue(300));
            // With a long duration of 300, a blank frame is added, so two frames take part in
            // playing.
            Gui.menu(main, "Frame", "Add");
            Gui.edt(main.btnPlay::doClick);
            // Two lines carrying the drawn frame show that Play sends the drawn frame as well as
            // the blank one selected after Add.
            Gui.until(() -> out.toString().lines().filter(l -> l.contains("00 00 00 00 ff ff ff ff")).count() == 2);
            Gui.edt(main.btnPlay::doClick);
        } finally {
            // Restored in finally, so a failure does not leave System.out captured.
            System.setOut(old);
        }
    }

    @Test
    void customScriptConnectionRunsHwinterfaceAndItsRepaint() throws Exception {
        MatrixProfile p = new MatrixProfile(3, 3, 0, 0, false, new ScriptedConnection());
        // repaint counts its calls and stores "count:pixel" in a system property, which the test
        // polls from outside the script.
        p.scripts.put("_hwinterface", "var shown = 0;\n"
                + "function repaint(surface) { shown++; java.lang.System.setProperty('matrix.pixel', shown + ':' + surface.getPixel(2, 2)); }");
        profile("Scripted", p);
        Main main = Gui.start("Scripted", "Open & Connect");
        assertEquals("TelraviaScript", main.lblOutput.getText());
        Gui.drag(main, 1, 2, 2, 2, 2);
        // A pixel of -1 is 0xffffffff, all channels full, after drawing at 2,2.
        Gui.until(() -> String.valueOf(System.getProperty("matrix.pixel")).endsWith(":-1"));

        Gui.click(main.getContentPane(), "Disconnect");
        Gui.until(() -> "Connect".equals(main.btnConnect.getText()));
        assertEquals("Offline mode", main.lblOutput.getText());
        // without the script there is nothing to connect to
        main.profile.scripts.clear();
        // With the profile's scripts emptied, Connect finds no _hwinterface script and reports it
        // instead of connecting.
        Gui.click(main.getContentPane(), "Connect");
        assertTrue(Gui.answer("OK").contains("need a script called \"_hwinterface\""));
    }
}
