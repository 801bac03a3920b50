/*
 * Tests the matrix view styles, the 3D view, GLLayer's picking and the screen output window
 * through Main's View menu. The 3D view needs a profile script named render3d. The first test
 * creates one in the Script Editor from the README's example and wraps its render function to
 * record what it was given in a system property. The picking test feeds GLLayer proxy GL objects
 * and skips real OpenGL.
 */
package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

import org.junit.jupiter.api.Test;
import org.quadaren.aurinko.MatrixProfile;
import org.quadaren.aurinko.Surface;

/** View styles, View in 3D and the output window. */
class ViewTest {

    /** The render3d example of the README. */
    static String readmeScript() throws Exception {
        // README.md is read relative to the working directory.
        String readme = Files.readString(new File("README.md").toPath());
        // Adding 6 skips the opening "```js\n", so the script begins at "// render3d" and ends
        // before the next fence.
        int start = readme.indexOf("```js\n// render3d") + 6;
        return readme.substring(start, readme.indexOf("```", start));
    }

    @Test
    void stylesAnd3dViewWithTheReadmeScript() throws Exception {
        // the README's steps: a named profile, a profile script render3d from the Script Editor
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.menu(main, "Tools", "Script Editor");
        ScriptEditor editor = (ScriptEditor) Gui.frame("Toubloscript Editor");
        javax.swing.JTree tree = Gui.field(editor, "treScripts");
        ScriptsTest.selectInTree(tree, main.profileScripts);
        Gui.click(editor, "New Script");
        Gui.input("render3d");
        Gui.until(() -> main.profileScripts.find("render3d") != null);
        ScriptsTest.selectInTree(tree, main.profileScripts, main.profileScripts.find("render3d"));
        // The wrapper stores the surface's width and the pixel at (1, 1) as "width x pixel" in the
        // property "rendered", then calls the README's render.
        Gui.type(editor, "edtEditor", readmeScript()
                + "var readmeRender = render;\n"
                + "render = function(s) { java.lang.System.setProperty('rendered', s.getWidth() + 'x' + s.getPixel(1, 1)); readmeRender(s); };");
        // Selecting the package node saves the script into the Quarks profile file, which is read
        // back next.
        ScriptsTest.selectInTree(tree, main.profileScripts);
        MatrixProfile saved = new MatrixProfile(new File(Gui.profiles(), "Quarks" + MatrixProfile.suffix));
        assertTrue(saved.scripts.get("render3d").contains("function scenesetup(xrot, yrot)"));
        Gui.edt(editor::dispose);
        // render3d is no Tools menu entry
        assertThrows(AssertionError.class, () -> Gui.menu(main, "Tools", "render3d"));

        String[] items = {"Display as vertical lines", "Display as horizontal lines", "Display as crosses", "Display as circles"};
        // The menu items are listed in style order, so item i-1 must set style i, for styles 1 to
        // 4.
        for (int style = 1; style <= 4; style++) {
            Gui.menu(main, "View", items[style - 1]);
            Gui.settle();
            assertEquals(style, main.currentimg.getStyle());
        }

        // A drag that starts and ends on cell (1, 1) with button 1 changes that cell before the 3D
        // view renders it.
        Gui.drag(main, 1, 1, 1, 1, 1);
        Gui.menu(main, "View", "View in 3D");
        Gui.until(() -> main.currentimg.getStyle() == BlinkenImage.STYLE_3D);
        assertTrue(main.btnRotate.isVisible());
        assertTrue(main.currentimg.getComponent(0) instanceof GLLayer);
        // Rendering runs asynchronously. "16x-1" is the 16-wide Quarks surface and its pixel at
        // (1, 1) after the drag.
        Gui.until(() -> "16x-1".equals(System.getProperty("rendered")));
        // the stand-in renderer hits nothing
        assertEquals(new java.awt.Point(-1, -1), main.currentimg.screenToMatrix(new java.awt.Point(3, 3)));

        Gui.menu(main, "View", "Display as rectangles");
        Gui.settle();
        // Style 0 drops the GL layer from the image and hides the rotate button again.
        assertEquals(0, main.currentimg.getStyle());
        assertEquals(0, main.currentimg.getComponentCount());
        assertFalse(main.btnRotate.isVisible());
    }

    @Test
    void pickTakesTheHitNearestTheViewer() throws Exception {
        Gui.home();
        // A GLLayer is built for a 2×2 image from a script that defines scenesetup and pick.
        GLLayer layer = (GLLayer) GLLayer.getCanvas(new org.quadaren.telravia.script.TelraviaScript(null,
                "function scenesetup(x, y) {}\nfunction pick() {}", "render3d", true), new BlinkenImage(new Surface(2, 2)));
        // hit records of name count, min z, max z and name: 5 lies in the far half, 7 in front
        int[] hits = {1, 0x90000000, 0x98000000, 5, 1, 0x10, 0x20, 7};
        IntBuffer[] select = new IntBuffer[1];
        // This GL proxy keeps the buffer handed to glSelectBuffer. When glRenderMode switches back
        // to GL_RENDER, it fills that buffer with the hit records and returns 8 / 4 = 2 hits.
        // Other methods return 0 if they return int, else null.
        GL gl = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] {GL.class}, (proxy, m, args) -> {
            if (m.getName().equals("glSelectBuffer")) select[0] = (IntBuffer) args[1];
            if (m.getName().equals("glRenderMode") && (Integer) args[0] == GL.GL_RENDER) {
                select[0].put(hits);
                return hits.length / 4;
            }
            return m.getReturnType() == int.class ? 0 : null;
        });
        // Every method of this drawable, including getGL, returns the proxy GL.
        GLAutoDrawable drawable = (GLAutoDrawable) Proxy.newProxyInstance(GL.class.getClassLoader(),
                new Class<?>[] {GLAutoDrawable.class}, (proxy, m, args) -> gl);
        layer.init(drawable);
        // Setting pickpoint makes the next display run a selection pass for that point.
        layer.pickpoint = new java.awt.Point(1, 1);
        layer.display(drawable);
        assertEquals(7, layer.pickresult);
    }

    @Test
    void threeDNeedsARender3dScript() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.menu(main, "View", "View in 3D");
        // Without a render3d script, the 3D view refuses to start and the style stays 0.
        assertTrue(Gui.answer("OK").startsWith("Can not start 3D-View: The profile needs a \"render3d\"-script"));
        assertEquals(0, main.currentimg.getStyle());
    }

    @Test
    void outputWindowShowsTheMatrixPixelForPixel() throws Exception {
        Main main = Gui.start("Quarks", "Open Profile");
        Gui.menu(main, "View", "Output to screen region");
        Gui.until(() -> main.outputwindow != null && main.outputwindow.isShowing());
        Gui.settle();
        // The window is as wide as the 16-wide Quarks matrix, one screen pixel per matrix pixel.
        assertEquals(16, main.outputwindow.getWidth());
        // The output image draws the designer surface itself rather than a separate surface.
        assertSame(main.designer, main.outimg.surf);
        // Choosing the item again closes the window and clears main.outputwindow.
        Gui.menu(main, "View", "Output to screen region");
        Gui.until(() -> main.outputwindow == null);
    }
}
