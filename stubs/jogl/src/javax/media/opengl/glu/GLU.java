/* Stand-in for JOGL 1.1, see javax/media/opengl/GL.java. Draws nothing. */
package javax.media.opengl.glu;

import java.nio.IntBuffer;

public class GLU {
    public GLUquadric gluNewQuadric() {
        return new GLUquadric() {};
    }

    public void gluPerspective(double fovy, double aspect, double zNear, double zFar) {
    }

    /**
     * Unlike GLU, multiplies in no pick-region matrix.
     */
    public void gluPickMatrix(double x, double y, double delX, double delY, IntBuffer viewport) {
    }

    public void gluSphere(GLUquadric quadric, double radius, int slices, int stacks) {
    }
}
