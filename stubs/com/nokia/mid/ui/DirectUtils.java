/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: written from the game's
 * calls, on MIDP 2.0. Pixels drawn on a screen Graphics go through an RGB image; an image made by
 * createImage keeps its own ARGB pixels, alpha included, so that getPixels can read them back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new PixelGraphics(g);
    }

    /** A mutable image that starts filled with the colour argb. */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    static class ArgbImage extends Image {
        final int width, height;
        final int[] argb;

        ArgbImage(int width, int height, int fill) {
            this.width = width;
            this.height = height;
            argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) argb[i] = fill;
        }

        public Graphics getGraphics() {
            return new ImageGraphics(this);
        }
    }

    /** The Graphics of an ArgbImage; only DirectGraphics draws on it. */
    static class ImageGraphics extends Graphics {
        final ArgbImage image;

        ImageGraphics(ArgbImage image) {
            this.image = image;
        }
    }

    static class PixelGraphics implements DirectGraphics {
        static final int FLIP_HORIZONTAL = 0x2000, FLIP_VERTICAL = 0x4000;
        final Graphics g;

        PixelGraphics(Graphics g) {
            this.g = g;
        }

        /**
         * Flips first, then turns by the manipulation's multiple of 90 degrees counter-clockwise;
         * a turn of 90 or 270 swaps the drawn width and height.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            // The format argument is ignored and every pixel is read as 4444 ARGB. Nokia's
            // drawPixels follows format and throws IllegalArgumentException for a format it does
            // not support.
            int turns = ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90) & 3;
            int outW = (turns & 1) == 0 ? width : height, outH = (turns & 1) == 0 ? height : width;
            int[] out = new int[outW * outH];
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    int px = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
                    int py = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
                    // A quarter turn takes (px, py) of a w-wide picture to (py, w - 1 - px).
                    for (int t = 0; t < turns; t++) {
                        int turned = py;
                        py = ((t & 1) == 0 ? width : height) - 1 - px;
                        px = turned;
                    }
                    int argb = expand(pixels[offset + sy * scanlength + sx]);
                    out[py * outW + px] = transparency ? argb : argb | 0xff000000;
                }
            }
            if (!(g instanceof ImageGraphics)) {
                g.drawImage(Image.createRGBImage(out, outW, outH, true), x, y,
                            Graphics.TOP | Graphics.LEFT);
                return;
            }
            ArgbImage image = ((ImageGraphics) g).image;
            for (int row = 0; row < outH; row++) {
                for (int col = 0; col < outW; col++) {
                    int dx = x + col, dy = y + row;
                    if (dx >= 0 && dy >= 0 && dx < image.width && dy < image.height) {
                        int i = dy * image.width + dx;
                        image.argb[i] = over(out[row * outW + col], image.argb[i]);
                    }
                }
            }
        }

        /** Reads an image made by createImage back as ARGB 4444, keeping the top four bits. */
        public void getPixels(short[] pixels, int offset, int scanlength,
                              int x, int y, int width, int height, int format) {
            // Only a Graphics from createImage can be read here, and any other fails this cast,
            // whereas Nokia's getPixels takes any Graphics. format is ignored, as in drawPixels.
            ArgbImage image = ((ImageGraphics) g).image;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = image.argb[(y + row) * image.width + x + col];
                    pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xf000)
                            | ((c >> 12) & 0x0f00) | ((c >> 8) & 0x00f0) | ((c >> 4) & 0x000f));
                }
            }
        }

        /** 0xARGB to 0xAARRGGBB: each four-bit value v becomes v * 0x11. */
        static int expand(short pixel) {
            int argb = 0;
            for (int shift = 0; shift < 16; shift += 4) {
                argb |= (((pixel >> shift) & 0xf) * 0x11) << (shift * 2);
            }
            return argb;
        }

        /** Source-over blending of src on dst. */
        static int over(int src, int dst) {
            int sa = src >>> 24, da = (dst >>> 24) * (255 - sa) / 255, a = sa + da;
            if (a == 0) return 0;
            int argb = a << 24;
            for (int shift = 0; shift < 24; shift += 8) {
                argb |= ((((src >> shift) & 0xff) * sa + ((dst >> shift) & 0xff) * da) / a) << shift;
            }
            return argb;
        }
    }
}
