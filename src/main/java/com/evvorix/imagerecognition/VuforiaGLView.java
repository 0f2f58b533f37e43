package com.evvorix.imagerecognition;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES 2.0 surface the AR view is drawn on.
 */
public class VuforiaGLView extends GLSurfaceView {

    public VuforiaGLView(Activity activity) {
        super(activity);
    }

    /**
     * Sets the surface up: with an alpha channel when translucent, and with the given depth and
     * stencil bits.
     */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextClientVersion(2);
        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
