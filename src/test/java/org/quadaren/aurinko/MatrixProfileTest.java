/*
 * Round-trips MatrixProfile through its file form and drives the bridge connections end to end.
 * roundTrip saves to a temporary file and loads it again, and the loaded profile takes its name
 * from the file. One test reads an older text form with comments and an old connection class name,
 * then makes sure an unknown class is refused. The bridge tests capture System.out while the
 * bridge prints what it receives as "lb: " lines of hex, and they poll that output until the
 * expected bytes appear.
 */
package org.quadaren.aurinko;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class MatrixProfileTest {

    static MatrixProfile roundTrip(MatrixProfile p) throws Exception {
        File f = File.createTempFile("test", MatrixProfile.suffix);
        p.save(f);
        MatrixProfile back = new MatrixProfile(f);
        // The loaded name is the file name without the suffix, so "test123" plus the suffix loads
        // as "test123".
        assertEquals(f.getName().replace(MatrixProfile.suffix, ""), back.name);
        f.delete();
        return back;
    }

    @Test
    void saveAndLoadKeepEveryConnectionType() throws Exception {
        // A null connection stands for offline use; the instructions hold a newline that must come
        // back unchanged.
        MatrixProfile local = new MatrixProfile(6, 10, MatrixProfile.COL_RG, 0, false, null,
                "https://secure.ledmaker.example/fw.hex#v2", "Line one\nline two");
        // The script body holds a newline and a '#', yet it must come back whole, even though '#'
        // starts a comment elsewhere in the file form.
        local.scripts.put("hello", "alert('a');\nalert('#b');");
        MatrixProfile back = roundTrip(local);
        assertNull(back.getConnection());
        assertEquals(MatrixProfile.COL_RG, back.colorspace);
        assertEquals("https://secure.my-webspace.at/fw.hex#v2", back.firmwareURL);
        assertEquals("Line one\nline two", back.firmwareInstructions);
        assertEquals("alert('a');\nalert('#b');", back.scripts.get("hello"));

        // One instance of each connection kind, including a device with no init command and
        // bridges whose first argument is empty.
        MatrixProfile.MatrixConnection[] connections = {
            new MatrixProfile.TCPConnection("127.0.0.1", 54368),
            new MatrixProfile.DeviceConnection("/tmp/fifo", "stty 9600 < %dev%"),
            new MatrixProfile.DeviceConnection("/tmp/fifo", null),
            new MatrixProfile.BridgeConnection("", "T9", 30),
            new MatrixProfile.SHMBridgeConnection("", "Rotate 90 T9", 25),
        };
        // After the loop, back holds the last profile, the shared-memory bridge, whose frame rate
        // of 25 is checked below.
        for (MatrixProfile.MatrixConnection c : connections) {
            back = roundTrip(new MatrixProfile(48, 64, 1, 512, true, c));
            assertEquals(c.getClass(), back.getConnection().getClass());
            assertEquals(c.getDescription(), back.getConnectionDescription());
            assertEquals(512, back.vram);
            assertTrue(back.hwseq);
        }
        // The shared-memory bridge connection is read through BridgeConnection, whose getFPS it
        // provides.
        assertEquals(25, ((MatrixProfile.BridgeConnection) back.getConnection()).getFPS());
    }

    @Test
    void loadMapsOldClassNamesAndSkipsComments() throws Exception {
        // The whole-line "# old profile" and the trailing "# columns" are skipped, and the old TCP
        // class name loads as the current TCP connection.
        MatrixProfile p = new MatrixProfile(new ByteArrayInputStream((
                "# old profile\nwidth=8 # columns\nheight=4\ncolorspace=0\nvram=0\nhwseq=no\n"
                + "connection=ixtatro.BAProfile$TCPConnection\ntcp-host=127.0.0.1\ntcp-port=1234\n").getBytes()));
        assertEquals(8, p.width);
        assertEquals("NET: 127.0.0.1:1234", p.getConnectionDescription());
        // save() without a file returns the key-value map, so one key can be changed and the
        // profile built again from the map.
        HashMap<String, String> broken = p.save();
        broken.put("connection", "org.quadaren.aurinko.MatrixProfile$NoSuchConnection");
        assertThrows(ClassNotFoundException.class, () -> new MatrixProfile(broken));
    }

    /** The hex bytes that lines starting with "lb:" carry, joined. */
    public static String bridged(String out) {
        StringBuilder b = new StringBuilder();
        // "lb: " is four characters, so what is kept starts with the space before the first hex
        // pair, e.g. " 00 00 0c".
        for (String line : out.split("\n"))
            if (line.startsWith("lb: ")) b.append(line.substring(4));
        return b.toString();
    }

    /** Runs body with System.out captured, returning what was printed once the bridge showed waitFor. */
    static String printed(Runnable body, String waitFor) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Auto-flush makes every println reach the buffer at once, which the polling loop depends
        // on.
        System.setOut(new PrintStream(buf, true));
        try {
            body.run();
            // The deadline is ten seconds, checked every 50 ms; reaching it does not fail here,
            // and the caller's assertion reports the output instead.
            long end = System.currentTimeMillis() + 10000;
            while (!bridged(buf.toString()).contains(waitFor) && System.currentTimeMillis() < end) Thread.sleep(50);
        } finally {
            // Restored in finally, so a body that throws does not leave System.out redirected for
            // later tests.
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    void bridgeConnectionStreamsCommandsThroughLedbridge() throws Exception {
        // A 4 by 4 matrix with colour space 1 and no video RAM or hardware sequencer, streamed
        // through the bridge to T9 at 30 frames per second.
        MatrixProfile p = new MatrixProfile(4, 4, 1, 0, false, new MatrixProfile.BridgeConnection("", "T9", 30));
        String out = printed(() -> {
            try {
                MatrixController c = p.connect();
                c.getPrimary().setPixel(1, 2, 0x07070707);
                c.getPrimary().hline(0, 3, 4, 0x01020304);
                c.flush();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, " 00 00 0c 01 02 07 03 00 00 03 00 04 00 04 03 02 01");
        // The bridge also prints its own start-up line, separate from the "lb: " data lines.
        assertTrue(out.contains("lb init: Running"), out);
        assertTrue(bridged(out).contains(" 00 00 0c 01 02 07 03 00 00 03 00 04 00 04 03 02 01"), out);
    }

    @Test
    void sharedMemoryBridgePicksUpEachFrameFromItsFile() throws Exception {
        MatrixProfile p = new MatrixProfile(2, 1, 1, 0, false, new MatrixProfile.SHMBridgeConnection("", "T9", 30));
        // A plain connect is refused for the shared-memory bridge; frames go through openSHM
        // instead.
        assertThrows(java.io.IOException.class, p::connect);
        MatrixProfile.SHMFile[] shm = new MatrixProfile.SHMFile[1];
        String out = printed(() -> {
            try {
                // The shared-memory file is kept in an array so the lambda can hand it out and the
                // test can close it afterwards.
                shm[0] = ((MatrixProfile.SHMBridgeConnection) p.getConnection()).openSHM(p);
                shm[0].write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, " 01 02 03 04 05 06 07 08");
        shm[0].close();
        // Two pixels of four bytes each make eight bytes: the bridge first shows the empty frame
        // of zeros, then the frame that was written.
        assertTrue(out.contains("lb:  00 00 00 00 00 00 00 00"), out);
        assertTrue(out.contains("lb:  01 02 03 04 05 06 07 08"), out);
    }
}
