/*
 * Exercises the firmware update wizard for a profile that carries a firmware URL. It checks the
 * instructions the wizard shows and the download of the image into the user's .telravia/firmware
 * directory. It also checks the flasher log for a good image and an empty one, and the error shown
 * when the download fails. bobogadgetto rewrites that profile's file with the given URL before
 * starting the window, so each test first points it at a local file URL.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.quadaren.aurinko.MatrixProfile;

/** Tools > Firmware update, from the instructions to the flasher's log. */
class FirmwareTest {

    /**
     * loads the profile file, replaces its firmwareURL and saves it back, so the change stays in
     * the profiles directory for later starts too.
     */
    static Main bobogadgetto(String firmwareURL) throws Exception {
        File f = new File(Gui.profiles(), "Bobogadgetto" + MatrixProfile.suffix);
        MatrixProfile p = new MatrixProfile(f);
        p.firmwareURL = firmwareURL;
        p.save(f);
        return Gui.start("Bobogadgetto", "Open Profile");
    }

    static JTextArea log(Dialog updater) throws Exception {
        return Gui.field(updater, "textArea");
    }

    @Test
    void wizardFetchesTheFirmwareAndFlashesIt() throws Exception {
        File hex = File.createTempFile("bobo", ".hex");
        // a one-line image of 12 bytes (11 characters plus the newline), the size the log must
        // report.
        Files.writeString(hex.toPath(), ":00000001FF\n");
        Main main = bobogadgetto(hex.toURI().toString());
        Gui.menu(main, "Tools", "Firmware update");
        Dialog wizard = Gui.dialog("Firmware update");
        String html = ((JEditorPane) Gui.field(wizard, "edtInstructions")).getText();
        assertTrue(html.contains("Disconnect the battery"), html);
        assertTrue(html.contains(TelraviaConfig.imgURL + "/bobofirmwareupdate.jpg"), html);

        Gui.click(wizard, "Start");
        Dialog updater = Gui.dialog("Firmware update in progress");
        // Start closes the wizard once the progress dialog is up.
        assertFalse(wizard.isShowing());
        // the image is fetched into the home directory under its own file name.
        File fetched = new File(Gui.home(), ".telravia/firmware/" + hex.getName());
        assertEquals(":00000001FF\n", Files.readString(fetched.toPath()));
        JTextArea log = log(updater);
        Gui.until(() -> log.getText().contains("Firmware update successful :)"));
        assertTrue(log.getText().contains("Flashing " + fetched + " (12 bytes)"), log.getText());
        Gui.click(updater, "Close");
        Gui.until(() -> !updater.isShowing());

        // an empty image is refused by the flasher, with its exit code shown
        Files.writeString(hex.toPath(), "");
        Gui.menu(main, "Tools", "Firmware update");
        Gui.click(Gui.dialog("Firmware update"), "Start");
        JTextArea failed = log(Gui.dialog("Firmware update in progress"));
        // the empty file is still fetched, but the flasher exits with code 1, which the log
        // reports.
        Gui.until(() -> failed.getText().contains("Firmware update unsuccessful :( - Error code 1"));
    }

    @Test
    void failedFetchKeepsTheWizardOpen() throws Exception {
        Main main = bobogadgetto(new File("/nonexistent/bobo.hex").toURI().toString());
        Gui.menu(main, "Tools", "Firmware update");
        Dialog wizard = Gui.dialog("Firmware update");
        Gui.click(wizard, "Start");
        // a file URL that does not exist ends in an error message, and the wizard stays open so
        // the user can start again or cancel.
        assertTrue(Gui.answer("OK").startsWith("Could not fetch the firmware:"));
        assertTrue(wizard.isShowing());
        Gui.click(wizard, "Cancel");
        Gui.until(() -> !wizard.isShowing());
        // the progress dialog never opened.
        assertFalse(Gui.showing("Firmware update in progress"));

        // a profile without a firmware URL has the menu item disabled
        Gui.menu(main, "Animation", "Select Profile");
        Dialog selector = Gui.dialog("Select Profile");
        Gui.select(selector, "Quarks");
        Gui.click(selector, "Open Profile");
        Gui.until(() -> !selector.isShowing());
        // after switching to Quarks, which has no firmware URL, the private menu item field reads
        // as disabled.
        javax.swing.JMenuItem item = Gui.field(main, "mnuFirmwareUpdate");
        assertFalse(item.isEnabled());
    }
}
