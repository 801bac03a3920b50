/*
 * Stand-in for JOGL 1.1, see GL.java. An AWT canvas that calls its listeners like the real one
 * (init once, reshape when the size changed, then display) with a GL that draws nothing.
 */
package javax.media.opengl;

import java.awt.Graphics;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class GLCanvas extends java.awt.Canvas implements GLAutoDrawable {
    private final ArrayList<GLEventListener> listeners = new ArrayList<GLEventListener>();
    private boolean initialized;
    private int lastWidth = -1, lastHeight = -1;

    private final GL gl = new GL() {
        public void glClear(int mask) {}
        public void glClearColor(float red, float green, float blue, float alpha) {}
        public void glClearDepth(double depth) {}
        public void glColor3f(float red, float green, float blue) {}
        public void glDepthFunc(int func) {}
        public void glEnable(int cap) {}
        // Leaves params untouched, unlike real OpenGL, which writes the queried values, such as
        // the four viewport integers.
        public void glGetIntegerv(int pname, IntBuffer params) {}
        public void glHint(int target, int mode) {}
        public void glInitNames() {}
        public void glLoadIdentity() {}
        public void glLoadName(int name) {}
        public void glMatrixMode(int mode) {}
        public void glPopMatrix() {}
        public void glPushMatrix() {}
        public void glPushName(int name) {}
        public int glRenderMode(int mode) {
            return 0; // nothing is drawn, so nothing is ever hit
        }
        public void glRotatef(float angle, float x, float y, float z) {}
        public void glSelectBuffer(int size, IntBuffer buffer) {}
        public void glShadeModel(int mode) {}
        public void glTranslatef(float x, float y, float z) {}
        public void glViewport(int x, int y, int width, int height) {}
    };

    /**
     * Ignores the capabilities, which the real canvas uses to choose its pixel format.
     */
    public GLCanvas(GLCapabilities capabilities) {
    }

    public void addGLEventListener(GLEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void display() {
        if (!initialized) {
            for (GLEventListener l : listeners) l.init(this);
            initialized = true;
        }
        if (getWidth() != lastWidth || getHeight() != lastHeight) {
            lastWidth = getWidth();
            lastHeight = getHeight();
            for (GLEventListener l : listeners) l.reshape(this, 0, 0, lastWidth, lastHeight);
        }
        for (GLEventListener l : listeners) l.display(this);
    }

    public void paint(Graphics g) {
        display();
    }

    public GL getGL() {
        return gl;
    }

    /**
     * Does nothing; the real call swaps the front and back buffers.
     */
    public void swapBuffers() {
    }
}
