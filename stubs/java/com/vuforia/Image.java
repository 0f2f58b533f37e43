// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A camera image: pixel format code, size and pixels.
package com.vuforia;

import java.nio.Buffer;

public class Image {

    private int format;
    private int width;
    private int height;
    private Buffer pixels;

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Buffer getPixels() {
        return pixels;
    }
}
