/*
 * Runs whole file workflows against a Quarks window. It saves and reopens the gzip XML format and
 * checks the prompts for unsaved changes. It opens legacy serialized files and compiles to the
 * binary format, read back with CPAFReader. It generates Arduino and ABR16 code and builds it with
 * avr-g++ and g++, and it imports PNG files and a YUV4MPEG2 video. File dialogs are answered
 * through Gui.choose, and slow operations are awaited by polling until curfile, the file on disk
 * or the frame count reaches the expected state and the busy message is gone.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.quadaren.aurinko.CPAFReader;
import org.quadaren.telravia.frames.SurfaceFrame;

/** Files, compiling, exports and imports. */
class FilesTest {
    static final int WHITE = 0xFFFFFFFF;

    /**
     * each call makes a new temporary directory, so tests never see each other's files; only the
     * path is built, and the file itself is not created.
     */
    static File temp(String name) throws Exception {
        return new File(Files.createTempDirectory("files").toFile(), name);
    }

    static void opened(Main main, File file) throws Exception {
        Gui.menu(main, "File", "Open");
        Gui.choose(file);
        // the open runs behind a busy message, so waiting for curfile alone could read the
        // animation before loading finishes; both conditions must hold.
        Gui.until(() -> file.equals(main.curfile) && !Gui.showing("Please wait, I'm working...."));
        Gui.settle();
    }

    @Test
    void saveThenOpenKeepsClipsPlaylistMetadataAndScripts() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        // marks pixel (2,3) of frame 0 so the reopened file can be checked for it.
        Gui.drag(main, 1, 2, 3, 2, 3);
        Gui.menu(main, "Frame", "Add");
        Gui.menu(main, "Frame", "Set loop point");
        main.animationScripts.newScript("greet");
        // the add-clip button asks for a name in a dialog, so it is clicked later and the name is
        // typed through Gui.input.
        Gui.later(main.btnAddClip::doClick);
        Gui.input("Second");
        Gui.edt(() -> main.lstClips.setSelectedIndex(1));
        // with clip 1 chosen, this appends it to the playlist, giving two playlist items.
        Gui.edt(main.btnInsertClip::doClick);

        File file = temp("anim");
        Gui.menu(main, "File", "Save as");
        Gui.choose(file);
        // Save as appends .tpaf to the chosen name anim.
        File saved = new File(file + ".tpaf");
        // saving clears dirty and sets curfile, so both together mark the save as done.
        Gui.until(() -> saved.equals(main.curfile) && !main.dirty);
        // the file is gzip-compressed XML whose root element carries the format version.
        String xml = new String(new GZIPInputStream(new FileInputStream(saved)).readAllBytes());
        assertTrue(xml.contains("<telravia-animation version=\"Telravia Animation 2.01\">"), xml);

        // New asks nothing now, and offers the profiles
        Gui.menu(main, "File", "New");
        java.awt.Dialog selector = Gui.dialog("Select Profile");
        Gui.select(selector, "Quarks");
        Gui.click(selector, "Open Profile");
        // a new animation has no file and a single clip.
        Gui.until(() -> main.curfile == null && main.clips.size() == 1);

