/*
 * Drives the editor of a newly opened Quarks profile through its buttons and mouse events, then
 * checks the resulting pixels in four places: the shown frame (main.current), the live preview
 * (main.designer), the selection clipboard and the colour slots. Each test opens its own window
 * with Gui.start, acts through the Gui helpers, and then reads Main's fields directly. Coordinates
 * run from 0 to 15 on both axes, and a pixel of 0 is unlit. The lit helper counts the non-zero
 * pixels in a box, so shape outlines can be checked by count.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;
import org.quadaren.aurinko.Surface;

/** Drawing tools, shifting and the colour pickers. */
class DrawingTest {
    /**
     * every bit set; this is the value a button-1 stroke leaves in a new animation, as the asserts
     * below expect.
     */
    static final int WHITE = 0xFFFFFFFF;

    /**
     * the main argument is not used; the click goes through doClick, so the button's own action
     * runs as it would for a user's click.
     */
    static void shift(Main main, javax.swing.JButton button) throws Exception {
        Gui.edt(button::doClick);
    }

    @Test
    void shiftMovesTheFrameAndRollWrapsIt() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Surface s = main.current;
        Gui.drag(main, 1, 15, 0, 15, 0);
        assertEquals(WHITE, s.getPixel(15, 0));
        // a single drawn pixel is enough to mark the animation as changed.
        assertTrue(main.dirty);

        // cleared, so the next check proves that the shift alone sets it again.
        main.dirty = false;
        shift(main, main.btnRight);
        // without roll, shifting right moves column 15 off the edge, so the pixel is lost rather
        // than appearing at column 0.
        assertEquals(0, s.getPixel(15, 0));
        assertEquals(0, s.getPixel(0, 0));
        assertTrue(main.dirty);

