/* Stand-in for JOGL 1.1, see javax/media/opengl/GL.java. */
package com.sun.opengl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class BufferUtil {
    public static IntBuffer newIntBuffer(int numElements) {
        return ByteBuffer.allocateDirect(numElements * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
}
