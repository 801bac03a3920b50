/* Stand-in for JOGL 1.1, see GL.java. */
package javax.media.opengl;

public interface GLAutoDrawable {
    void addGLEventListener(GLEventListener listener);
    void display();
    void repaint();
    GL getGL();
}