        Gui.drag(main, 1, 15, 0, 15, 0);
        // turns roll on, so each shift from here wraps and the white pixel tours the corners:
        // right takes (15,0) to (0,0), up takes (0,0) to (0,15), left takes (0,15) to (15,15), and
        // down brings it back to (15,0).
        Gui.edt(main.chkRoll::doClick);
        shift(main, main.btnRight);
        assertEquals(WHITE, s.getPixel(0, 0));
        assertEquals(0, s.getPixel(15, 0));
        shift(main, main.btnUp);
        assertEquals(WHITE, s.getPixel(0, 15));
        shift(main, main.btnLeft);
        assertEquals(WHITE, s.getPixel(15, 15));
        shift(main, main.btnDown);
        assertEquals(WHITE, s.getPixel(15, 0));
        // the designer shows what the frame holds
        assertEquals(WHITE, main.designer.getPixel(15, 0));
    }

    @Test
    void eachToolDrawsIntoTheFrame() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Surface s = main.current;

        // pencil is the starting tool; a drag from (1,1) to (2,1) leaves both end points white.
        Gui.drag(main, 1, 1, 1, 2, 1);
        assertEquals(WHITE, s.getPixel(1, 1));
        assertEquals(WHITE, s.getPixel(2, 1));

        Gui.edt(main.tbnRectangle::doClick);
        // draws an outline from (0,5) to (3,7); corners and edge points such as (3,5) are lit,
        // while the inside point (1,6) stays 0.
        Gui.drag(main, 1, 0, 5, 3, 7);
        assertEquals(WHITE, s.getPixel(0, 5));
        assertEquals(WHITE, s.getPixel(3, 7));
        assertEquals(WHITE, s.getPixel(3, 5));
        assertEquals(0, s.getPixel(1, 6));

        Gui.edt(main.tbnFRectangle::doClick);
        Gui.drag(main, 1, 5, 5, 6, 6);
        assertEquals(WHITE, s.getPixel(6, 6));
        assertEquals(WHITE, s.getPixel(5, 6));

        Gui.edt(main.tbnLine::doClick);
        // (2,11) is the midpoint of (0,10) and (4,12), so the line must pass through it.
        Gui.drag(main, 1, 0, 10, 4, 12);
        assertEquals(WHITE, s.getPixel(0, 10));
        assertEquals(WHITE, s.getPixel(2, 11));
        assertEquals(WHITE, s.getPixel(4, 12));

        Gui.edt(main.tbnCircle::doClick);
        // draws a circle in the box (8,8)-(12,12); a point on its left column is lit and the
        // centre (10,10) is not, so it is drawn as a ring.
        Gui.drag(main, 1, 8, 8, 12, 12);
        assertEquals(WHITE, s.getPixel(8, 11));
        assertEquals(0, s.getPixel(10, 10));

        // the pipette takes the colour under it into the pressed button's slot
        Gui.edt(main.tbnPipette::doClick);
        // button 3 with the pipette at (0,5), a corner of the earlier rectangle, so slot 3
        // receives WHITE.
        Gui.drag(main, 3, 0, 5, 0, 5);
        assertEquals(WHITE, main.mtx_color[3]);

        // selection copies the box and switches to placing it
        Gui.edt(main.tbnSelection::doClick);
        // the box (0,5)-(1,6) holds (0,5), (1,5) and (0,6) from the rectangle's top and left
        // edges, plus the unlit inside point (1,6).
        Gui.drag(main, 1, 0, 5, 1, 6);
        assertTrue(main.tbnPlace.isSelected());
        assertEquals(2, main.clipboard.getWidth());
        // a move with the place tool only previews the clipboard in the designer; the frame stays
        // unchanged until the press.
        Gui.mouse(main.currentimg, MouseEvent.MOUSE_MOVED, 13, 13, 1);
        assertEquals(WHITE, main.designer.getPixel(13, 13));
        assertEquals(0, s.getPixel(13, 13));
        Gui.mouse(main.currentimg, MouseEvent.MOUSE_PRESSED, 13, 13, 1);
        // the clipboard's top-left lands at the pressed point, so (13,13) and (14,13) come from
        // row 5, and (14,14) from the unlit (1,6).
        assertEquals(WHITE, s.getPixel(13, 13));
        assertEquals(WHITE, s.getPixel(14, 13));
        assertEquals(0, s.getPixel(14, 14));
    }

    /** Lit pixels in the inclusive box. */
    static int lit(Surface s, int x1, int y1, int x2, int y2) {
        // reads every pixel of the inclusive box, (x2-x1+1) times (y2-y1+1) reads; a box with x1 >
        // x2 or y1 > y2 reads nothing and returns 0, so callers pass the smaller corner first.
        int n = 0;
        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++) if (s.getPixel(x, y) != 0) n++;
        return n;
    }

    /**
     * each box tool is dragged from the lower-right to the upper-left corner, so the order of the
     * corners must not matter.
     */
    @Test
    void boxToolsRunFromThePressedToTheReleasedCornerInEveryDirection() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Surface s = main.current;

        // dragged up and left: the preview and the rectangle hold both corners
        Gui.edt(main.tbnRectangle::doClick);
        Gui.mouse(main.currentimg, MouseEvent.MOUSE_MOVED, 5, 9, 1);
        Gui.mouse(main.currentimg, MouseEvent.MOUSE_PRESSED, 5, 9, 1);
        Gui.mouse(main.currentimg, MouseEvent.MOUSE_DRAGGED, 3, 7, 1);
        // while dragging, the 3 by 3 outline (9 cells minus the centre (4,8)) exists only in the
        // preview, not yet in the frame.
        assertEquals(8, lit(main.designer, 3, 7, 5, 9));
        assertEquals(0, lit(s, 3, 7, 5, 9));
        Gui.mouse(main.currentimg, MouseEvent.MOUSE_RELEASED, 3, 7, 1);
        assertEquals(8, lit(s, 3, 7, 5, 9));
        assertEquals(0, s.getPixel(4, 8));
        // the larger box (2,6)-(6,10) still counts 8, so nothing was drawn outside the corners.
        assertEquals(8, lit(s, 2, 6, 6, 10));

        Gui.edt(main.tbnFRectangle::doClick);
        Gui.drag(main, 1, 2, 14, 0, 12);
        // the filled 3 by 3 box counts all 9 cells, and the wider box counting the same 9 shows it
        // did not spill.
        assertEquals(9, lit(s, 0, 12, 2, 14));
        assertEquals(9, lit(s, 0, 11, 3, 15));

        // the circle touches all four sides of its box and stays inside it; a click sets one pixel
        Gui.edt(main.tbnCircle::doClick);
        Gui.drag(main, 1, 12, 12, 9, 9);
        assertEquals(lit(s, 8, 8, 13, 13), lit(s, 9, 9, 12, 12));
        assertTrue(lit(s, 9, 9, 9, 12) > 0 && lit(s, 12, 9, 12, 12) > 0 && lit(s, 9, 9, 12, 9) > 0 && lit(s, 9, 12, 12, 12) > 0);
        Gui.drag(main, 1, 14, 2, 14, 2);
        assertEquals(WHITE, s.getPixel(14, 2));
        assertEquals(1, lit(s, 13, 1, 15, 3));

        Gui.edt(main.tbnSelection::doClick);
        // selects the rectangle drawn above, again from its lower-right corner, which copies a 3
        // by 3 clipboard holding its 8-pixel outline with the unlit centre at (1,1).
        Gui.drag(main, 1, 5, 9, 3, 7);
        assertTrue(main.tbnPlace.isSelected());
        assertEquals(3, main.clipboard.getWidth());
        assertEquals(8, lit(main.clipboard, 0, 0, 2, 2));
        assertEquals(0, main.clipboard.getPixel(1, 1));
    }

    @Test
    void pointsInsideTheBorderMapToTheirCell() {
        // a 4 by 2 surface shown at 100 by 60 pixels; the point (66,31) must map to column 3, row
        // 1, the bottom-right cell.
        BlinkenImage img = new BlinkenImage(new Surface(4, 2), 20);
        img.setSize(100, 60);
        assertEquals(new java.awt.Point(3, 1), img.screenToMatrix(new java.awt.Point(66, 31)));
    }

    @Test
    void colourPickersSetTheButtonColours() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        BlinkenImage picker = main.colpicker;
        // an RGB profile gets the 16 colour picker: entry 9 is full red
        assertEquals(16, main.colpickersurf.getHeight());
        // a button-1 press on picker row 9 stores that entry's colour in slot 1; the button number
        // picks the slot.
        Gui.mouse(picker, MouseEvent.MOUSE_PRESSED, 0, 9, 1);
        assertEquals(0x000000FF, main.mtx_color[1]);

        // middle click edits an RGB entry
        Gui.mouseLater(picker, MouseEvent.MOUSE_PRESSED, 0, 2, 2);
        // the middle-button press was posted without waiting, so this line can find the colour
        // dialog it opens for entry 2.
        java.awt.Dialog chooser = Gui.dialog("New color for palette #2");
        Gui.edt(() -> Gui.find(chooser, JColorChooser.class, c -> true).setColor(new Color(0x123456)));
        Gui.click(chooser, "OK");
        // the new colour reaches the slot only after the dialog closes, so the test polls; new
        // Color(0x123456) is opaque, so getRGB() gives 0xFF123456, and the picker entry holds the
        // same value.
        Gui.until(() -> main.mtx_color[2] == new Color(0x123456).getRGB());
        assertEquals(new Color(0x123456).getRGB(), main.colpickersurf.getPixel(0, 2));

        // an RGB picker keeps its 16 entries whatever the size says; the gray ramp spans them
        JSpinner size = main.spnColPickerSize;
        Gui.edt(() -> size.setValue(5));
        assertEquals(16, main.colpickersurf.getHeight());
        Gui.click(main.getContentPane(), "Create Gray Color picker");
        Gui.settle();
        // the gray ramp steps by 0x11 in each byte per entry, so entry 1 is 0x11111111 and entry
        // 15 is 15 times 0x11, which is 0xFF in every byte.
        assertEquals(0x11111111, main.colpickersurf.getPixel(0, 1));
        assertEquals(0xFFFFFFFF, main.colpickersurf.getPixel(0, 15));
        Gui.click(main.getContentPane(), "Create 16 Color picker");
        Gui.settle();
        // entry 15 of the 16 colour picker has a zero top byte, unlike the gray ramp's entry 15.
        assertEquals(0x00FFFFFF, main.colpickersurf.getPixel(0, 15));
    }
}
