/*
 * Runs each command-line program in its own JVM on target/classes and checks what it prints, byte
 * for byte. start builds the java command line; run feeds stdin and reads everything printed up to
 * exit. For programs that keep running, waitFor reads their output until a byte pattern appears,
 * and indexOf does the search. The RandBlink tests write a CPAF into a fixed directory before
 * starting the program, and connect to port 54368 through remote, which retries while the program
 * starts; every process is destroyed and reaped in finally.
 */
package org.quadaren.aurinko;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The command-line programs, each run in its own process as its users run it. */
public class ProgramsTest {

    static Process start(String main, String... args) throws Exception {
        String[] cmd = new String[4 + args.length];
        // Runs the same JVM that runs the tests.
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        // The class path is relative, so the tests must run from the project root, where
        // target/classes is built.
        cmd[2] = "target/classes";
        cmd[3] = "org.quadaren.aurinko." + main;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr goes to the test log, while stdout stays a pipe for the test to read.
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static String run(byte[] stdin, String main, String... args) throws Exception {
        Process p = start(main, args);
        p.getOutputStream().write(stdin);
        // Closing stdin gives the program end of input, so it does not wait for more.
        p.getOutputStream().close();
        // readAllBytes returns only when the program closes stdout, and waitFor then reaps it.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void decompilerPrintsMetadataFirstPartAndLoop() throws Exception {
        File f = File.createTempFile("dot", ".cpaf");
        Files.write(f.toPath(), CPAFTest.sample());
        // With the sample file, 21 is the loop point and 29 is that plus the eight loop bytes.
        String out = run(new byte[0], "Decompiler", f.toString());
        assertTrue(out.contains("   name: Dot\n"), out);
        assertTrue(out.contains("Video data size: 29, loop at 21"), out);
        assertTrue(out.contains("primary.setPixel(1,2,0x7070707);\nwhile(animationRunning) {\n"
                + "    controller.seqMark();\n    primary.setPixel(3,4,0x9090909);\n    controller.seqSleep(100);\n}"), out);
        f.delete();

        // With -r the program reads raw commands from stdin: two 0 bytes print as nops, 0x82 takes
        // four bytes read low first as 0x4030201, and 0x7e is reported as an invalid opcode.
        out = run(new byte[] {0, 0, (byte) 0x82, 1, 2, 3, 4, 0x7e}, "Decompiler", "-r");
        assertEquals("/* nop nop */\nbackbuffer.clear(0x4030201);\n// Invalid opcode: 126\n", out);
        // -h prints the usage line.
        assertTrue(run(new byte[0], "Decompiler", "-h").startsWith("Usage: java org.quadaren.aurinko.Decompiler"));
    }

    /** Reads the process output until it holds the wanted bytes. */
    static boolean waitFor(InputStream in, ByteArrayOutputStream seen, byte[] wanted) throws Exception {
        byte[] buf = new byte[4096];
        // The 20-second deadline is checked only between reads, and the end of the stream returns
        // false at once.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int n = in.read(buf);
            if (n < 0) return false;
            seen.write(buf, 0, n);
            // Searching everything seen so far also finds a pattern split across two reads.
            if (indexOf(seen.toByteArray(), wanted) >= 0) return true;
        }
        return false;
    }

