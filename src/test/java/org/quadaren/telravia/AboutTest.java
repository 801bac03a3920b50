/*
 * Checks that Help > About and the standalone main methods open their windows, each found by
 * title, and that the About credits scroll. scrolls polls until the scroll bar has left the top.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/** Help > About and the windows that open alone. */
class AboutTest {

    /**
     * The scroll pane is reached through the dialog's private field, by name.
     */
    static void scrolls(Dialog about) throws Exception {
        JScrollPane pane = Gui.field(about, "jScrollPane1");
        // after a pause at the top the credits scroll down
        Gui.until(() -> pane.getVerticalScrollBar().getValue() > 0);
    }

    @Test
    void helpAboutScrollsTheCredits() throws Exception {
        // Starts the main window on the Quarks profile through the profile chooser's "Open
        // Profile" button.
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.menu(main, "Help", "About");
        Dialog about = Gui.dialog("About Telravia");
        scrolls(about);
        Gui.edt(about::dispose);
    }

    @Test
    void standaloneWindowsOpen() throws Exception {
        Gui.home();
        TelraviaSplash.main(new String[0]);
        scrolls(Gui.dialog("About Telravia"));
        ScriptEditor.main(new String[0]);
        assertNotNull(Gui.frame("Toubloscript Editor"));
        ImportInProgress.main(new String[0]);
        assertNotNull(Gui.dialog("Please wait, I'm working...."));
    }
}
