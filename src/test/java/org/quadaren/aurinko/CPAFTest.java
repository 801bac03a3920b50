/*
 * Checks that CPAFWriter and CPAFReader agree and that the reader rejects broken input with exact
 * messages. sample writes a small file in memory, with a name, a pixel before the loop point and a
 * marked, timed pixel after it, and other test classes reuse it. The reader tests check metadata,
 * the loop point, the split into first and loop parts, and one error message for each broken
 * header field or short file.
 */
package org.quadaren.aurinko;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class CPAFTest {

    /** A CPAF with one gray pixel before the loop point and a timed pixel after it. */
    static byte[] sample() throws IOException {
        // A 6 by 10 matrix with no video RAM, which the reader reports back as the size "6x10 v0".
        CPAFWriter w = new CPAFWriter(6, 10, 0);
        w.setMeta(CPAFCommon.META_NAME, "Dot");
        w.getPrimary().setPixel(1, 2, 0x07070707);
        w.markLoop();
        w.seqMark();
        w.getPrimary().setPixel(3, 4, 0x09090909);
        w.seqSleep(100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        w.saveToStream(out);
        return out.toByteArray();
    }

    @Test
    void writerAndReaderAgreeOnMetadataLoopPointAndData() throws Exception {
        CPAFReader r = new CPAFReader(new ByteArrayInputStream(sample()));
        assertEquals("Dot", r.getMeta("name"));
        assertEquals("6x10 v0", r.getMeta("size"));
        // 16 no-ops and the writer's mark, then the first pixel
        assertEquals(16 + 1 + 4, r.getLoopPoint());
        // The loop part is the writer's mark, the pixel set at 3,4 with value 9, and the sleep of
        // 100 in two bytes, eight bytes in all.
        assertArrayEquals(new byte[] {13, 0x0c, 3, 4, 9, 14, 100, 0}, r.loopPartToStream().readAllBytes());
        assertEquals(r.getLoopPoint(), r.firstPartToStream().readAllBytes().length);
        // The total is the first part plus those eight loop bytes; with a loop point of 21 this
        // gives 29.
        assertEquals(r.getLoopPoint() + 8, r.getSize());
    }

    static String error(byte[] data) {
        // Returns the message of the IOException that constructing the reader must throw, and
        // fails the test if none is thrown.
        return assertThrows(IOException.class, () -> new CPAFReader(new ByteArrayInputStream(data))).getMessage();
    }

    @Test
    void readerRejectsBrokenFilesAndReadsRawData() throws Exception {
        byte[] good = sample();
        byte[] wrong = good.clone();
        // Spoiling the first byte gives the short generic message, without an expected and actual
        // value.
        wrong[0] = 'x';
        assertEquals("This is not a valid CPAF file", error(wrong));
        byte[] raw = new byte[20];
        // Twenty bytes leave four data bytes after a 16-byte header; a first data byte of 0x05 is
        // refused with the value in the message.
        raw[16] = 0x05;
        assertEquals("This is not a valid CPAF file. Expected 0x0D, got 0x5", error(raw));
        // With 0x8d instead, the same bytes are read as raw data with no name, and the four bytes
        // after the header are the size.
        raw[16] = (byte) 0x8d;
        CPAFReader r = new CPAFReader(new ByteArrayInputStream(raw));
        assertEquals("Unknown (RAW)", r.getMeta("name"));
        assertEquals(4, r.getSize());
        byte[] loop = good.clone();
        // Bytes 8 and 9 read low byte first give 0x7fff, that is 32767, far past the end of the
        // sample.
        loop[8] = (byte) 0xff;
        loop[9] = 0x7f;
        assertTrue(error(loop).startsWith("Loop point 32767 is beyond the end"));
        byte[] size = good.clone();
        // Bytes 12 to 15 all set to 0xff are read as the unsigned 32-bit size 4294967295.
        java.util.Arrays.fill(size, 12, 16, (byte) 0xff);
        assertEquals("Invalid animation data size: 4294967295", error(size));
        // Twenty bytes are enough for the header but cut the metadata short.
        assertEquals("Short read while getting metadata", error(java.util.Arrays.copyOf(good, 20)));
        assertEquals("Short read while getting animation data", error(java.util.Arrays.copyOf(good, good.length - 1)));
        // Five bytes are too few even for the header.
        assertEquals("Short read while getting header", error(new byte[5]));
    }

    @Test
    void markLoopRefusesPositionsPastTheHeaderRange() throws Exception {
        // Every other pixel of a 256 by 256 surface gives 32768 separate pixel commands, which
        // push the position past what the header can hold as a loop point.
        CPAFWriter w = new CPAFWriter(256, 256, 0);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x += 2) w.getPrimary().setPixel(x, y, 0x00010203);
        // markLoop must throw instead of writing a loop point that cannot be stored.
        assertThrows(IllegalArgumentException.class, w::markLoop);
    }
}
