package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws through a
 * MIDP 2 Graphics: a flip comes first, then the rotation, which turns counter-clockwise.
 */
public class DirectGraphics {
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        if ((manipulation & FLIP_VERTICAL) == 0) {
            switch (manipulation) {
                case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
                case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
                case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
                default: transform = Sprite.TRANS_NONE; break;
            }
        } else {
            switch (manipulation & ~FLIP_VERTICAL) {
                case ROTATE_90: transform = Sprite.TRANS_MIRROR_ROT90; break;
                case ROTATE_180: transform = Sprite.TRANS_MIRROR; break;
                case ROTATE_270: transform = Sprite.TRANS_MIRROR_ROT270; break;
                default: transform = Sprite.TRANS_MIRROR_ROT180; break;
            }
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Reads the ARGB pixels of the image that this Graphics draws into.
     */
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        ((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
    }
}
