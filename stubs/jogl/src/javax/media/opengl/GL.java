/*
 * Stand-in for the JOGL 1.1 OpenGL renderer, which has no natives for these machines. Only the
 * members that GLLayer and the README's render3d script use. The project README names it.
 */
package javax.media.opengl;

import java.nio.IntBuffer;

public interface GL {
    int GL_DEPTH_BUFFER_BIT = 256;
    int GL_LEQUAL = 515;
    int GL_DEPTH_TEST = 2929;
    int GL_VIEWPORT = 2978;
    int GL_PERSPECTIVE_CORRECTION_HINT = 3152;
    int GL_NICEST = 4354;
    int GL_MODELVIEW = 5888;
    int GL_PROJECTION = 5889;
    int GL_RENDER = 7168;
    int GL_SELECT = 7170;
    int GL_SMOOTH = 7425;
    int GL_COLOR_BUFFER_BIT = 16384;

    void glClear(int mask);
    void glClearColor(float red, float green, float blue, float alpha);
    void glClearDepth(double depth);
    void glColor3f(float red, float green, float blue);
    void glDepthFunc(int func);
    void glEnable(int cap);
    void glGetIntegerv(int pname, IntBuffer params);
    void glHint(int target, int mode);
    void glInitNames();
    void glLoadIdentity();
    void glLoadName(int name);
    void glMatrixMode(int mode);
    void glPopMatrix();
    void glPushMatrix();
    void glPushName(int name);
    int glRenderMode(int mode);
    void glRotatef(float angle, float x, float y, float z);
    void glSelectBuffer(int size, IntBuffer buffer);
    void glShadeModel(int mode);
    void glTranslatef(float x, float y, float z);
    void glViewport(int x, int y, int width, int height);
}
