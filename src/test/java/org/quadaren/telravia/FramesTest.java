/*
 * Drives the frame list, playback, clips, playlist, metadata and time scaling of a Quarks window.
 * It checks main.frames (the frames of the shown clip), main.index, main.loopframe, the clip and
 * playlist lists, and the designer preview. Frame content is tracked through pixel (0,0): 0 for
 * blank, WHITE after a one-pixel drag, and 0x7F7F7F7F for a transition between the two. Prompts
 * are answered through Gui.answer and Gui.input, and clicks that open a dialog go through
 * Gui.later so the test can answer it.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.quadaren.telravia.frames.SurfaceFrame;

/** Frames, offline playback, clips and playlist, metadata, scale time. */
class FramesTest {
    static final int WHITE = 0xFFFFFFFF;

    /**
     * returns pixel (0,0) of frame i in the shown clip; the frame is expected to be a
     * SurfaceFrame.
     */
    static int pixel(Main main, int frame) {
        return ((SurfaceFrame) main.frames.get(frame)).getSurface().getPixel(0, 0);
    }

    static void wheel(java.awt.Component c, int rotation) throws Exception {
        // sends an event at (5,5) with unit scrolling, one unit per notch; a negative rotation is
        // a scroll up.
        Gui.edt(() -> c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 5, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    @Test
    void framesAreAddedCopiedBlendedMovedAndRemoved() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.drag(main, 1, 0, 0, 0, 0);
        Gui.edt(() -> main.spnDuration.setValue(400));

        // Add inserts after the shown frame and selects it; the new frame is blank and takes the
        // spinner's 400 ms.
        Gui.menu(main, "Frame", "Add");
        Gui.settle();
        assertEquals(2, main.frames.size());
        assertEquals(1, main.index);
        assertEquals(0, pixel(main, 1));
        assertEquals(400, main.frames.get(1).getDuration());

        // a transition from frame 0 blends it with frame 1
        Gui.edt(() -> main.goRelative(-1, false));
        Gui.menu(main, "Frame", "Create transition frame");
        Gui.settle();
        // the transition goes between frames 0 and 1, and each byte averages 0xFF and 0x00 to
        // 0x7F, 127.5 truncated.
        assertEquals(0x7F7F7F7F, pixel(main, 1));
        Gui.menu(main, "Frame", "Duplicate");
        Gui.settle();
        // the frames are now white, gray, gray and blank.
        assertEquals(4, main.frames.size());
        assertEquals(0x7F7F7F7F, pixel(main, 2));

        // the loop point stays on its frame when a frame is added before it
        Gui.menu(main, "Frame", "Set loop point");
        Gui.settle();
        assertEquals(2, main.loopframe);
        Gui.edt(() -> main.goRelative(-2, false));
        // adding after frame 0 gives white, blank, gray, gray (loop) and blank, so the loop index
        // moves from 2 to 3.
        Gui.menu(main, "Frame", "Add");
        Gui.settle();
        assertEquals(3, main.loopframe);

        // move the selected frame down and up again
        Gui.edt(main.btnMoveFrameDown::doClick);
        // the blank frame at 1 swaps with the gray at 2, and the selection follows it to 2.
        assertEquals(2, main.index);
        assertEquals(0, pixel(main, 2));
        assertEquals(0x7F7F7F7F, pixel(main, 1));
        Gui.edt(main.btnMoveFrameUp::doClick);
        assertEquals(0, pixel(main, 1));

        // duration: typed, and the wheel changes it by 10 per notch
        Gui.edt(() -> main.spnDuration.setValue(120));
        wheel(main.spnDuration, -2);
        // two notches up raise 120 by 2 times 10.
        assertEquals(140, main.frames.get(1).getDuration());

        // navigation with the wheel over the list and with the keys
        JList<?> list = Gui.field(main, "jList1");
        wheel(list, 2);
        // the list wheel moves the selection one frame per notch, so from 1, 2 notches reach 3; 5
        // more stop at 4, the last frame.
        assertEquals(3, main.index);
        wheel(list, 5);
        assertEquals(4, main.index);
        Gui.edt(() -> list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
        Gui.settle();
        Thread.sleep(300);
        // VK_UP selects the frame above.
        assertEquals(3, main.index);

        // remove asks first, and the last frame of a clip stays
        Gui.menu(main, "Frame", "Remove");
        Gui.answer("OK");
        Gui.settle();
        // of the five frames, one is removed after the OK.
        assertEquals(4, main.frames.size());
        for (int i = 0; i < 3; i++) {
            Gui.menu(main, "Frame", "Remove");
            Gui.answer("OK");
        }
        Gui.settle();
        assertEquals(1, main.frames.size());
        Gui.menu(main, "Frame", "Remove");
        // the single remaining frame cannot be removed, and the prompt says so.
        assertTrue(Gui.answer("OK").startsWith("Cannot remove the last frame"));
    }

    @Test
    void playbackShowsEachFrameUntilStopped() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.edt(() -> main.spnDuration.setValue(50));
        Gui.menu(main, "Frame", "Add");
        Gui.settle();
        Gui.drag(main, 1, 0, 0, 0, 0);
        // the white pixel is on frame 1; going back shows blank frame 0 before playing.
        Gui.edt(() -> main.goRelative(-1, false));
        assertEquals(0, main.designer.getPixel(0, 0));
        Gui.edt(main.btnPlay::doClick);
        // seeing white then blank shows that playback moved on to frame 1 and wrapped back to
        // frame 0.
        Gui.until(() -> main.designer.getPixel(0, 0) == WHITE);
        Gui.until(() -> main.designer.getPixel(0, 0) == 0);
        Gui.edt(main.btnPlay::doClick);
        Gui.until(() -> !main.btnPlay.isSelected());
        Thread.sleep(200);
        Gui.settle();
        // after stopping, the designer shows the frame at main.index, whichever one playback
        // stopped on.
        assertEquals(pixel(main, main.index), main.designer.getPixel(0, 0));
    }

    @Test
    void loopPointStaysOnItsFrameAndPlayLoopsInEveryClip() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.edt(() -> main.spnDuration.setValue(50));
        Gui.menu(main, "Frame", "Add");
        Gui.menu(main, "Frame", "Add");
        Gui.menu(main, "Frame", "Set loop point");
        Gui.settle();
        // two Adds give three frames, and the loop point is set on the last, index 2.
        assertEquals(2, main.loopframe);

        // a clip with fewer frames than the loop point: white, then blank
        Gui.later(main.btnAddClip::doClick);
        Gui.input("Short");
        Gui.edt(() -> main.lstClips.setSelectedIndex(1));
        // the new clip's only frame gets the white pixel, and Add then appends a blank one.
        Gui.drag(main, 1, 0, 0, 0, 0);
        Gui.menu(main, "Frame", "Add");
        Gui.settle();
        Gui.edt(main.btnPlay::doClick);
        Gui.until(() -> main.designer.getPixel(0, 0) == WHITE);
        Gui.until(() -> main.designer.getPixel(0, 0) == 0);
        Gui.until(() -> main.designer.getPixel(0, 0) == WHITE);
        Gui.edt(main.btnPlay::doClick);
        Gui.until(() -> !main.btnPlay.isSelected());

        // removing a frame before the loop frame, then the loop frame itself as the last one
        Gui.edt(() -> main.lstClips.setSelectedIndex(0));
        // from frame 0 of the first clip, 2 ahead is frame 2, the loop frame.
        Gui.edt(() -> main.goRelative(2, false));
        Gui.menu(main, "Frame", "Set loop point");
        Gui.edt(() -> main.goRelative(-2, false));
        Gui.menu(main, "Frame", "Remove");
        Gui.answer("OK");
        Gui.settle();
        // removing frame 0 shifts the loop frame from 2 to 1.
        assertEquals(1, main.loopframe);
        Gui.edt(() -> main.goRelative(1, false));
        Gui.menu(main, "Frame", "Remove");
        Gui.answer("OK");
        Gui.settle();
        // frame 1 was both the loop frame and the last; removing it leaves one frame, with the
        // loop point on it.
        assertEquals(0, main.loopframe);
    }

