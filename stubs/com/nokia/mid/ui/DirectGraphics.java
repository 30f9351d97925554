/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: written from the game's
 * calls. DirectUtils.getDirectGraphics gives the implementation.
 */
package com.nokia.mid.ui;

/**
 * Only the two pixel methods are declared. Nokia's interface also has image, polygon and triangle
 * drawing and ARGB colour methods.
 */
public interface DirectGraphics {

    /** 16-bit pixels, four bits each of alpha, red, green and blue, from the high bits down. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
                   int x, int y, int width, int height, int format);
}
