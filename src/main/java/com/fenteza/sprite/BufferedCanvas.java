package com.fenteza.sprite;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>A full-screen canvas that draws into an off-screen
 * back buffer and copies that buffer to the screen
 * when it is painted.
 */

public abstract class BufferedCanvas extends FullCanvas {

     /**
      * Bit masks for key states.
      */
     public static final int KEY_UP_BIT = 1 << 1,
             KEY_RIGHT_BIT = 1 << 6,
             KEY_LEFT_BIT = 1 << 5,
             KEY_DOWN_BIT = 1 << 2,
             KEY_FIRE_BIT = 1 << 8,
             KEY_GAME_A_BIT = 1 << 9,
             KEY_GAME_B_BIT = 1 << 10,
             KEY_GAME_C_BIT = 1 << 11,
             KEY_GAME_D_BIT = 1 << 12;
     /**
      * Key codes of special device keys.
      */
     public static final int KEY_UP = -1,
             KEY_DOWN = -2,
             KEY_LEFT = -3,
             KEY_RIGHT = -4,
             KEY_SOFT_LEFT = -6,
             KEY_SOFT_RIGHT = -7,
             KEY_FIRE = -5;
     /**
      * Static, so all instances share the size of the most recently constructed canvas, which
      * getBufferGraphics uses.
      */
     private static int canvasHeight;
     private static int canvasWidth;
     private Image backBuffer;

     /**
      * <p>Constructs a new <CODE>BufferedCanvas</CODE> with a
      * back buffer of the same size as the canvas.
      */
     public BufferedCanvas() {
          this(false);
     }

     /**
      * <p>Constructs a new <CODE>BufferedCanvas</CODE> with a
      * back buffer of the same size as the canvas.
      *
      * @param genuineEventThread Unused.
      */
     protected BufferedCanvas(boolean genuineEventThread) {
          super();
          canvasHeight = this.getHeight();
          canvasWidth = this.getWidth();
          // A buffer exists from the start, so paint can run before the first getBufferGraphics
          // call.
          backBuffer = Image.createImage(canvasWidth, canvasHeight);
     }

     /**
      * <p>Replaces the back buffer with a new blank image
      * of the canvas size and returns a <CODE>Graphics</CODE>
      * object for drawing into it.
      *
      * @return Graphics for double buffering.
      */
     protected Graphics getBufferGraphics() {
          // Each call allocates a new blank image; Graphics objects from earlier calls keep
          // drawing into the old buffer, which paint no longer shows. Draw a whole frame with the
          // result of one call.
          backBuffer = Image.createImage(canvasWidth, canvasHeight);
          return backBuffer.getGraphics();
     }

     /**
      * <p>Returns the key states. This implementation
      * always returns 0.
      *
      * @return The key states.
      */
     public int getKeyStates() {
          return 0;
     }

     /**
      * <p>Draws the back buffer onto the screen.
      *
      * @param g The graphics of the screen.
      */
     public void paint(Graphics g) {
          // Drawn at the origin without scaling.
          g.drawImage(backBuffer, 0, 0,
                  Graphics.TOP | Graphics.LEFT);
     }

     /**
      * Requests a repaint of a portion of the screen.
      *
      * @param x      The x coordinate of the upper-left
      *               corner of the rectangle to be
      *               refreshed.
      * @param y      The y coordinate of the upper-left
      *               corner of the rectangle to be
      *               refreshed.
      * @param width  The width of the rectangle to be
      *               refreshed.
      * @param height The height of the rectangle to be
      *               refreshed.
      */
     public void refreshRegion(final int x,
                               final int y,
                               final int width,
                               final int height) {
          repaint(x, y, width, height);
     }

     /**
      * Requests a repaint of the entire screen.
      */
     public void refreshScreen() {
          repaint();
     }
}
