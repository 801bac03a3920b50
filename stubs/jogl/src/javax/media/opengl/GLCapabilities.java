/* Stand-in for JOGL 1.1, see GL.java. The settings change nothing here. */
package javax.media.opengl;

public class GLCapabilities {
    public void setNumSamples(int numSamples) {
    }

    public void setSampleBuffers(boolean sampleBuffers) {
    }
}
