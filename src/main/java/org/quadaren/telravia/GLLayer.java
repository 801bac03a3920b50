/*
 * Provides an OpenGL canvas whose drawing is delegated to JavaScript functions run through Rhino.
 * getCanvas evaluates the renderer script once into a scope and registers the canvas as its own GL
 * listener. init exposes gl, glu and quadric to the script and calls the optional initgl. display
 * calls scenesetup and then either render for a normal frame or pick for a selection pass. reshape
 * sets the viewport and perspective. pick stores a window point and triggers display, which
 * records the nearest hit name and clears the point. display expects the script to define
 * scenesetup, render and pick as functions.
 */
package org.quadaren.telravia;

import com.sun.opengl.util.BufferUtil;

import java.awt.Component;
import java.awt.Point;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.quadaren.telravia.script.TelraviaScript;

public class GLLayer extends GLCanvas implements GLEventListener {

    /**
     * Far clip distance used by both perspective setups, so geometry beyond 100 units from the eye
     * is neither drawn nor picked.
     */
    public static final int MAXDEPTH = 100;
    GLU glu;
    GLUquadric quadric;
    Scriptable scope;
    BlinkenImage src;
    /**
     * Written by pick and read and cleared by display. volatile makes the write visible across
     * threads. null means a normal frame.
     */
    volatile Point pickpoint = null;
    /**
     * Name of the nearest hit from the last selection pass, or 0 when no record with a positive
     * name was hit.
     */
    int pickresult = 0;

    /** Constructor.
     * Not meant to be called from the outside
     * @param cap GLCapabilities
     */
    private GLLayer(GLCapabilities cap, Scriptable scope, BlinkenImage src) {
        super(cap);
        this.scope = scope;
        this.src = src;
    }

    /** Initialization: creates a canvas that renders the given image
     * with the given script.
     */
    public static Component getCanvas(TelraviaScript renderer, BlinkenImage src) throws Exception {
        // A Context is entered only for evaluation and exited in finally. The scope stays usable
        // afterwards, and later calls enter their own Context.
        Context ctx = Context.enter();
        Scriptable scope = ctx.initStandardObjects();
        ScriptableObject.putConstProperty(scope, "_config", TelraviaConfig.instance);

        try {
            // renderer.toString() is the source name in script error messages, with line numbering
            // starting at 1.
            ctx.evaluateString(scope, renderer.getScript(), renderer.toString(), 1, null);
        } finally {
            Context.exit();
        }

        GLCapabilities capabilities = new GLCapabilities();
        // Requests 2-sample multisampling for antialiased edges.
        capabilities.setNumSamples(2);
        capabilities.setSampleBuffers(true);

        GLLayer canvas = new GLLayer(capabilities, scope, src);
        canvas.addGLEventListener(canvas);

        return canvas;
    }

    public void init(GLAutoDrawable glad)
    {
        GL gl = glad.getGL();

        // Enable smooth shading, which blends colors nicely, and smoothes out
        // lighting.
        gl.glShadeModel(GL.GL_SMOOTH);

        // Set the background color to black and opaque
        gl.glClearColor(0f, 0f, 0f, 1f);

        // Enables Depth Testing
        gl.glClearDepth(1.0);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LEQUAL);

        // Really Nice Perspective Calculations
        gl.glHint(GL.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);

        // glu and quadric are created here, once the GL context exists, then published as
        // constants so script functions can call GL directly.
        glu = new GLU();
        quadric = glu.gluNewQuadric();