    @Test
    void clipsAndPlaylistKeepTheirRules() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.edt(() -> main.tabMain.setSelectedIndex(main.tabMain.indexOfTab("Playlist")));
        Gui.later(main.btnAddClip::doClick);
        Gui.input("Intro");
        // the name dialog adds a clip but does not switch to it.
        assertEquals(2, main.clips.size());
        // the shown frame keeps taking Frame ms
        Gui.edt(() -> main.spnDuration.setValue(90));
        // the spinner still writes to frame 0 of the first clip, while the new clip's frame keeps
        // 250.
        assertEquals(90, main.frames.get(0).getDuration());
        assertEquals(250, main.clips.get(1).frames.get(0).getDuration());
        Gui.later(main.btnAddClip::doClick);
        Gui.input("Intro");
        // clip names must be unique, so a second Intro is refused.
        assertEquals("A clip with that name already exists", Gui.answer("OK"));

        // choosing a clip shows its frames
        Gui.edt(() -> main.lstClips.setSelectedIndex(1));
        // choosing a clip makes main.frames that clip's own vector rather than a copy.
        assertSame(main.clips.get(1).frames, main.frames);
        Gui.later(main.btnRenameClip::doClick);
        Gui.input("Opening");
        assertEquals("Opening", main.clips.get(1).name);

