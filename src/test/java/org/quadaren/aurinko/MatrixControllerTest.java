package org.quadaren.aurinko;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class MatrixControllerTest {

    static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    @Test
    void externalSequencerSendsMarkAndSleepAndPassesBytesUnchanged() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixController c = new MatrixController(out, 4, 4, 0, true);
        // sixteen no-ops, then the mark taken by the constructor
        byte[] start = new byte[17];
        start[16] = 13;
        assertArrayEquals(start, out.toByteArray());
        out.reset();
        c.seqSleep(300);
        c.write(bytes(13, 14, 0x2c, 1));
        assertArrayEquals(bytes(14, 0x2c, 1, 13, 14, 0x2c, 1), out.toByteArray());
    }

    @Test
    void internalSequencerSleepsAndSwallowsTimingButPassesCommandsWhole() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixController c = new MatrixController(out, 4, 4, 0);
        out.reset();
        // a colour line (0x06) of width 2, a gray line (0x0f) of width 3 and a clear whose data
        // holds the mark and sleep opcodes; the gray line is split across three writes
        byte[] line = bytes(0x06, 0, 0, 1, 0, 2, 0, 13, 14, 13, 14, 1, 2, 3, 4, 5, 6, 7, 8);
        byte[] gray = bytes(0x0f, 0, 0, 2, 0, 3, 0, 14, 13, 14);
        byte[] clear = bytes(0x82, 13, 14, 6, 15);
        long t0 = System.currentTimeMillis();
        c.write(bytes(13));
        c.write(bytes(14, 100, 0));
        c.write(line);
        c.write(gray, 0, 5);
        c.write(gray, 5, 3);
        c.write(gray, 8, 2);
        c.write(clear);
        c.write(bytes(0x8c, 1, 2, 13));
        assertTrue(System.currentTimeMillis() - t0 >= 95, "the sleep command waits");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(line);
        expected.write(gray);
        expected.write(clear);
        expected.write(bytes(0x8c, 1, 2, 13));
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }

    @Test
    void uploadPlacesSurfacesFirstFitIntoVideoram() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixController c = new MatrixController(out, 8, 8, 40);
        Surface a = new Surface(4, 2), b = new Surface(4, 2), small = new Surface(4, 1);
        a.clear(0x01010101);
        b.clear(0x02020202);
        small.clear(0x03030303);
        c.accerlate(a);
        c.accerlate(b);
        c.accerlate(small);
        out.reset();
        c.upload();
        // each is drawn as one 11-byte line per row, plus the end byte 18: a takes 23 bytes at 0,
        // b (23) no longer fits in the 17 left, small (12) goes to 23
        byte[] data = out.toByteArray();
        assertEquals(3 + 23 + 12, data.length);
        assertArrayEquals(bytes(7, 35, 0, 0x03, 0, 0, 0, 0, 4, 0, 1, 1, 1, 1), java.util.Arrays.copyOf(data, 14));
        assertEquals(18, data[3 + 22]);
        assertTrue(a.isHardwareSurface());
        assertFalse(b.isHardwareSurface());
        assertEquals(23, small.getHardwareAddress());

        // played back through another controller, the upload passes whole and the mark and
        // sleep after it are carried out
        ByteArrayOutputStream replay = new ByteArrayOutputStream();
        MatrixController player = new MatrixController(replay, 8, 8, 0);
        replay.reset();
        player.write(data);
        player.write(bytes(13, 14, 1, 0));
        assertArrayEquals(data, replay.toByteArray());

        // an uploaded surface is then drawn by address, and the host's copy follows
        out.reset();
        c.getPrimary().draw(1, 2, small);
        assertArrayEquals(bytes(0x13, 23, 0, 1, 0, 2, 0), out.toByteArray());
        assertEquals(0x03030303, c.getPrimary().getPixel(4, 2));
        // the stored copy is the whole surface, so a part of it is drawn as commands
        out.reset();
        c.getPrimary().draw(0, 0, small, 1, 0, 2, 1);
        assertEquals(0x03, out.toByteArray()[0]);
    }

    @Test
    void aColourLineCarriesTheColourKey() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixController c = new MatrixController(out, 4, 4, 0);
        Surface s = new Surface(2, 1);
        s.setPixel(0, 0, 0x01020304);
        s.setPixel(1, 0, 0x05060708);
        s.setColorKey(0x0a0b0c0d);
        out.reset();
        c.getPrimary().draw(0, 1, s);
        assertArrayEquals(bytes(0x06, 0, 0, 1, 0, 2, 0, 0x0d, 0x0c, 0x0b, 0x0a, 4, 3, 2, 1, 8, 7, 6, 5), out.toByteArray());
    }

    @Test
    void flipFlashAndVendorRequestSendTheirCommands() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixController c = new MatrixController(out, 2, 2, 0);
        c.getBackBuffer().setPixel(1, 1, 0x09090909);
        out.reset();
        c.flip();
        c.flash();
        c.sendVendorRequest(0x21);
        assertArrayEquals(bytes(5, 20, 0x11, 0x21), out.toByteArray());
        assertEquals(0x09090909, c.getPrimary().getPixel(1, 1));
        assertEquals(0, c.getBackBuffer().getPixel(1, 1));
    }
}