        ScriptableObject.putConstProperty(scope, "gl", gl);
        ScriptableObject.putConstProperty(scope, "glu", glu);
        ScriptableObject.putConstProperty(scope, "quadric", quadric);
        Context ctx = Context.enter();
        try {
            // initgl is optional. If it is absent, scope.get returns Scriptable.NOT_FOUND, which
            // is not a Function, and the resulting ClassCastException is ignored.
            Function f = (Function) scope.get("initgl", scope);
            if(f != null)
              f.call(ctx, scope, scope, new Object[0]);
        } catch(ClassCastException ex) {
        } finally {
            Context.exit();
        }
    }

    public void display(GLAutoDrawable glad)
    {
        Context ctx = Context.enter();
        Function scenesetup = (Function) scope.get("scenesetup", scope);

        GL gl = glad.getGL();
        // Modelview is the current matrix here, because reshape and the picking branch both end by
        // selecting it.
        gl.glLoadIdentity();

        if(pickpoint == null) {
            // Clear the drawing area
            gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

            // push view and modelview right
            scenesetup.call(ctx, scope, scope, new Object[] {Main.xrotate, Main.yrotate});

            Function f = (Function) scope.get("render", scope);
            f.call(ctx, scope, scope, new Object[] {src.surf});
            swapBuffers();
        } else {
            // 64 ints hold at most 16 hit records of four ints each.
            IntBuffer buff = BufferUtil.newIntBuffer(64);
            IntBuffer view = BufferUtil.newIntBuffer(4);
            gl.glSelectBuffer(64, buff);
            gl.glGetIntegerv(GL.GL_VIEWPORT, view);
            gl.glRenderMode(GL.GL_SELECT);
            gl.glInitNames();
            // Puts a base entry of 0 on the name stack so the pick script can replace it with
            // glLoadName. Records still named 0 are skipped below.
            gl.glPushName(0);
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();

            // Narrows the projection to a 1x1 pixel area around pickpoint, whose y pick already
            // flipped to GL's bottom-up origin.
            glu.gluPickMatrix(pickpoint.x, pickpoint.y, 1.0, 1.0, view);

            // Uses the same perspective as reshape, so the pick area matches what render drew.
            glu.gluPerspective(45.0, (double)getWidth()/getHeight(), 1.0, MAXDEPTH);
            gl.glMatrixMode(GL.GL_MODELVIEW);
            scenesetup.call(ctx, scope, scope, new Object [] {Main.xrotate, Main.yrotate});

            Function f = (Function) scope.get("pick", scope);
            f.call(ctx, scope, scope, new Object[] {});

            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPopMatrix();
            // Leaving select mode returns the hit count. That count is negative if the buffer
            // overflowed, which the hits > 0 test treats as no hit.
            int hits = gl.glRenderMode(GL.GL_RENDER);

            pickresult = 0;

            if (hits > 0) {
                // each hit record: name count, min z, max z, name
                long smallestz = Long.MAX_VALUE;
                for(int i=0; i<hits; i++) {
                    // Offsets assume exactly one name per record. Names <= 0, such as the pushed
                    // 0, are skipped; the record with the smallest min z (offset 1, unsigned) wins.
                    int name = buff.get(i*4+3);
                    if(name <= 0) {
                        continue;
                    }
                    // Masking reads the depth as unsigned, so a stored int of -2147483648 compares
                    // as 2147483648 instead of being the smallest.
                    long minz = buff.get(i*4+1) & 0xffffffffL;
                    if(minz < smallestz) {
                        pickresult = name;
                        smallestz = minz;
                    }
                }
            }

            gl.glMatrixMode(GL.GL_MODELVIEW);
            // Cleared so the next display draws a normal frame.
            pickpoint = null;
        }
        Context.exit();
    }

    public void reshape(GLAutoDrawable glad, int x, int y, int w, int h)
    {
        GL gl = glad.getGL();
        GLU glu = new GLU();

        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();

        // The aspect is computed in double, so 800x600 gives 1.333 rather than integer 1.
        glu.gluPerspective(45.0, (double)w/h, 1.0, MAXDEPTH);

        gl.glMatrixMode(GL.GL_MODELVIEW);
    }

    public void displayChanged(GLAutoDrawable glad, boolean modeChanged, boolean deviceChanged) {
        System.out.println("fixme: GLLayer.java::displaychanged(). What to do now?");
    }

    public int pick(int x, int y) {
        // Window y counts from the top and GL y from the bottom, so with height 600 a click at y
        // 100 becomes 500.
        pickpoint = new Point(x, getHeight()-y);
        display();
        Thread.yield();
        // Returns the value the selection pass run by display left in pickresult.
        return pickresult;
    }
}
