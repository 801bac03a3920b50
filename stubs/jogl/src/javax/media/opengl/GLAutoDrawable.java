/* Stand-in for JOGL 1.1, see GL.java. */
package javax.media.opengl;

public interface GLAutoDrawable {
    GL getGL();
}
