/*
 * Tests drive the welcome dialog, the profile selector and the profile editor through Gui as a
 * user would, then check the outcome by reading the saved .ledprofile files back with
 * MatrixProfile. The Main constructor runs on its own thread, and the test answers the dialogs it
 * opens while that thread waits. Every test uses the single user home that Gui.home creates once
 * per JVM. Profile files written or changed in one test therefore remain for later tests in the
 * same run.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;

import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.quadaren.aurinko.MatrixProfile;

/** The welcome dialog and the profiles. */
class ProfilesTest {

    /**
     * Joins the entries of the first JList in the dialog, each followed by '|'. The separator
     * stops a name from matching a longer entry: "Wallpaper|" does not contain "Wall|". An empty
     * list gives "".
     */
    static String listed(Dialog selector) {
        JList<?> list = Gui.find(selector, JList.class, l -> true);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getModel().getSize(); i++) b.append(list.getModel().getElementAt(i)).append('|');
        return b.toString();
    }

    @Test
    void welcomeListsDefaultProfilesAndOpensOne() throws Exception {
        File profiles = Gui.profiles();
        // profiles() has already set the temporary home before Main loads its configuration. "Open
        // Profile" answers the welcome dialog with Quarks.
        Main main = Gui.start("Quarks", "Open Profile");
        // The default profiles are written into the profiles directory during start-up.
        for (String p : new String[] {"LED-SwarmCube", "Quarks", "Bobogadgetto", "Salgonom", "Moodypad"})
            assertTrue(new File(profiles, p + ".ledprofile").exists(), p);
        assertEquals(16, main.profile.width);
        assertEquals(16, main.current.getWidth());
        assertEquals("Offline mode", main.lblOutput.getText());
        assertTrue(main.isShowing());

        // Animation > Select Profile: the selector without Open File, listing every profile
        Gui.menu(main, "Animation", "Select Profile");
        Dialog selector = Gui.dialog("Select Profile");
        assertTrue(listed(selector).contains("LED-SwarmCube|"));
        // The text has four dots, as on the welcome dialog's button. A null result means the
        // selector opened from the menu lacks that button.
        assertNull(Gui.find(selector, javax.swing.AbstractButton.class, b -> "Open File....".equals(b.getText())));
        Gui.select(selector, "LED-SwarmCube");
        Gui.click(selector, "Open Profile");
        // Going from the 16-wide Quarks to LED-SwarmCube asks for confirmation first. answer waits
        // for that option pane, clicks Yes and returns its message.
        assertTrue(Gui.answer("Yes").contains("smaller matrix size"));
        // The click was only posted to the event queue. Waiting for the selector to close comes
        // before main.profile is read.
        Gui.until(() -> !selector.isShowing());
        assertEquals(64, main.profile.width);
        assertEquals(8, main.current.getHeight());
    }

    @Test
    void createEditAndDeleteProfile() throws Exception {
        File profiles = Gui.profiles();
        // This test does not use Gui.start because the welcome dialog must stay open for create,
        // edit and delete. Exceptions from Main are dropped here.
        Thread t = new Thread(() -> { try { new Main(); } catch (Exception ex) { } });
        t.start();
        Dialog welcome = Gui.dialog("Welcome / Select profile");

        // Create: a new name opens the editor on an empty profile
        Gui.select(welcome, "Wall");
        // "Wall" is not a saved profile yet, so the button next to the name reads Create.
        Gui.click(welcome, "Create");
        Dialog editor = Gui.dialog("Profile Editor");
        // Gui.field reads the editor's private fields by their declared names through reflection.
        JSpinner width = Gui.field(editor, "spnWidth"), height = Gui.field(editor, "spnHeight");
        Gui.edt(() -> {
            width.setValue(8);
            height.setValue(4);
        });
        Gui.type(editor, "txtHost", "127.0.0.1");
        Gui.type(editor, "txtPort", "5000");
        // Radio buttons and check boxes are found and clicked by their text, like ordinary
        // buttons.
        Gui.click(editor, "3 Channel RGB");
        Gui.click(editor, "Connection to Matrix via TCP");
        Gui.click(editor, "OK");
        Gui.until(() -> !editor.isShowing());
        // settle lets events posted after the editor closed run before the saved file is read.
        Gui.settle();
        MatrixProfile wall = new MatrixProfile(new File(profiles, "Wall.ledprofile"));
        assertEquals(8, wall.width);
        assertEquals(4, wall.height);
        assertEquals(MatrixProfile.COL_RGB, wall.colorspace);
        assertEquals("NET: 127.0.0.1:5000", wall.getConnectionDescription());
        assertTrue(listed(welcome).contains("Wall|"));

        // Edit: the button now says Edit and the editor shows the saved values
        Gui.click(welcome, "Edit");
        // The width is changed to 9 here. The non-numeric VRAM value then makes applying fail, so
        // the later check for 8 shows the 9 was never saved.
        Dialog failed = Gui.dialog("Profile Editor");
        assertEquals("127.0.0.1", ((JTextField) Gui.field(failed, "txtHost")).getText());
        JSpinner width2 = Gui.field(failed, "spnWidth");
        Gui.edt(() -> width2.setValue(9));
        Gui.type(failed, "txtVRAM", "not a number");
        Gui.click(failed, "OK");
        assertTrue(Gui.answer("OK").startsWith("There was an error applying the data"));
        // closing the editor after a failed OK applies and saves nothing
        Gui.edt(() -> failed.dispatchEvent(new java.awt.event.WindowEvent(failed, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        Gui.until(() -> !failed.isShowing());
        Gui.settle();
        assertEquals(8, new MatrixProfile(new File(profiles, "Wall.ledprofile")).width);
        Gui.click(welcome, "Edit");
        Dialog editor2 = Gui.dialog("Profile Editor");
        // The reopened editor shows the saved 8, not the 9 typed into the failed editor.
        assertEquals(8, ((JSpinner) Gui.field(editor2, "spnWidth")).getValue());
        Gui.click(editor2, "Connection to Matrix via a device node/fifo");
        Gui.type(editor2, "txtDevice", "/tmp/matrix");
        Gui.type(editor2, "txtVRAM", "256");
        Gui.click(editor2, "OK");
        Gui.until(() -> !editor2.isShowing());
        Gui.settle();
        wall = new MatrixProfile(new File(profiles, "Wall.ledprofile"));
        assertEquals("Device: /tmp/matrix", wall.getConnectionDescription());
        assertEquals(256, wall.vram);

        // a bridge profile shows its bridge, firmware and scripts; it becomes a shared memory bridge
        Gui.select(welcome, "Bobogadgetto");
        // Bobogadgetto already exists, so the same button opens the editor on its saved values.
        Gui.click(welcome, "Edit");
        Dialog editor3 = Gui.dialog("Profile Editor");
        assertEquals("Bobo", ((JTextField) Gui.field(editor3, "txtOutputFilter")).getText());
        assertEquals("Store current frame", ((JList<?>) Gui.field(editor3, "lstScripts")).getModel().getElementAt(0));
        Gui.click(editor3, "Use Shared memory");
        // This click clears the firmware box, which is why firmwareURL is null after saving.
        Gui.click(editor3, "This devices contains user-updateable firmware");
        Gui.click(editor3, "OK");
        Gui.until(() -> !editor3.isShowing());
        Gui.settle();
        MatrixProfile bobo = new MatrixProfile(new File(profiles, "Bobogadgetto.ledprofile"));
        assertTrue(bobo.getConnection() instanceof MatrixProfile.SHMBridgeConnection);
        assertNull(bobo.firmwareURL);
        assertTrue(bobo.scripts.containsKey("Store current frame"));

        // Delete asks first, then removes the file and the list entry
        Gui.select(welcome, "Wall");
        Gui.click(welcome, "Delete");
        assertEquals("Delete Profile Wall?", Gui.answer("Yes"));
        // The file may be removed after the answer returns, so the test polls instead of checking
        // once.
        Gui.until(() -> !new File(profiles, "Wall.ledprofile").exists());
        Gui.settle();
        assertFalse(listed(welcome).contains("Wall|"));
        // The name field still says Wall, so a second Delete reports the missing profile instead
        // of asking.
        Gui.click(welcome, "Delete");
        assertEquals("The Profile Wall doesn't exist", Gui.answer("OK"));

        // Quit lets the Main constructor return, so the thread ends within the join timeout.
        Gui.click(welcome, "Quit");
        t.join(10000);
        assertFalse(t.isAlive());
    }

    @Test
    void welcomeOpensAnAnimationFile() throws Exception {
        // Writes an animation file by hand: a header string, then a Vector holding one 7×3
        // SurfaceFrame with duration 90.
        File file = File.createTempFile("old", ".tpaf");
        java.util.Vector<org.quadaren.telravia.frames.Frames> frames = new java.util.Vector<>();
        frames.add(new org.quadaren.telravia.frames.SurfaceFrame(new org.quadaren.aurinko.Surface(7, 3), 90));
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file))) {
            out.writeObject("Telravia Animation 1.0a");
            out.writeObject(frames);
        }
        Gui.home();
        new Thread(() -> { try { new Main(); } catch (Exception ex) { } }).start();
        Dialog welcome = Gui.dialog("Welcome / Select profile");
        Gui.click(welcome, "Open File....");
        Gui.choose(file);
        // A width of 7 shows that the Main's current surface came from the file, not from a
        // profile.
        Gui.until(() -> Main.scriptMain != null && file.equals(Main.scriptMain.curfile) && Main.scriptMain.current.getWidth() == 7);
        assertEquals(90, Main.scriptMain.frames.get(0).getDuration());
    }
}
