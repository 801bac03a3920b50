/*
 * Tests the Script Editor frame, the script tree rooted at the ScriptRoot singleton, running
 * scripts from the editor and from the Tools menu, and one profile script that talks to a bridged
 * device. The tree is driven by setting selection paths on the event thread. Moving the selection
 * away from a script saves it to disk. Results come back through option panes that Gui.answer
 * closes and reads.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.quadaren.aurinko.MatrixProfileTest;
import org.quadaren.telravia.script.ScriptRoot;
import org.quadaren.telravia.script.TelraviaScript;

/** The Script Editor, the scripts in the Tools menu and the system library. */
class ScriptsTest {

    /**
     * A TreePath must start at the model's root, so the root is put in front. For example,
     * (globalScripts, hello) becomes [root, globalScripts, hello].
     */
    static void selectInTree(JTree tree, Object... path) throws Exception {
        Object[] full = new Object[path.length + 1];
        full[0] = ScriptRoot.getInstance();
        System.arraycopy(path, 0, full, 1, path.length);
        Gui.edt(() -> tree.setSelectionPath(new TreePath(full)));
    }

    @Test
    void editorCreatesEditsSavesAndRunsAGlobalScript() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.menu(main, "Tools", "Script Editor");
        ScriptEditor editor = (ScriptEditor) Gui.frame("Toubloscript Editor");
        JTree tree = Gui.field(editor, "treScripts");
        JButton btnNew = Gui.field(editor, "btnNew");

        // the tree's root holds every script package, each pointing back to it
        ScriptRoot root = ScriptRoot.getInstance();
        assertSame(root, tree.getModel().getRoot());
        String names = "";
        // For each package, the child's parent and its index must agree with the root. The names
        // are joined with '|' so whole names can be checked.
        for (int i = 0; i < root.getChildCount(); i++) {
            assertSame(root, root.getChildAt(i).getParent());
            assertEquals(i, root.getIndex(root.getChildAt(i)));
            names += root.getChildAt(i) + "|";
        }
        for (String p : new String[] {"User Libraries", "System Libraries", "Globals", "Animation Scripts", "Profile Scripts"})
            assertTrue(names.contains(p + "|"), names);

        // the system library is read-only, and no script can be created in its package
        selectInTree(tree, TelraviaConfig.systemLibs, TelraviaConfig.systemLibs.find("system"));
        Gui.settle();
        // With the system library's script selected, New is disabled and the editor pane cannot be
        // edited.
        assertFalse(btnNew.isEnabled());
        assertFalse(((javax.swing.JEditorPane) Gui.field(editor, "edtEditor")).isEditable());

        selectInTree(tree, TelraviaConfig.globalScripts);
        Gui.settle();
        assertTrue(btnNew.isEnabled());
        Gui.click(editor, "New Script");
        // The name typed into the input dialog becomes the file hello.js, which starts with a
        // one-line default script.
        Gui.input("hello");
        Gui.until(() -> TelraviaConfig.globalScripts.find("hello") != null);
        File file = new File(Gui.home(), ".telravia/scripts/hello.js");
        assertEquals("// New script", Files.readString(file.toPath()));

        TelraviaScript hello = TelraviaConfig.globalScripts.find("hello");
        selectInTree(tree, TelraviaConfig.globalScripts, hello);
        // The script sleeps 300 ms and then reports two things. The first is whether no controller
        // is set, which holds because no connection was made. The second is whether at least 300
        // ms passed. The expected text is "Hi true true".
        Gui.type(editor, "edtEditor", "var t = java.lang.System.currentTimeMillis(); sleep(300);\n"
                + "alert('Hi ' + (getController() == null) + ' ' + (java.lang.System.currentTimeMillis() - t >= 300));");
        Gui.click(editor, "Run");
        assertEquals("Hi true true", Gui.answer("OK"));

        // choosing another node saves the script, and the Tools menu runs it too
        selectInTree(tree, TelraviaConfig.globalScripts);
        assertTrue(Files.readString(file.toPath()).contains("sleep(300)"));
        // Queued events run before the menu bar is searched for the new script's entry.
        Gui.settle();
        Gui.menu(main, "Tools", "hello");
        assertEquals("Hi true true", Gui.answer("OK"));

        // a broken script reports its error
        selectInTree(tree, TelraviaConfig.globalScripts, hello);
        Gui.type(editor, "edtEditor", "this is not javascript");
        Gui.click(editor, "Run");
        // An unparsable script makes Run show an error pane instead of throwing into the test.
        assertTrue(Gui.answer("OK").contains("executing the script"));
    }

    @Test
    void bobogadgettoStoreFrameScriptNeedsAConnectionAndSendsTheVendorRequest() throws Exception {
        Main main = Gui.start("Bobogadgetto", "Open Profile");
        Gui.menu(main, "Tools", "Store current frame");
        // Without a connection, the profile's script only reports that the device was not found.
        assertTrue(Gui.answer("OK").startsWith("Your Bobogadgetto was not found."));

        // The check reads the captured standard output through MatrixProfileTest.bridged.
        // System.out is restored in finally, so a failure does not leave it redirected.
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true));
        try {
            Gui.click(main.getContentPane(), "Connect");
            Gui.until(() -> main.currentctl != null);
            Gui.menu(main, "Tools", "Store current frame");
            assertEquals("Image uploaded", Gui.answer("OK"));
            // The output is written after the pane appears, so the test polls until the expected
            // bytes show up.
            Gui.until(() -> MatrixProfileTest.bridged(out.toString()).contains(" 11 21"));
        } finally {
            System.setOut(old);
        }
    }
}
