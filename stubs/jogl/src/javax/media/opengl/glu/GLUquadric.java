/* Stand-in for JOGL 1.1, see javax/media/opengl/GL.java. */
package javax.media.opengl.glu;

public interface GLUquadric {
}