        opened(main, saved);
        assertEquals(2, main.clips.size());
        assertEquals("Second", main.clips.get(1).name);
        assertEquals(2, main.playlist.size());
        // assertSame means the playlist item references the loaded clip object itself, not an
        // equal clip with the same name.
        assertSame(main.clips.get(1), main.playlist.get(1).clip);
        Vector<org.quadaren.telravia.frames.Frames> first = main.clips.get(0).frames;
        assertEquals(2, first.size());
        // the pixel drawn before saving is back in frame 0 of the first clip.
        assertEquals(WHITE, ((SurfaceFrame) first.get(0)).getSurface().getPixel(2, 3));
        assertEquals("New Animation", main.metadata.get("name"));
        assertNotNull(main.animationScripts.find("greet"));
        assertEquals(16, main.profile.width);
        // a freshly opened file counts as unchanged.
        assertFalse(main.dirty);
    }

    @Test
    void unsavedChangesAreOfferedForSavingBeforeNewOpenAndQuit() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.drag(main, 1, 0, 0, 0, 0);
        Gui.menu(main, "File", "New");
        // Cancel on the prompt stops the New, so the animation stays dirty.
        assertEquals("Save changes?", Gui.answer("Cancel"));
        assertTrue(main.dirty);
        Gui.menu(main, "File", "Open");
        // No opens without saving; the chosen path does not exist, so the open fails with a
        // message.
        assertEquals("Save changes?", Gui.answer("No"));
        Gui.choose(new File("/nonexistent.tpaf"));
        assertTrue(Gui.answer("OK").startsWith("Open failed"));

        Gui.drag(main, 1, 0, 0, 0, 0);
        File file = temp("quit.tpaf");
        Gui.menu(main, "File", "Quit");
        // Yes saves through a file chooser before quitting; the window is disposed only after that
        // save, and a name already ending in .tpaf is written under exactly that path.
        assertEquals("Save changes?", Gui.answer("Yes"));
        Gui.choose(file);
        Gui.until(() -> !main.isDisplayable());
        assertTrue(file.length() > 0);
    }

    /**
     * writes a field by reflection, bypassing private access; getDeclaredField finds only fields
     * declared on type itself, so the declaring class must be passed.
     */
    static void set(Object o, Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test
    void oldSerializedFilesOpenWithTheirOldFrames() throws Exception {
        Vector<Object> frames = new Vector<Object>();
        for (int i = 0; i < 2; i++) {
            // data is row-major, so for width 3, index 0 is (0,0) and index 5 is (2,1); frame i
            // therefore has i at (0,0) and 0x00ff0000 at (2,1).
            ixtatro.Surface s = new ixtatro.Surface();
            set(s, ixtatro.Surface.class, "width", 3);
            set(s, ixtatro.Surface.class, "height", 2);
            set(s, ixtatro.Surface.class, "data", new int[] {i, 0, 0, 0, 0, 0x00ff0000});
            telravia.frames.SurfaceFrame f = new telravia.frames.SurfaceFrame();
            set(f, telravia.frames.SurfaceFrame.class, "surf", s);
            set(f, telravia.frames.SurfaceFrame.class, "duration", 100 + i);
            // durations 100 and 101 let the second frame be told apart after loading.
            frames.add(f);
        }
        Hashtable<String, String> meta = new Hashtable<String, String>();
        meta.put("name", "Old one");
        File file = temp("old.tpaf");
        // the stream holds, in order, the version string, the metadata table, two integers and
        // then the frame vector.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject("Telravia Animation 1.0c");
            out.writeObject(meta);
            out.writeObject(1);
            out.writeObject(1);
            out.writeObject(frames);
        }
        Main main = Gui.start("Quarks", "Open Profile");
        opened(main, file);
        assertEquals(2, main.frames.size());
        SurfaceFrame second = (SurfaceFrame) main.frames.get(1);
        assertEquals(101, second.getDuration());
        assertEquals(1, second.getSurface().getPixel(0, 0));
        assertEquals(0x00ff0000, second.getSurface().getPixel(2, 1));
        // the profile and loop frame now follow the file rather than the Quarks profile the window
        // started with: width 3, and both integers come back as 1.
        assertEquals(3, main.profile.width);
        assertEquals(1, main.profile.colorspace);
        assertEquals(1, main.loopframe);
        assertEquals("Old one", main.metadata.get("name"));

        // anything but animation classes is refused
        frames.add(new File("/"));
        // the 1.0a stream holds only the version string and the frame vector, here with a File
        // added to the vector.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject("Telravia Animation 1.0a");
            out.writeObject(frames);
        }
        Gui.menu(main, "File", "Open");
        Gui.choose(file);
        // open reports the refused class in a message instead of loading the file.
        assertTrue(Gui.answer("OK").contains("InvalidClassException"));
    }

    /** Compiles the code for an ATmega328P as the Arduino IDE does, with the Arduino core. */
    static void compilesForArduino(String code) throws Exception {
        File source = temp("sketch.cpp");
        Files.writeString(source.toPath(), code);
        String core = "/usr/share/arduino/hardware/arduino/avr/";
        // compiles only (-c) to an object next to the source, so no linking is needed; the
        // compiler's output and errors are merged into one stream.
        Process p = new ProcessBuilder("avr-g++", "-mmcu=atmega328p", "-DF_CPU=16000000L", "-Os", "-I" + core + "cores/arduino",
                "-I" + core + "variants/standard", "-include", "Arduino.h", "-c", source.toString(), "-o", source + ".o")
                .redirectErrorStream(true).start();
        // the output is read to its end before waitFor, so a long error log cannot fill the pipe
        // and leave the compiler waiting; it then becomes the failure message.
        String errors = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), errors);
    }

    @Test
    void compileArduinoAndAbr16ExportTheAnimation() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.drag(main, 1, 1, 1, 1, 1);
        // the duplicate gives two frames, and the loop point is set on the second.
        Gui.menu(main, "Frame", "Duplicate");
        Gui.menu(main, "Frame", "Set loop point");

        File file = temp("anim");
        Gui.menu(main, "File", "Compile");
        Gui.choose(file);
        File cpaf = new File(file + ".cpaf");
        // compile writes the chosen name plus .cpaf; polling for a non-empty file with the busy
        // message gone waits out the background work.
        Gui.until(() -> cpaf.length() > 0 && !Gui.showing("Please wait, I'm working...."));
        CPAFReader r = new CPAFReader(new FileInputStream(cpaf));
        assertEquals("New Animation", r.getMeta("name"));
        // besides the metadata's name, compile writes a software entry.
        assertEquals("Telravia 2.31", r.getMeta("software"));
        assertTrue(r.getLoopPoint() > 17 && r.getLoopPoint() < r.getSize());

        Gui.menu(main, "File", "Export Aurinko code to Arduino");
        ArduinoExporter exporter = Gui.window(ArduinoExporter.class);
        // the exporter's text pane is a private field, read through Gui.field.
        String code = ((JTextPane) Gui.field(exporter, "jTextPane1")).getText();
        assertTrue(code.contains("const unsigned char frm_default_clip_1[] PROGMEM = { "), code);
        // each frame becomes a PROGMEM array; the clip function sends frame 0 and then sleeps its
        // 250 ms, the default duration of a new frame.
        assertTrue(code.contains("void clip_default_clip() {\n  sendBuffer(frm_default_clip_0, sizeof(frm_default_clip_0));\n  seqSleep(250);"), code);
        assertTrue(code.contains("void loop() {"), code);
        // the whole generated sketch must build for the ATmega328P.
        compilesForArduino(code);
        // seqSleep run here with a stand-in clock: a frame sent 1000 ms after the last is not
        // waited for, one sent 100 ms after waits the 150 ms left of its 250
        int start = code.indexOf("unsigned long seq=0;");
        File sleep = temp("sleep.cpp");
        // millis and delay are defined here so the cut-out code builds with the host g++; delay
        // also advances now, as real time would pass, and main returns 0 only when the total
        // waited is 150.
        Files.writeString(sleep.toPath(), "unsigned long now = 1000, waited;\nunsigned long millis() { return now; }\n"
                + "void delay(unsigned long ms) { waited += ms; now += ms; }\n" + code.substring(start, code.indexOf("}\n", start) + 2)
                + "int main() { seqSleep(250); now += 100; seqSleep(250); return waited != 150; }\n");
        assertEquals(0, new ProcessBuilder("g++", sleep.toString(), "-o", sleep + ".bin").inheritIO().start().waitFor());
        // runs the built program; exit code 0 means seqSleep waited the expected time.
        assertEquals(0, new ProcessBuilder(sleep + ".bin").start().waitFor());
        Gui.edt(exporter::dispose);

        Gui.menu(main, "Frame", "Export as ABR16 image");
        // the frame holds only black and the white pixel at (1,1), so 2 colours; the image text
        // goes to the system clipboard.
        assertEquals("Image with 2 colors copied to clipboard.", Gui.answer("OK"));
        String image = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // the array must start with exactly these bytes and then compile as Arduino code.
        assertTrue(image.startsWith("const PROGMEM uint8_t image[] = { 0x10, 0x10, 0x2, 0x0, 0x0, 0x0, 0xff, 0xff, 0xff, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0,"), image);
        compilesForArduino(image);
        // writes the values 1 to 16 straight into row 5, which are 16 new colours besides black
        // and the white still at (1,1), 18 in all, so the export refuses.
        for (int i = 0; i < 16; i++) main.current.setPixel(i, 5, i + 1);
        Gui.menu(main, "Frame", "Export as ABR16 image");
        assertEquals("This image has too many unique colors (18)", Gui.answer("OK"));
    }

    @Test
    void bitmapsAndVideosAreImportedAsFrames() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        // a and b share one temporary directory, so both can be chosen in one dialog.
        File a = temp("a.png"), b = new File(a.getParentFile(), "b.png");
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha; after import the pixels come back with 0xff in the top byte,
        // as 0xff00ff00 and 0xff0000ff.
        img.setRGB(0, 0, 0x00ff00);
        ImageIO.write(img, "png", a);
        img.setRGB(0, 0, 0x0000ff);
        ImageIO.write(img, "png", b);
        // imported frames take the duration set in the spinner, 70 ms here.
        Gui.edt(() -> main.spnDuration.setValue(70));
        Gui.menu(main, "File", "Import Bitmap (JPG, PNG)");
        Gui.choose(a, b);
        // the two bitmaps are added after the existing frame, making 3.
        Gui.until(() -> main.frames.size() == 3 && !Gui.showing("Please wait, I'm working...."));
        assertEquals(0xff00ff00, ((SurfaceFrame) main.frames.get(1)).getSurface().getPixel(0, 0));
        assertEquals(0xff0000ff, ((SurfaceFrame) main.frames.get(2)).getSurface().getPixel(0, 0));
        assertEquals(70, main.frames.get(2).getDuration());
        assertTrue(main.dirty);

        // three gray frames as a YUV4MPEG2 video, read through mplayer
        File video = temp("clip.y4m");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // the header declares 16 by 16 frames at 25 fps with 4:2:0 chroma; each frame is FRAME
            // followed by 256 luma bytes and two 8 by 8 chroma planes, 128 bytes in all.
            out.write("YUV4MPEG2 W16 H16 F25:1 Ip A1:1 C420jpeg\n".getBytes());
            for (int f = 0; f < 3; f++) {
                out.write("FRAME\n".getBytes());
                byte[] y = new byte[256], uv = new byte[128];
                // luma 40, 120 and 200 with neutral chroma 128 make three grays, from dark to
                // light.
                java.util.Arrays.fill(y, (byte) (40 + 80 * f));
                java.util.Arrays.fill(uv, (byte) 128);
                out.write(y);
                out.write(uv);
            }
        }
        // as on a machine where mplayer never ran: its config goes into the build's HOME (pom.xml)
        File config = new File("target/home/.mplayer/config");
        config.getParentFile().mkdirs();
        // removing any existing config means the import runs as if mplayer had never been set up.
        config.delete();
        Gui.menu(main, "File", "Import Video (via MPlayer)");
        Gui.choose(video);
        // the three video frames follow the three already present, as frames 3 to 5.
        Gui.until(() -> main.frames.size() == 6 && !Gui.showing("Please wait, I'm working...."));
        // compared in the low byte, frame 3 from luma 40 must come out darker than frame 5 from
        // luma 200.
        int dark = ((SurfaceFrame) main.frames.get(3)).getSurface().getPixel(5, 5) & 0xff;
        int light = ((SurfaceFrame) main.frames.get(5)).getSurface().getPixel(5, 5) & 0xff;
        assertTrue(dark < light, dark + " < " + light);
        assertEquals(125, main.frames.get(4).getDuration());
    }
}
