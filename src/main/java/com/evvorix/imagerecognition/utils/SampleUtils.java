/*
 * Utility routines for Vuforia rendering with OpenGL ES 2.0, all static and stateless: compiling
 * and linking shader programs, mapping a screen rectangle into camera-image coordinates, building
 * an orthographic projection matrix, and creating, refilling and deleting 2D textures from a
 * Vuforia Image. The GL methods need a current GL context on the calling thread. initShader feeds
 * createProgramFromShaderSrc, and vuforiaToGLFormat decides whether createTexture and
 * substituteTextureImage can upload an image at all. Failures show up as a 0 or -1 handle or a log
 * line, not as exceptions.
 */
package com.evvorix.imagerecognition.utils;

import android.opengl.GLES20;
import android.util.Log;

import com.vuforia.Image;

public class SampleUtils
{
    /**
     * Tag for the Log.e messages written on shader compile failure, program link failure and an
     * unsupported texture format.
     */
    private static final String LOGTAG = "SampleUtils";
    
    
    private static final boolean DEBUG_GL = false;
    
    public static void checkGLError(String op) {}
    
    
    /**
     * Compiles one shader of the given type and returns its GL handle, or 0 when creation or
     * compilation fails, so callers test only against 0.
     */
    private static int initShader(int shaderType, String source)
    {
        int shader = GLES20.glCreateShader(shaderType);
        
        // glCreateShader itself returns 0 on failure, and that 0 is returned unchanged without
        // touching source or compile calls.
        if (shader != 0)
        {
            GLES20.glShaderSource(shader, source);
            
            GLES20.glCompileShader(shader);
            
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            
            // A compile status of 0 means failure: the info log is read before deleting the
            // shader, since the log is gone once the handle is deleted.
            if (compiled[0] == 0)
            {
                Log.e(LOGTAG, "Could NOT compile shader " + shaderType
                    + " : " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }
    
    
    /**
     * Builds a linked program from vertex and fragment source and returns its handle, or 0 if
     * either shader fails to compile, program creation fails or linking fails.
     */
    public static int createProgramFromShaderSrc(String vertexShaderSrc,
        String fragmentShaderSrc)
    {
        int vertShader = initShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
        int fragShader = initShader(GLES20.GL_FRAGMENT_SHADER,
            fragmentShaderSrc);
        
        // Both shaders must compile; if either is 0 no program is created and the caller gets 0.
        if (vertShader == 0 || fragShader == 0)
        {
            return 0;
        }

        int program = GLES20.glCreateProgram();

        if (program != 0)
        {
            GLES20.glAttachShader(program, vertShader);
            checkGLError("glAttchShader(vert)");
            GLES20.glAttachShader(program, fragShader);
            checkGLError("glAttchShader(frag)");
            GLES20.glLinkProgram(program);

            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            
            // On a failed link the log is written, the program is deleted and 0 is returned,
            // matching the compile-failure convention.
            if (linkStatus[0] == 0)
            {
                Log.e(LOGTAG, "Could NOT link program : "
                    + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        
        return program;
    }


    
    
    /*
     * Maps a screen position and size to camera image coordinates,
     * taking the screen and camera orientation into account.
     */
    public static void screenCoordToCameraCoord(int screenX, int screenY, int screenDX,
                                                int screenDY, int screenWidth, int screenHeight,
                                                int cameraWidth, int cameraHeight, int[] cameraX, int[] cameraY,
                                                int[] cameraDX, int[] cameraDY, int screenOrientation, int cameraOrientation )
    {
        int adjScreenX;
        int adjScreenY;
        int adjScreenDX;
        int adjScreenDY;
        int adjScreenWidth;
        int adjScreenHeight;

        // Relative rotation in degrees between the display and camera: screenOrientation counts
        // quarter turns and cameraOrientation is in degrees, e.g. 1 and 0 give 90, so
        // dispOrientation is 1; adding 360 keeps the result non-negative for camera angles up to
        // 360.
        int angle = ( (90*screenOrientation) - cameraOrientation + 360) % 360;
        int dispOrientation = angle / 90;

        // Rotates the screen point, size and dimensions into the camera's frame; cases 1 and 3
        // swap width with height and DX with DY, case 2 mirrors both axes, and any other value is
        // used as is.
        switch (dispOrientation){
            case 1:
                adjScreenX = screenHeight - screenY;
                adjScreenY = screenX;
                adjScreenWidth = screenHeight;
                adjScreenHeight = screenWidth;
                adjScreenDX = screenDY;
                adjScreenDY = screenDX;
                break;
            case 2:
                adjScreenX = screenWidth - screenX;
                adjScreenY = screenHeight - screenY;
                adjScreenWidth = screenWidth;
                adjScreenHeight = screenHeight;
                adjScreenDX = screenDX;
                adjScreenDY = screenDY;
                break;
            case 3:
                adjScreenX = screenY;
                adjScreenY = screenWidth - screenX;
                adjScreenWidth = screenHeight;
                adjScreenHeight = screenWidth;
                adjScreenDX = screenDY;
                adjScreenDY = screenDX;
                break;
            case 0:
            default:
                adjScreenX = screenX;
                adjScreenY = screenY;
                adjScreenWidth = screenWidth;
                adjScreenHeight = screenHeight;
                adjScreenDX = screenDX;
                adjScreenDY = screenDY;
                break;
        }


        // The camera image is fitted so it fills the adjusted screen, cropping the other axis;
        // videoAR is height over width, e.g. 480/640 = 0.75.
        float videoAR = (((float) cameraHeight) / ((float) cameraWidth));
        float scaleWidth = adjScreenWidth;
        float scaleHeight = adjScreenHeight;

        float coordX;
        float coordY;
        // now map Position coordinates
        if (videoAR < scaleHeight / scaleWidth)
        {
            // Video is taller than Screen:
            // the video is scaled to the screen height and centered horizontally
            scaleWidth = scaleHeight / videoAR;
            // Example: camera 640x480, screen 1080x1920: 0.75 < 1.78, so scaleWidth = 1920/0.75 =
            // 2560 and coordX = x + 740; x = 0 then gives cameraX = 740/2560*640 = 185.
            coordX = adjScreenX + (scaleWidth - adjScreenWidth) / 2.0f;
            coordY = adjScreenY;
        }
        else
        {
            // Video is wider than Screen:
            // the video is scaled to the screen width and centered vertically
            scaleHeight = videoAR * scaleWidth;
            // Example: camera 640x480, screen 1920x1080: 0.75 is not below 0.5625, so scaleHeight
            // = 0.75*1920 = 1440 and coordY = y + 180; y = 0 then gives cameraY = 180/1440*480 =
            // 60.
            coordY = adjScreenY + (scaleHeight - adjScreenHeight) / 2.0f;
            coordX = adjScreenX;
        }

        // Each result goes into element 0 of its array, and a null or empty array is skipped, so a
        // caller can ask for only the outputs it needs; values are truncated towards zero by the
        // int cast.
        if (null!=cameraX && cameraX.length>0)
            cameraX[0] = (int) (coordX / scaleWidth * cameraWidth);
        if (null!=cameraY && cameraY.length>0)
            cameraY[0] = (int) (coordY / scaleHeight * cameraHeight);
        if (null!=cameraDX && cameraDX.length>0)
            cameraDX[0] = (int) (adjScreenDX / scaleWidth * cameraWidth);
        if (null!=cameraDY && cameraDY.length>0)
            cameraDY[0] = (int) (adjScreenDY / scaleHeight * cameraHeight);

    }


    
    /**
     * Returns a 16-element orthographic projection in OpenGL column-major order, with the
     * translation in elements 12 to 14; e.g. left -1, right 1 gives mat[0] = 1 and nX = 0. Equal
     * left and right, bottom and top, or near and far divide by zero.
     */
    public static float[] getOrthoMatrix(float nLeft, float nRight,
            float nBottom, float nTop, float nNear, float nFar)
    {
        float nWidth = nRight - nLeft;
        float nHeight = nTop - nBottom;
        // nDepth is near minus far, so mat[10] is -2/(far-near), which flips z as an OpenGL ortho
        // matrix does.
        float nDepth = nNear - nFar;
        float nX = -(nRight + nLeft) / nWidth;
        float nY = -(nTop + nBottom) / nHeight;
        float nZ = -(nFar + nNear) / (nFar - nNear);
        float[] mat = new float[16];
        mat[0] = 2.0f / nWidth;
        mat[1] = mat[2] = mat[3] = 0.0f;
        
        mat[4] = 0.0f;
        mat[5] = 2.0f / nHeight;
        mat[6] = mat[7] = 0.0f;
        
        mat[8] = mat[9] = 0.0f;
        mat[10] = 2.0f / nDepth;
        mat[11] = 0.0f;
        mat[12] = nX;
        mat[13] = nY;
        mat[14] = nZ;
        mat[15] = 1.0f;
        
        return mat;
    }
    
    
    /**
     * Maps a Vuforia image format code to a GL format and pixel type, written into glFormat[0] and
     * glFormat[1]; glFormat needs at least two elements.
     */
    private static void vuforiaToGLFormat(int vuforiaFormat, int[] glFormat)
    {
        // Both slots start as GL_INVALID_ENUM so an unlisted code leaves them invalid, which is
        // the signal callers check before uploading.
        glFormat[0] = GLES20.GL_INVALID_ENUM;
        glFormat[1] = GLES20.GL_INVALID_ENUM;
        switch (vuforiaFormat)
        {
            case 1 :
                glFormat[0] = GLES20.GL_RGB;
                glFormat[1] = GLES20.GL_UNSIGNED_SHORT_5_6_5;
                break;
            case 2 :
                glFormat[0] = GLES20.GL_RGB;
                glFormat[1] = GLES20.GL_UNSIGNED_BYTE;
                break;
            case 4 :
                glFormat[0] = GLES20.GL_LUMINANCE;
                glFormat[1] = GLES20.GL_UNSIGNED_BYTE;
                break;
            case 16 :
                glFormat[0] = GLES20.GL_RGBA;
                glFormat[1] = GLES20.GL_UNSIGNED_BYTE;
                break;
            default :
                break;
        }
    }
    
    
    
    
    /**
     * Overwrites the whole level-0 content of an existing texture with the image pixels; the
     * texture must already hold at least the image's width and height in a matching format, or GL
     * rejects the update.
     */
    public static void substituteTextureImage(int OGLTextureID, Image image)
    {
        // Upload the image pixels to the OpenGL texture
        int[] glFormat = new int[2];
        vuforiaToGLFormat(image.getFormat(), glFormat);
        if (glFormat[0] != GLES20.GL_INVALID_ENUM
                && glFormat[1] != GLES20.GL_INVALID_ENUM)
        {
            // For this texture, we are overriding the full content
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OGLTextureID);
            // Uploads at offset 0,0 for the full image size, then unbinds so later GL code does
            // not change this texture by accident.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0,
                    image.getWidth(), image.getHeight(), glFormat[0],
                    glFormat[1], image.getPixels());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        else
        {
            Log.e(LOGTAG, "Invalid GL enum for texture substitution");
        }
    }
    
    
    /**
     * Creates a new texture from the image and returns its GL name, or -1 when the image format
     * has no GL mapping; the returned name is owned by the caller and is freed with deleteTexture.
     */
    public static int createTexture(Image image)
    {
        Texture texture = Texture.loadTextureFromImage(image);
        
        // Create and configure the OpenGL ES texture:
        int[] obj = new int[] { -1 };
        
        // Linear min and mag filters are set because no mipmaps are generated; a mipmapped min
        // filter would leave the texture incomplete.
        GLES20.glGenTextures(1, obj, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, obj[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        
        int nformat = image.getFormat();
        int[] glFormat = new int[2];
        vuforiaToGLFormat(nformat, glFormat);

        if (glFormat[0] != GLES20.GL_INVALID_ENUM
                && glFormat[1] != GLES20.GL_INVALID_ENUM)
        {
            // The internal format equals the pixel format, as OpenGL ES 2.0 requires; size and
            // pixel data come from the Texture object while format and type come from the image.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                    glFormat[0], texture.mWidth, texture.mHeight, 0, glFormat[0],
                    glFormat[1], texture.mData);
        }
        else
        {
            // On an unsupported format the texture just generated is unbound and deleted so its
            // name is not leaked, and -1 is returned.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glDeleteTextures(1, obj, 0);
            return -1;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        
        return obj[0];
    }
    
    /**
     * Deletes one texture name, wrapping it in the one-element array that glDeleteTextures
     * expects.
     */
    public static void deleteTexture(int obj)
    {
        int[] objs = new int[] { obj };
        GLES20.glDeleteTextures(1, objs, 0);
    }
    
}
