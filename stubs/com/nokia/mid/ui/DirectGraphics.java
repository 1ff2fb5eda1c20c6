/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the pixel formats and
 * the drawPixels/getPixels calls the game makes, done with MIDP 2.0's drawRGB. MIDP 2.0 cannot read
 * pixels back from a Graphics, so getPixels gives transparent pixels.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws 8888 pixels; without transparency the alpha is taken as opaque. */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        if (!transparency) {
            int[] opaque = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    opaque[row * width + col] = pixels[offset + row * scanlength + col] | 0xff000000;
                }
            }
            pixels = opaque;
            offset = 0;
            scanlength = width;
        }
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, true);
    }

    /** Draws 4444 pixels, expanded to 8888. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int c = ((p & 0xf000) << 16) | ((p & 0x0f00) << 12) | ((p & 0x00f0) << 8) | ((p & 0x000f) << 4);
                argb[row * width + col] = (c | c >>> 4) | (transparency ? 0 : 0xff000000);
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }

    /** Reads 8888 pixels; MIDP 2.0 has no way to read a Graphics, so the area reads as transparent. */
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                          int format) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                pixels[offset + row * scanlength + col] = 0;
            }
        }
    }

    /** Reads 4444 pixels; MIDP 2.0 has no way to read a Graphics, so the area reads as transparent. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                          int format) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                pixels[offset + row * scanlength + col] = 0;
            }
        }
    }
}
