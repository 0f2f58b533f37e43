package com.evvorix.imagerecognition;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.evvorix.imagerecognition.utils.SampleUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the AR view of a started session while active: clears the surface and keeps the viewport and the
 * orthographic projection in step with the surface size. The camera image itself is drawn by the
 * engine.
 */
public class VuforiaRenderer implements GLSurfaceView.Renderer {

    private final VuforiaSession mSession;
    private boolean mActive;
    private int mWidth;
    private int mHeight;
    private float[] mProjection;

    public VuforiaRenderer(VuforiaSession session) {
        mSession = session;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Recomputes the projection for the current surface size; called when the session (re)starts.
     */
    public void updateRenderingPrimitives() {
        if (mWidth > 0 && mHeight > 0) {
            mProjection = SampleUtils.getOrthoMatrix(0, mWidth, 0, mHeight, -1, 1);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        updateRenderingPrimitives();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!mActive || !mSession.isStarted() || mProjection == null) {
            return;
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
