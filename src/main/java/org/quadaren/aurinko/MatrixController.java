package org.quadaren.aurinko;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * <p>MatrixController represents controller that drives the matrix. Drawing on its
 * primary and back-buffer surfaces is mirrored to the controller as commands, keeping
 * the screen synchronous between the host and the controller.</p>
 * <p>Bytes written to the controller itself are decoded as passthru-commands; timing
 * commands are handled by the internal sequencer unless an external sequencer is used.</p>
 */
public class MatrixController extends OutputStream implements Sequencer {

    /**
     * Constructor saves the controller stream, sends an initial sequence of zero
     * bytes and creates primary and back-buffer surfaces.
     */
    public MatrixController(OutputStream tocontroller, int mtx_width, int mtx_height, int vram) throws IOException {
        this(tocontroller, mtx_width, mtx_height, vram, false);
    }

    public MatrixController(OutputStream tocontroller, int mtx_width, int mtx_height, int vram, boolean external_seq) throws IOException {
        ctrl = tocontroller;
        if (ctrl != null) {
            // Command 0x00 takes no argument bytes, so each of these zeros is a complete command
            // on its own.
            for (int i = 0; i < 16; i++) ctrl.write(0);
            surf = new PrimarySurface(mtx_width, mtx_height, false);
            backsurf = new PrimarySurface(mtx_width, mtx_height, true);
            this.vram = vram;
            external_sequencer = external_seq;
        }
        // Runs even with a null stream: flush ignores the failure, and with the internal sequencer
        // only the mark time is taken.
        seqMark();
    }

    // private constructor for a subsurface
    private MatrixController(OutputStream tocontroller, int mtx_width, int mtx_height) throws IOException {
        // A subsurface has no back buffer, no videoram and no sequencer mark. Upload uses it to
        // turn a surface into commands.
        ctrl = tocontroller;
        surf = new PrimarySurface(mtx_width, mtx_height, false);
        subsurface = true;
    }

    /**
     * Get surface which is in sync with the matrix device, i.e. pixel
     * changes on this surface are instantly sent to the controller. This surface
     * is expected to contain image currently shown on the display.
     *
     * @return a primary surface
     */
    public Surface getPrimary() {
        return surf;
    }

    /**
     * Get surface for writing, i.e. portion of the screen not noticable by user.
     * Such surface can become the visible one by calling {@link #flip()}.
     *
     * @return a back-buffer surface
     */
    public Surface getBackBuffer() {
        return backsurf;
    }

