package com.evvorix.imagerecognition.utils;

import com.vuforia.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The size and a direct copy of the pixels of an image, ready to upload as a GL texture.
 */
public class Texture {

    public int mWidth;
    public int mHeight;
    public Buffer mData;

    public static Texture loadTextureFromImage(Image image) {
        Texture texture = new Texture();
        texture.mWidth = image.getWidth();
        texture.mHeight = image.getHeight();
        ByteBuffer pixels = ((ByteBuffer) image.getPixels()).duplicate();
        pixels.rewind();
        ByteBuffer data = ByteBuffer.allocateDirect(pixels.remaining()).order(ByteOrder.nativeOrder());
        data.put(pixels);
        data.rewind();
        texture.mData = data;
        return texture;
    }
}