        Gui.edt(main.btnInsertClip::doClick);
        assertEquals(2, main.playlist.size());
        // the playlist table shows each item in column 0 as Play followed by the clip name.
        assertEquals("Play Opening", main.tblPlaylist.getValueAt(1, 0));
        // a clip in use stays
        Gui.later(main.btnDelClip::doClick);
        assertTrue(Gui.answer("OK").startsWith("This clip is currently in use"));

        // move the new element up, edit its cycles
        Gui.edt(() -> main.tblPlaylist.getSelectionModel().setSelectionInterval(1, 1));
        // the selected row moves up with its item; at the top, a second Move up changes nothing.
        Gui.edt(main.btnMoveUp::doClick);
        assertEquals("Opening", main.playlist.get(0).clip.name);
        assertEquals(0, main.tblPlaylist.getSelectedRow());
        Gui.edt(main.btnMoveUp::doClick);
        assertEquals("Opening", main.playlist.get(0).clip.name);
        Gui.edt(() -> {
            // cycles live in column 2 and are edited through a spinner; stopCellEditing commits
            // the 3 to the playlist item.
            main.tblPlaylist.editCellAt(0, 2);
            ((javax.swing.JSpinner) main.tblPlaylist.getEditorComponent()).setValue(3);
            main.tblPlaylist.getCellEditor().stopCellEditing();
        });
        assertEquals(3, main.playlist.get(0).cycles);

        // out of the playlist, then the clip can go; the last element and clip stay
        Gui.edt(main.btnRemoveClip::doClick);
        // the selected row 0 holds Opening, so that item is taken out, leaving Default Clip.
        assertEquals(1, main.playlist.size());
        assertEquals("Default Clip", main.playlist.get(0).clip.name);
        Gui.later(main.btnRemoveClip::doClick);
        assertTrue(Gui.answer("OK").startsWith("Cannot remove the last playlist item"));
        // after Delete the clip now in its row is shown
        Gui.later(main.btnAddClip::doClick);
        Gui.input("Outro");
        Gui.edt(() -> main.lstClips.setSelectedIndex(1));
        Gui.later(main.btnDelClip::doClick);
        // the clips are now Default Clip, Opening and Outro; deleting Opening in row 1 shows its
        // frame count in the confirm text.
        assertEquals("Delete clip \"Opening (1 frames)\" ?", Gui.answer("OK"));
        assertEquals(2, main.clips.size());
        Gui.settle();
        // row 1 now holds Outro, whose frames become the shown clip, and main.current is the
        // surface of its frame 0.
        assertSame(main.clips.get(1).frames, main.frames);
        assertSame(((SurfaceFrame) main.frames.get(0)).getSurface(), main.current);
        Gui.edt(() -> main.lstClips.setSelectedIndex(0));
        Gui.later(main.btnDelClip::doClick);
        // Default Clip is still in the playlist, so it cannot be deleted.
        assertTrue(Gui.answer("OK").startsWith("This clip is currently in use"));
    }

    @Test
    void metadataAndScaleTimeChangeTheAnimation() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.menu(main, "File", "Edit Metadata");
        java.awt.Dialog form = Gui.dialog("Edit Metadata");
        // the name and URL fields are private, so Gui.type fills them by field name.
        Gui.type(form, "jTextField2", "Sunrise");
        Gui.type(form, "jTextField3", "http://localhost/");
        Gui.click(form, "OK");
        Gui.until(() -> "Sunrise".equals(main.metadata.get("name")));
        assertEquals("http://localhost/", main.metadata.get("url"));
        Gui.settle();
        // the window title shows the new name.
        assertTrue(main.getTitle().contains(" - Sunrise - "), main.getTitle());

        Gui.menu(main, "Frame", "Add");
        Gui.settle();
        Gui.edt(() -> main.spnDuration.setValue(100));
        Gui.menu(main, "Animation", "Scale time");
        ScaleTime scale = Gui.window(ScaleTime.class);
        // two frames, 250 ms by default and 100 ms set here, make 350 ms in all.
        assertEquals("350ms", ((javax.swing.JLabel) Gui.field(scale, "lblCurPlayTime")).getText());
        assertEquals("10", ((javax.swing.JLabel) Gui.field(scale, "lblCurFPS")).getText());
        Gui.click(scale, "x2");
        Gui.settle();
        // x2 doubles the shown play time to 700 ms before anything is applied.
        assertEquals("700ms", ((javax.swing.JLabel) Gui.field(scale, "lblNewPlayTime")).getText());
        Gui.click(scale, "Scale");
        Gui.until(() -> !scale.isShowing());
        // Scale doubles every frame, 250 to 500 and 100 to 200, and marks the animation changed.
        assertEquals(500, main.frames.get(0).getDuration());
        assertEquals(200, main.frames.get(1).getDuration());
        assertTrue(main.dirty);
    }
}
