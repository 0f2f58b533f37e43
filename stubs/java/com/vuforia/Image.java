// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A camera image: pixel format code, size and pixels.
package com.vuforia;

import java.nio.Buffer;

public class Image {

    private final int format;
    private final int width;
    private final int height;
    private final Buffer pixels;

    Image(int format, int width, int height, Buffer pixels) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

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