    /**
     * Flip current active screen with a back buffer. Application may now draw on the
     * screen it previously was drawing on with {@link #getPrimary()}.
     */
    public synchronized void flip() {
        // exchange data
        int[] tmp = surf.data;
        // Only the local pixel arrays are swapped. Each surface keeps its cmd_mask, so the primary
        // still sends unmasked commands afterwards, and command 5 keeps the controller in step.
        surf.data = backsurf.data;
        backsurf.data = tmp;
        try {
            ctrl.write(5);
            ctrl.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Sends the flash command to the controller. */
    public void flash() {
        try {
            ctrl.write(20);
            ctrl.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Sends a vendor request to the controller. */
    public void sendVendorRequest(int request) {
        try {
            ctrl.write(new byte[]{0x11, (byte) request});
            ctrl.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flush outputstream buffers
     */
    @Override
    public void flush() {
        try {
            // Any failure is ignored, including a closed or absent stream.
            ctrl.flush();
        } catch (Throwable ex) {
        }
    }

    /**
     * Close the device. Controller connection will be closed
     */
    @Override
    public void close() throws IOException {
        ctrl.close();
        ctrl = null;
        surf = null;
        backsurf = null;
    }
    private OutputStream ctrl;
    private Surface surf;
    private Surface backsurf;
    private int vram = 0;
    // this is only applicable if vram > 0 and works under assumption that there is
    // no other accelerated surface still in use in vram[0]...vram[vram_used-1]
    private int vram_used = 0;
    private boolean subsurface = false;

    /**
     * Set to true if timing is handled by the device itself. In this case, all
     * bytes are passed out as is, and {@link #seqMark()} and {@link #seqSleep(long)}
     * are sent to the device as commands instead of being executed here.
     * 
     * @param use_external true to use an external sequencer
     */
    public void setExternalSequencer(boolean use_external) {
        external_sequencer = use_external;
    }
    public boolean isExternalSequencer() {
        return external_sequencer;
    }
    private boolean external_sequencer = false;
    private long seq_mark;

    @Override
    public void seqMark() {
        flush(); // push out pending data first
        if (external_sequencer) {
            try {
                ctrl.write(13);
                ctrl.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            seq_mark = System.currentTimeMillis();
        }
    }

    @Override
    public void seqSleep(long ms) {
        flush(); // push out pending data first
        if (external_sequencer) {
            try {
                // The duration is sent as a 16-bit little-endian value, so only the low 16 bits of
                // ms reach the device.
                ctrl.write(new byte[]{14, (byte) (ms & 0xff), (byte) (ms >> 8)});
                ctrl.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            long current = System.currentTimeMillis();
            // The target is measured from the previous mark, not from now, so time spent drawing
            // counts against the sleep. With the mark at 1000, a call at 1010 with 40 sleeps 30.
            ms += seq_mark; // apply duration
            if (current < ms) {
                try {
                    Thread.sleep(ms - current);
                } catch (Exception ignore) {
                }
            }
            // The mark advances by exactly ms even when already late, so a run of sleeps keeps a
            // steady rate instead of accumulating drift.
            seq_mark = ms;
        }
    }

    // list of surfaces that need to be uploaded to videoram
    private ArrayList<Surface> hw_surfs = new ArrayList<>();

    /**
     * Request surface to be hardware accelerated, i.e. stored in the videoram
     * of the controller on the next {@link #upload()}.
     *
     * @param s surface to add
     */
    public synchronized void accerlate(Surface s) {
        // A surface is listed at most once, and list order decides which surfaces get videoram
        // first.
        if (!hw_surfs.contains(s)) hw_surfs.add(s);
    }

    public synchronized void decellerate(Surface s) {
        hw_surfs.remove(s);
    }

    /**
     * Clear list of all surfaces to be hardware accelerated by this device.
     */
    public synchronized void clearAccelerationList() {
        hw_surfs.clear();
    }

    /**
     * Upload surfaces from list to the video memory of the controller.
     * Surfaces that do not fit into the remaining videoram are skipped.
     */
    public synchronized void upload() {
        // Without videoram the acceleration list is left untouched.
        if (vram == 0) {
            System.err.println("Acceleration not possible on the this hardware.");
            return;
        }
        try {
            // vram_ptr is the byte offset where the next surface goes in videoram and becomes that
            // surface's hardware address.
            int acnt = 0, vram_ptr = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(7);
            baos.write(0);
            // Bytes 1 and 2 hold the total size and are patched once all surfaces are measured.
            baos.write(0);  // size
            for (Surface s : hw_surfs) {
                ByteArrayOutputStream maos = new ByteArrayOutputStream();
                // The surface is rendered through a private subsurface controller into a byte
                // buffer, so its size in videoram is the length of the command stream that draws
                // it.
                MatrixController mao = new MatrixController(maos, s.getWidth(), s.getHeight());
                mao.getPrimary().draw(0, 0, s);
                // Byte 18 is appended after the drawing commands and is counted in the surface
                // size.
                mao.write(18);
                int surf_size = maos.size();
                // Surfaces are placed first-fit in list order. One that does not fit is skipped
                // without moving the pointer, so a later smaller one can still be placed. With
                // vram 256 and sizes 120, 200, 80, the addresses are 0 and 120 and the total is
                // 200.
                if (surf_size <= vram - vram_ptr) {
                    s.setHardwareAddress(vram_ptr);
                    baos.write(maos.toByteArray());
                    vram_ptr += surf_size;
                    acnt++;
                }
            }
            // upload image to controller
            if (acnt == 0) {
                System.err.println("Acceleration: None of " + hw_surfs.size() + " surfaces uploaded in " + vram + " bytes of videoram!");
            } else {
                byte[] data = baos.toByteArray();
                vram_used = vram_ptr;
                // The size goes out little-endian; 200 gives bytes 200 and 0.
                data[1] = (byte) (vram_used & 0xff);
                data[2] = (byte) (vram_used >> 8);
                ctrl.write(data);
                System.err.println("Acceleration: " + acnt + "/" + hw_surfs.size() + " surfaces occupying " + vram_used + "/" + vram + " bytes of videoram uploaded");
            }
        } catch (Exception ex) {
            // On failure every listed surface is repainted.
            for (Surface s : hw_surfs) s.repaint();
            ex.printStackTrace();
        }
    }

    @Override
    public void write(int data) throws IOException {
        // Keeps only the low eight bits, so both -1 and 0x1ff become 0xff.
        data = ((byte) data) & 0xff; // ignore sign
        if (external_sequencer) {
            // With an external sequencer no decoding takes place, and mark and sleep bytes reach
            // the device.
            ctrl.write(data);
        } else {
            if (skipbytes > 0) {
                skipbytes--;
            } else if (getword) {
                word = data;
                getword = false;
            } else {
                // Once the second byte arrives, word holds the little-endian value; for example,
                // bytes 0x2c 0x01 give 300. Command bytes also pass through here and leave an
                // unused word.
                word = (word & 0xff) | (data << 8);
                if (next == NEXT_NUM) {
                    // For a counted command the fixed bytes were already skipped before the word,
                    // and the rest is [2]*word+[3]. For example, 0x06 with a width of 3 drops
                    // 4*3+4 = 16 more bytes.
                    skipbytes = drop_multiply * word + alsodrop;
                    next = 0;
                } else if (next == NEXT_SLEEP) {
                    seqSleep(word);
                    next = 0;
                    return;
                } else if ((data & 0x7f) == 0x0d) {
                    seqMark();
                    return;
                } else if ((data & 0x7f) == 0x0e) {
                    // Sleep is executed here and never reaches the controller. Swallow eats the
                    // low word byte, and the return paths drop both the command byte and the high
                    // byte.
                    next = NEXT_SLEEP;
                    swallow = 1; // eat the byte
                    nword();
                    return;
                } else {
                    // look up the command to know how many argument bytes follow
                    int i;
                    for (i = 0; i < single_cmds.length; i++) {
                        if (single_cmds[i][0] == (data & 0x7f)) {
                            skipbytes = single_cmds[i][1];
                            if (single_cmds[i].length > 2) {
                                next = NEXT_NUM;
                                drop_multiply = single_cmds[i][2];
                                alsodrop = single_cmds[i][3];
                                nword();
                            }
                            // An unknown command leaves i at the table length, and its byte is
                            // still forwarded with no argument bytes.
                            break;
                        }
                    }
                    if (i == single_cmds.length) {
                        System.err.println("org.quadaren.aurinko.MatrixController.write: Unknown passthru-command 0x" + Integer.toHexString(data) + " - this library needs to be updated");
                    }
                }
            }
            if (swallow > 0) {
                swallow--;
            } else {
                ctrl.write(data);
            }
        }
    }

    @Override
    public void write(byte[] data, int start, int len) throws IOException {
        if (external_sequencer) {
            ctrl.write(data, start, len);
        } else {
            // Bytes go one at a time through the decoder, whose state lives in fields, so a
            // command may be split across several write calls.
            for (int i = 0; i < len; i++) write(data[start + i]); // decode
        }
    }

    private class PrimarySurface extends Surface {

        private PrimarySurface(int w, int h, boolean backbuffer) {
            super(w, h);
            surface_acceleration = false;
            // Back-buffer commands carry the high bit, which the decoder masks off with 0x7f.
            cmd_mask = backbuffer ? 0x80 : 0x00;
        }

        @Override
        public void setSize(int neww, int newh) {
            super.setSize(neww, newh);
            // Keeps both buffers the same size. The size check stops the mutual calls once both
            // match.
            if (MatrixController.this.surf != null && (MatrixController.this.surf.getWidth() != neww || MatrixController.this.surf.getHeight() != newh)) {
                MatrixController.this.surf.setSize(neww, newh);
            }
            if (MatrixController.this.backsurf != null && (MatrixController.this.backsurf.getWidth() != neww || MatrixController.this.backsurf.getHeight() != newh)) {
                MatrixController.this.backsurf.setSize(neww, newh);
            }
        }

        @Override
        public void setPixel(int x, int y, int col) {
            super._setPixel(x, y, col);
            long color = ((long) col) & 0xffffffffL;
            try {
                // Short form for a pixel with x and y below 256 and all four channel bytes equal:
                // 4 bytes instead of 9.
                if ((x < 256) && (y < 256) && ((color & 255) == ((color >> 8) & 255)) && ((color & 255) == ((color >> 16) & 255)) && ((color & 255) == ((color >> 24) & 255))) {
                    MatrixController.this.ctrl.write(new byte[]{(byte) (0xc | cmd_mask), (byte) (x & 0xff), (byte) (y & 0xff), (byte) (color & 0xff)});
                } else {
                    MatrixController.this.ctrl.write(new byte[]{(byte) (0x1 | cmd_mask), (byte) (x & 0xff), (byte) (x >> 8), (byte) (y & 0xff), (byte) (y >> 8), (byte) (color & 0xff), (byte) ((color >> 8) & 0xff), (byte) ((color >> 16) & 0xff), (byte) ((color >> 24) & 0xff)});
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void clear(int color) {
            _clear(color);
            try {
                MatrixController.this.ctrl.write(new byte[]{(byte) (0x2 | cmd_mask), (byte) (color & 0xff), (byte) ((color >> 8) & 0xff), (byte) ((color >> 16) & 0xff), (byte) ((color >> 24) & 0xff)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void hvline(int op, int x, int y, int len, int color) {
            try {
                // 11 bytes: the command plus 10 argument bytes, matching the 0x03 and 0x04 entries
                // in single_cmds.
                MatrixController.this.ctrl.write(new byte[]{(byte) (op | cmd_mask), (byte) (x & 0xff), (byte) (x >> 8), (byte) (y & 0xff), (byte) (y >> 8), (byte) (len & 0xff), (byte) (len >> 8), (byte) (color & 0xff), (byte) ((color >> 8) & 0xff), (byte) ((color >> 16) & 0xff), (byte) ((color >> 24) & 0xff)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void hline(int x, int y, int len, int color) {
            _hline(x, y, len, color);
            hvline(0x3, x, y, len, color);
        }

        @Override
        public void vline(int x, int y, int len, int color) {
            _vline(x, y, len, color);
            hvline(0x4, x, y, len, color);
        }

        @Override
        public void rectf(int x, int y, int width, int height, int color) {
            if (width < 0) {
                // A negative size grows from the other corner; x 10 with width -4 becomes x 6 with
                // width 4.
                x += width;
                width *= -1;
            }
            if (height < 0) {
                y += height;
                height *= -1;
            }
            // a full-surface fill on a real controller is sent as a single clear,
            // otherwise the rectangle is drawn with as few h/vlines as possible
            if (!MatrixController.this.subsurface && width == getWidth() && height == getHeight()) {
                clear(color);
            } else if (height > width) {
                for (int i = 0; i < width; i++) {
                    vline(x + i, y, height, color);
                }
            } else {
                for (int j = 0; j < height; j++) {
                    hline(x, y + j, width, color);
                }
            }
        }
        int cmd_mask;

        @Override
        public void draw(int x, int y, Surface source, int sx, int sy, int w, int h) {
            int color = source.getColorKey();
            try {
                // The stored copy is always the whole surface, so only a whole-surface draw uses it.
                if (source.isHardwareSurface() && sx == 0 && sy == 0 && w == source.getWidth() && h == source.getHeight()) {
                    // fast-copy surface stored in videoram
                    int addr = source.getHardwareAddress();
                    // The controller copies from the stored address. If writing fails, the area is
                    // drawn in software below.
                    MatrixController.this.ctrl.write(new byte[]{(byte) (0x13 | cmd_mask), (byte) (addr & 0xff), (byte) (addr >> 8), (byte) (x & 0xff), (byte) (x >> 8), (byte) (y & 0xff), (byte) (y >> 8)});
                    _draw(x, y, source, sx, sy, w, h);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // a uniform source area is drawn as a filled rectangle
            int unicolor = source.getPixel(sx, sy);
            boolean isclear = true;
            // The scan stops at the first pixel that differs from the top-left one.
            for (int i = 0; isclear && i < w; i++) {
                for (int j = 0; isclear && j < h; j++) {
                    if (source.getPixel(sx + i, sy + j) != unicolor) {
                        isclear = false;
                    }
                }
            }
            if (isclear) {
                rectf(x, y, w, h, unicolor);
                return;
            }

            _draw(x, y, source, sx, sy, w, h);
            try {
                for (int i = 0; i < h; i++) { // one command per row
                    boolean isgray = true, isuniform = true;
                    unicolor = source.getPixel(sx, sy);
                    // uniform rows are sent as a single hline, gray rows with one byte per pixel;
                    // for width < 4 a uniform gray row is cheaper as a gray row
                    for (int j = 0; j < w; j++) {
                        color = source.getPixel(sx + j, sy);
                        if ((color & 255) != ((color >> 8) & 255) || (color & 255) != ((color >> 16) & 255) || (color & 255) != ((color >> 24) & 255)) {
                            isgray = false; // channels differ
                        }
                        if (color != unicolor) {
                            isuniform = false;
                        }
                    }
                    // A gray row costs 7+w bytes and an hline 11. At width 3 the gray row is
                    // shorter (10), and from width 4 on the hline is no larger.
                    if (isuniform && (!isgray || w >= 4)) {
                        MatrixController.this.ctrl.write(new byte[]{(byte) (0x3 | cmd_mask), (byte) (x & 0xff), (byte) (x >> 8), (byte) (y & 0xff), (byte) (y >> 8), (byte) (w & 0xff), (byte) (w >> 8), (byte) (color & 0xff), (byte) ((color >> 8) & 0xff), (byte) ((color >> 16) & 0xff), (byte) ((color >> 24) & 0xff)});
                    } else {
                        // targeted one line of a bigger surface
                        MatrixController.this.ctrl.write(new byte[]{(byte) (((isgray ? 0xf : 0x6) | cmd_mask)), (byte) (x & 0xff), (byte) (x >> 8), (byte) (y & 0xff), (byte) (y >> 8), (byte) (w & 0xff), (byte) (w >> 8)});
                        // Gray rows send one byte per pixel, which the decoder counts as 1*w
                        // through the 0x0f entry.
                        if (isgray) {
                            for (int j = 0; j < w; j++) {
                                color = source.getPixel(sx + j, sy);
                                MatrixController.this.ctrl.write((byte) (color & 0xff));
                            }
                        } else {
                            // The four bytes of the colour key precede the pixels; the decoder
                            // counts them as the +4 in 4*w+4.
                            color = source.getColorKey();
                            MatrixController.this.ctrl.write(new byte[]{(byte) (color & 0xff), (byte) ((color >> 8) & 0xff), (byte) ((color >> 16) & 0xff), (byte) ((color >> 24) & 0xff)});
                            for (int j = 0; j < w; j++) {
                                color = source.getPixel(sx + j, sy);
                                MatrixController.this.ctrl.write(new byte[]{(byte) (color & 0xff), (byte) ((color >> 8) & 0xff), (byte) ((color >> 16) & 0xff), (byte) ((color >> 24) & 0xff)});
                            }
                        }
                    }
                    // Destination and source advance together, one row per command.
                    y++;
                    sy++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void colorShiftLeft() {
            _colorShiftLeft();
            try {
                MatrixController.this.ctrl.write((byte) (0xa | cmd_mask));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void colorShiftRight() {
            _colorShiftRight();
            try {
                MatrixController.this.ctrl.write((byte) (0x9 | cmd_mask));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void copyBuffer() {
            // copy the other buffer's content into this one, locally and on the controller
            if (cmd_mask == 0x0) { // primary: take content of the back buffer
                // Copied element by element so the two buffers keep separate arrays afterwards.
                int[] data2 = new int[MatrixController.this.backsurf.data.length];
                for (int i = 0; i < data2.length; i++) {
                    data2[i] = MatrixController.this.backsurf.data[i];
                }
                MatrixController.this.surf.data = data2;
            } else { // back buffer: take content of the primary
                int[] data2 = new int[MatrixController.this.surf.data.length];
                for (int i = 0; i < data2.length; i++) {
                    data2[i] = MatrixController.this.surf.data[i];
                }
                MatrixController.this.backsurf.data = data2;
            }
            try {
                MatrixController.this.ctrl.write((byte) (0xb | cmd_mask));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void dim(int bright) {
            _dim(bright);
            try {
                // Only the low byte of bright is sent.
                MatrixController.this.ctrl.write(new byte[]{(byte) (0x10 | cmd_mask), (byte) bright});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    // sequencer
    private int skipbytes = 0;
    private boolean getword = false;
    private int word;
    private static final int NEXT_NUM = 1;
    private static final int NEXT_SLEEP = 2;
    private int next = 0;
    private int drop_multiply, alsodrop;
    private int swallow = 0;

    private void nword() {
        // Arms the decoder to read the next two bytes as a little-endian word.
        getword = true;
        word = 0;
    }

    // single[..][0] = cmd, [..][1] = bytes_to_drop, [..][2-3] = after reading a word argument,
    // bytes_to_drop = [2]*word + [3]
    static final int[][] single_cmds = new int[][]{
        {0x00, 0},
        {0x01, 8},
        {0x02, 4},
        {0x03, 10},
        {0x04, 10},
        {0x05, 0},
        {0x06, 4, 4, 4},
        {0x07, 0, 1, 0},
        {0x08, 6},
        {0x09, 0},
        {0x0a, 0},
        {0x0b, 0},
        {0x0c, 3},
        {0x0f, 4, 1, 0}};
}