    public static int indexOf(byte[] data, byte[] part) {
        // Naive search for the first start of part in data; an empty part matches at 0, and -1
        // means not found.
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Connects to the remote control port, retrying while the program starts. */
    static Socket remote() throws Exception {
        // Each refused connection waits 100 ms; after 102 failed tries, about ten seconds, the
        // last ConnectException is thrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 54368);
            } catch (java.net.ConnectException ex) {
                if (i > 100) throw ex;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void randBlinkPlaysCpafsWithoutSequencerBytesAndHandsOverToRemoteControl() throws Exception {
        File dir = new File("/home/ledplayer/cpafs");
        dir.mkdirs();
        File f = new File(dir, "telravia-test.cpaf");
        Files.write(f.toPath(), CPAFTest.sample());
        Process p = start("RandBlink");
        try {
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            // the loop part twice in a row: mark and sleep are carried out, not sent
            assertTrue(waitFor(p.getInputStream(), seen, new byte[] {0x0c, 3, 4, 9, 0x0c, 3, 4, 9}));
            // Mark (13) and sleep (14) are carried out by the player, so neither byte may appear
            // anywhere in its output.
            assertEquals(-1, indexOf(seen.toByteArray(), new byte[] {13}));
            assertEquals(-1, indexOf(seen.toByteArray(), new byte[] {14}));
            // The first-part pixel appears, and not at offset 0, since other output comes before
            // it.
            assertTrue(indexOf(seen.toByteArray(), new byte[] {0x0c, 1, 2, 7}) > 0);

            try (Socket s = remote()) {
                // On connect the remote port answers "OK"; then the bytes written to it show up
                // unchanged in the program's output.
                assertEquals("OK", new String(s.getInputStream().readNBytes(2)));
                s.getOutputStream().write(new byte[] {0x0c, 5, 5, 0x33});
                assertTrue(waitFor(p.getInputStream(), seen, new byte[] {0x0c, 5, 5, 0x33}));
            }
        } finally {
            p.destroy();
            p.waitFor();
            f.delete();
        }
    }

    @Test
    void randBlinkRemoteControlWaitsForTheFirstPass() throws Exception {
        // a long sleep in the first pass, before the loop point
        CPAFWriter w = new CPAFWriter(6, 10, 0);
        // The 2000 ms sleep sits before the loop point, so the first pass is still running when
        // the remote client connects.
        w.seqMark();
        w.getPrimary().setPixel(1, 2, 0x07070707);
        w.seqSleep(2000);
        w.markLoop();
        w.seqMark();
        w.getPrimary().setPixel(3, 4, 0x09090909);
        w.seqSleep(100);
        File f = new File("/home/ledplayer/cpafs/telravia-test.cpaf");
        f.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            w.saveToStream(out);
        }
        Process p = start("RandBlink");
        try {
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            assertTrue(waitFor(p.getInputStream(), seen, new byte[] {0x0c, 1, 2, 7}));
            try (Socket s = remote()) {
                // The whole command is sent and output shut down before "OK" is read, so the reply
                // may arrive only once the first pass has ended.
                s.getOutputStream().write(new byte[] {0x02, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, 0x05});
                s.shutdownOutput();
                assertEquals("OK", new String(s.getInputStream().readNBytes(2)));
                assertTrue(waitFor(p.getInputStream(), seen, new byte[] {0x02, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, 0x05}));
            }
        } finally {
            p.destroy();
            p.waitFor();
            f.delete();
        }
    }

    @Test
    void imgTestPlaysItsSpritesAndPassesRemoteBytesThrough() throws Exception {
        File dir = new File("/home/demo/Desktop/sprites");
        dir.mkdirs();
        // Ten 16 by 16 images, each with its single white pixel at (i, i) on the diagonal.
        String[] names = {"sp01", "sp02", "01", "02", "03", "04", "05", "06", "07", "08"};
        for (int i = 0; i < names.length; i++) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            img.setRGB(i, i, 0xffffff);
            ImageIO.write(img, "png", new File(dir, names[i] + ".png"));
        }
        Process p = start("ImgTest");
        try {
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            // sp01 drawn on the back buffer: its one white pixel at 0,0, then a flip
            assertTrue(waitFor(p.getInputStream(), seen, new byte[] {(byte) 0x8f, 0, 0, 0, 0, 16, 0, (byte) 0xff}));
            // After the sprite, the output must also hold the pair of bytes 5, 5 before the remote
            // client connects.
            assertTrue(waitFor(p.getInputStream(), seen, new byte[] {5, 5}));
            try (Socket s = remote()) {
                s.getOutputStream().write(new byte[] {0x0c, 6, 6, 0x44});
                assertTrue(waitFor(p.getInputStream(), seen, new byte[] {0x0c, 6, 6, 0x44}));
            }
        } finally {
            // destroy ends the program and waitFor reaps it, so the next test can use the remote
            // port again.
            p.destroy();
            p.waitFor();
        }
    }
}
