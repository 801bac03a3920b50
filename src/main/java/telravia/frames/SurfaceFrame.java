/*
 * Holds a surface and its duration, and converts both into the matching frame type under
 * org.quadaren.telravia.frames.
 */
package telravia.frames;

import ixtatro.Surface;

import java.io.Serializable;

/**
 * Surface frame:
 * Surface and its duration
 */
public class SurfaceFrame implements Serializable {
    public static final long serialVersionUID = 746401003839279161L;
    
    int duration;

    protected Surface surf;

    /**
     * Passes the converted surface first and the duration second; a null surf throws
     * NullPointerException.
     */
    public org.quadaren.telravia.frames.SurfaceFrame convert()
    {
        return
            new org.quadaren.telravia.frames.SurfaceFrame (
                    surf.convert (),
                    duration
                    );
    }
}
