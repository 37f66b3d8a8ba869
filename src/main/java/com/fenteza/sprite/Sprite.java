package com.fenteza.sprite;

import com.fenteza.ui.io.ImageSlicer;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>A <CODE>Sprite</CODE> is a graphical object
 * composed of one or several frames, a rectangular
 * collision region, a rectangular bounding box and
 * a transform. The bounding box bounds the 
 * transformed frame.
 * <p>
 * The frames of the <CODE>Sprite</CODE> are either
 * given as an array of images or derived by segmenting
 * a source image. In the latter case the source image
 * is "sliced and diced" into equal image-space rectangles
 * of a specified width and height.
 * <p>
 * Pixel-level collision tests read pixels in the
 * 8888 ARGB format and treat a pixel with a non-zero
 * alpha value as opaque.
 */

public class Sprite extends Layer {
     /**
      * Each transform value is a mix of the three bits tested in pixelsOverlap: ROTATE_FLAG,
      * MIRROR_FLAG and FLIP_FLAG. For example TRANS_ROT90 is 0x5, ROTATE_FLAG | FLIP_FLAG, and
      * TRANS_ROT270 is 0x6, ROTATE_FLAG | MIRROR_FLAG. Changing a value changes how pixel tests
      * walk the pixel buffers.
      */
     public static final int TRANS_NONE = 0x0;
     public static final int TRANS_ROT90 = 0x5;
     public static final int TRANS_ROT180 = 0x3;
     public static final int TRANS_MIRROR = 0x2;
     public static final int TRANS_MIRROR_ROT90 = 0x7;
     public static final int TRANS_MIRROR_ROT180 = 0x1;
     public static final int TRANS_MIRROR_ROT270 = 0x4;
     public static final int TRANS_ROT270 = 0x6;
     /**
      * When set, pixelsOverlap walks a row of the overlap down a column of the pixel buffer.
      */
     private static final int ROTATE_FLAG = 0x4;
     /**
      * Without ROTATE_FLAG this reverses the order within each row of the overlap; with it, the
      * order of the rows.
      */
     private static final int MIRROR_FLAG = 0x2;
     /**
      * Without ROTATE_FLAG this reverses the order of the rows; with it, the order within each
      * row.
      */
     private static final int FLIP_FLAG = 0x1;
     private static final int ALPHA_MASK = 0xff000000;
     /**
      * Pixel collision tests read from this image at the coordinates in frameXs and frameYs.
      */
     Image sourceImage;
     int frameCount;
     /**
      * Top-left corner of each frame inside sourceImage, indexed by frame number and filled row by
      * row by initFromImage.
      */
     int[] frameXs;
     int[] frameYs;
     /**
      * Size of one untransformed frame; the layer's width and height swap with these under
      * quarter-turn transforms.
      */
     int frameWidth;
     int frameHeight;
     /**
      * Frame numbers in play order, each in [0, frameCount); sequenceIndex points into this array.
      */
     int[] sequence;
     private int sequenceIndex;
     /**
      * While true, initFromImage keeps the sequence array instead of rebuilding the default one.
      */
     private boolean customSequence;
     /**
      * Reference pixel in untransformed frame space; transforms and setImage keep its screen
      * position fixed.
      */
     int refPixelX;
     int refPixelY;
     /**
      * Collision rectangle in untransformed frame space; updateBounds maps it into boundX, boundY,
      * boundWidth and boundHeight.
      */
     int collisionX;
     int collisionY;
     int collisionWidth;
     int collisionHeight;
     /**
      * applyTransform stores only one of the eight TRANS_ values, because getRefOffsetX throws
      * first for any other.
      */
     int transform;
     /**
      * Collision rectangle after the transform, as an offset from (x, y); it may extend outside
      * the frame, including negative offsets.
      */
     int boundX;
     int boundY;
     int boundWidth;
     int boundHeight;
     Image[] frames;

     /**
      * Constructs a new non-animated
      * <CODE>Sprite</CODE> object from
      * the specified image. The initial 
      * reference pixel position of the 
      * <CODE>Sprite</CODE> is set to 
      * (0, 0).  The <CODE>Sprite</CODE>'s 
      * collision rectangle is defined by 
      * a <CODE>x</CODE> and a <CODE>y</CODE> 
      * offset and a width and a height. Both 
      * the collision rectangle's width and 
      * height are initially set to equal 
      * width and height of the sprite and 
      * the collision rectangle's position 
      * offset (<CODE>x</CODE>, <CODE>y</CODE>) 
      * is initially set to (0, 0).
      *
      * @param   src    The source image.
      */
     public Sprite(final Image src) {
          super(src.getWidth(), src.getHeight());
          // The whole image becomes a single frame, so frameCount is 1 and the sequence is {0}.
          initFromImage(src, src.getWidth(), src.getHeight(), false);
          // The collision rectangle is set before applyTransform because updateBounds derives the
          // bounds from it.
          resetCollisionRect();
          // transform is still 0 here, so the reference offsets cancel and only the bounds and
          // size are computed.
          applyTransform(TRANS_NONE);
     }

     /**
      * Constructs a new <CODE>Sprite</CODE>
      * from the given frame images. The initial
      * reference pixel position of the 
      * <CODE>Sprite</CODE> is set to (0, 0).
      *
      * @param   frames  The frame images.
      * @param   width   The frame width.
      * @param   height  The frame height.
      * @throws  IllegalArgumentException
      * <ul>
      * <li> If <CODE>width</CODE> is less than 1.
      * <li> If <CODE>height</CODE> is less than 1.
      * </ul>
      */
     public Sprite(final Image[] frames,
                   final int width,
                   final int height) {
          // super must come first in Java, so the size is passed before it is checked.
          super(width, height);
          if (width < 1 || height < 1) {
               throw new IllegalArgumentException();
          }
          initFrames(frames, width, height, false);
          resetCollisionRect();
          applyTransform(TRANS_NONE);
     }

     /**
      * Constructs a new <CODE>Sprite</CODE>
      * from the given image. The source 
      * image is "sliced and diced" into 
      * equal image-space rectangles of the 
      * width and height specified by the 
      * <CODE>width</CODE> and <CODE>height</CODE>
      * attributes.
      *
      * @param   src     The source image.
      * @param   width   The frame width.
      * @param   height  The frame height.
      * @throws  IllegalArgumentException
      * <ul>
      * <li> If <CODE>width</CODE> is less than 1.
      * <li> If <CODE>height</CODE> is less than 1.
      * <li> If <CODE>width</CODE> do not divide evenly 
      *      into the width of the source image.
      * <li> If <CODE>height</CODE> do not divide 
      *      evenly into the height of the source image.
      * </ul>
      */
     public Sprite(final Image src,
                   final int width,
                   final int height) {
          // Example: a 64 x 32 image accepts 16 x 16 frames, while a width of 20 throws because 64
          // % 20 is 4.
          super(width, height);
          if (width < 1 || height < 1 ||
                  ((src.getWidth() % width) != 0) ||
                  ((src.getHeight() % height) != 0)) {
               throw new IllegalArgumentException();
          }
          initFromImage(src, width, height, false);
          resetCollisionRect();
          applyTransform(TRANS_NONE);
     }

     /**
      * Constructs a new <CODE>Sprite</CODE>
      * as a copy of the given <CODE>Sprite</CODE>.
      * <b>Note:</b> changes made to the resources
      * contained in the source <CODE>Sprite</CODE> 
      * are not reflected in the copy. However, both
      * <CODE>Sprite</CODE>s make reference to the 
      * same frame image resource. 
      *
      * @param   sprite  The original <CODE>Sprite</CODE> 
      *                  from which this instance is derived.
      * @throws  NullPointerException If sprite is <CODE>null</CODE>.
      */
     public Sprite(final Sprite sprite) {
          // The arguments are guarded because super must run before the null check; a null sprite
          // still ends in the NullPointerException below.
          super(sprite != null ? sprite.getWidth() : 0,
                sprite != null ? sprite.getHeight() : 0);

          if (sprite == null) {
               throw new NullPointerException();
          }

          // Copy the source image of <code>sprite</code>.
          sourceImage = Image.createImage(sprite.sourceImage);
          // The frames array itself is shared with sprite, so replacing an entry in either
          // sprite's array shows in both.
          frames = sprite.frames;

          // Make copies of the arrays of frame coordinates.
          frameCount = sprite.frameCount;
          // frameCount is copied first because setSequence below checks the entries against it.
          frameXs = new int[frameCount];
          frameYs = new int[frameCount];

          System.arraycopy(sprite.frameXs, 0, frameXs, 0, sprite.getFrameCount());
          System.arraycopy(sprite.frameYs, 0, frameYs, 0, sprite.getFrameCount());

          // Initalize the position, collision, and bounding rectangles of the copy.
          x = sprite.getX();
          y = sprite.getY();
          // The reference pixel and collision rectangle are copied before applyTransform so the
          // bounds are derived from the copied rectangle.
          refPixelX = sprite.refPixelX;
          refPixelY = sprite.refPixelY;
          collisionX = sprite.collisionX;
          collisionY = sprite.collisionY;
          collisionWidth = sprite.collisionWidth;
          collisionHeight = sprite.collisionHeight;

          // Initialize the remaining attributes of the copy.
          frameWidth = sprite.frameWidth;
          frameHeight = sprite.frameHeight;
          // applyTransform runs with this.transform still 0 and needs frameWidth and frameHeight
          // already set; the x and y shift it applies is overwritten by setPositionByRefPixel at
          // the end.
          applyTransform(sprite.transform);
          setVisible(sprite.isVisible());
          sequence = new int[sprite.getSequenceLength()];
          // setSequence copies the array and marks it custom even when sprite used the default
          // sequence; it also resets the frame index, so setFrame must follow it.
          setSequence(sprite.sequence);
          setFrame(sprite.getFrame());
          // Places the copy so its reference pixel lands on the same screen point as in sprite.
          setPositionByRefPixel(sprite.getRefPixelX(),
                  sprite.getRefPixelY());
     }

     /**
      * Sets the reference pixel location to the 
      * specified location in frame space. The reference
      * pixel location defines the anchor point of the
      * <CODE>Sprite</CODE> and is used by
      * <CODE>setPositionByRefPixel(int, int)</CODE> and
      * by transforms to reposition the <CODE>Sprite</CODE>.
      *
      * @param   x  The reference pixel X coordinate
      *             in the current sprite frame.
      * @param   y  The reference pixel Y coordinate
      *             in the current sprite frame.
      */
     public void setRefPixel(final int x,
                             final int y) {
          // Only the anchor changes; x and y stay, so getRefPixelX and getRefPixelY report a
          // different screen point afterwards.
          refPixelX = x;
          refPixelY = y;
     }

     /**
      * Changes the position of the <CODE>Sprite</CODE>,
      * as reported by <CODE>getX()</CODE> and
      * <CODE>getY()</CODE>, such that its
      * reference pixel is mapped to <CODE>refPixelX</CODE>
      * and <CODE>refPixelY</CODE> in screen space.
      *
      * @param   refPixelX The location in screen space
      *                    to which the x-coordinate of the
      *                    <CODE>Sprite</CODE>'s reference 
      *                    pixel is mapped.
      * @param   refPixelY The location in screen space
      *                    to which the y-coordinate of the
      *                    <CODE>Sprite</CODE>'s reference 
      *                    pixel is mapped.
      */
     public void setPositionByRefPixel(final int refPixelX,
                                       final int refPixelY) {
          // Example: TRANS_NONE with reference pixel (3, 4) and target (100, 50) gives x 97 and y
          // 46; under TRANS_MIRROR with frameWidth 16 the x offset is 16 - 3 - 1 = 12, so x is 88.
          x = refPixelX -
                  (getRefOffsetX(this.refPixelX,
                          this.refPixelY,
                          this.transform));
          y = refPixelY -
                  (getRefOffsetY(this.refPixelX,
                          this.refPixelY,
                          this.transform));
     }

     /**
      * Retrieves the x-coordinate of the <CODE>Sprite</CODE>'s
      * current reference pixel, as set by <CODE>setRefPixel(int, int)</CODE>,
      * in screen space.
      *
      * @return  The x-coordinate of the <CODE>Sprite</CODE>
      *          reference pixel in screen space.
      */
     public int getRefPixelX() {
          // Inverse of setPositionByRefPixel for the current position and transform.
          return x + getRefOffsetX(refPixelX, refPixelY, transform);
     }

     /**
      * Retrieves the y-coordinate of the <CODE>Sprite</CODE>'s
      * current reference pixel, as set by <CODE>setRefPixel(int, int)</CODE>,
      * in screen space.
      *
      * @return the y-coordinate of the <CODE>Sprite</CODE>
      *         reference pixel in screen space.
      */
     public int getRefPixelY() {
          return y + getRefOffsetY(refPixelX, refPixelY, transform);
     }

     /**
      * Sets the current frame to the frame indexed by
      * <CODE>sequenceIndex</CODE> of the animation sequence.
      *
      * @param   sequenceIndex The index into the frame sequence.
      * @throws IndexOutOfBoundsException
      * <ul>
      * <li> If <CODE>sequenceIndex</CODE> is negative.
      * <li> If <CODE>sequenceIndex</CODE> is greater than
      * or equal to the sequence length.
      * </ul>
      */
     public void setFrame(final int sequenceIndex) {
          // sequenceIndex indexes sequence, not the frames by number.
          if (sequenceIndex < 0 || sequenceIndex >= sequence.length) {
               throw new IndexOutOfBoundsException();
          }
          this.sequenceIndex = sequenceIndex;
     }

     /**
      * Retrieves the current frame in the animation
      * sequence index.
      *
      * @return  The current frame of the animation
      *          sequence index
      */
     public final int getFrame() {
          return sequenceIndex;
     }

     /**
      * Gets the number of frames from which this 
      * <CODE>Sprite</CODE> was created.
      *
      * @return  The number of frames from which 
      *          this <CODE>Sprite</CODE> was created.
      */
     public int getFrameCount() {
          return frameCount;
     }

     /**
      * Retrieves the number of indices in the animation
      * sequence.
      *
      * @return  Returns the number of indices in the
      *          animation sequence.
      */
     public int getSequenceLength() {
          return sequence.length;
     }

     /**
      * Advances rendering by one frame in the
      * animation sequence, wrapping to the start
      * of the sequence after its last frame.
      */
     public void nextFrame() {
          // With a sequence of length 4, index 3 wraps to 0.
          sequenceIndex = (sequenceIndex + 1) % sequence.length;
     }

     /**
      * Reverses rendering by one frame in the
      * animation sequence, wrapping to the end
      * of the sequence before its first frame.
      */
     public void previousFrame() {
          // Handled apart because Java's % keeps the sign: (0 - 1) % 4 is -1, not 3.
          if (sequenceIndex == 0) {
               sequenceIndex = sequence.length - 1;
          } else {
               sequenceIndex -= 1;
          }
     }

     /**
      * Does nothing; use
      * <CODE>paint(Graphics, int, int, int, int)</CODE>.
      */
     public final void paint(Graphics g) {
     }

     /**
      * <p>Renders the current frame of the <CODE>Sprite</CODE>
      * at its position with its transform.
      * <p>
      * The <CODE>Sprite</CODE> is drawn only if it is visible
      * and its bounds touch the region whose upper left corner
      * is <CODE>(regionX, regionY)</CODE> and whose size is
      * <CODE>regionWidth</CODE> by <CODE>regionHeight</CODE>.
      * <p>
      * <i>The <CODE>paint(Graphics, int, int, int, int)</CODE> 
      * method does not affect the <CODE>Graphics</CODE> 
      * object's clipping parameters stored within its 
      * graphics state.</i>
      * <p>
      *
      * <b>Passing <CODE>null</CODE></b> as the graphics 
      * <CODE>g</CODE> argument will result in a <CODE>NullPointerException</CODE>.
      *
      * @param   g  The graphics to render into.
      * @param   regionX  The x-coordinate of the upper left corner
      *                   of the region.
      * @param   regionY  The y-coordinate of the upper left corner
      *                   of the region.
      * @param   regionWidth  The width of the region.
      * @param   regionHeight The height of the region.
      * @throws  NullPointerException If <CODE>g</CODE> is <CODE>null</CODE>.
      */
     public final void paint(final Graphics g,
                             final int regionX,
                             final int regionY,
                             final int regionWidth,
                             final int regionHeight) {

          // Checked first so a null g fails even when the sprite is hidden or outside the region.
          if (g == null) {
               throw new NullPointerException();
          }

          DirectGraphics dg = DirectUtils.getDirectGraphics(g);

          // Comparisons are inclusive, so a sprite whose edge only touches the region's edge is
          // still drawn.
          if (this.visible &&
                  this.x + getWidth() >= regionX &&
                  this.y + getHeight() >= regionY &&
                  this.x <= regionX + regionWidth &&
                  this.y <= regionY + regionHeight) {
               // DirectGraphics rotates counter-clockwise, so the clockwise TRANS_ROT90 is drawn
               // with ROTATE_270 and TRANS_ROT270 with ROTATE_90. The frame is anchored at its
               // top-left at (x, y) for every transform.
               switch (transform) {
                    case TRANS_NONE:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 0);
                         break;
                    case TRANS_MIRROR_ROT180:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_VERTICAL |
                                         DirectGraphics.ROTATE_180);
                         break;
                    case TRANS_MIRROR:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_VERTICAL);
                         break;
                    case TRANS_ROT180:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.ROTATE_180);
                         break;
                    case TRANS_MIRROR_ROT270:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_VERTICAL |
                                         DirectGraphics.ROTATE_90);
                         break;
                    case TRANS_ROT90:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.ROTATE_270);
                         break;
                    case TRANS_ROT270:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.ROTATE_90);
                         break;
                    case TRANS_MIRROR_ROT90:
                         dg.drawImage(frames[sequence[sequenceIndex]],
                                 this.x, this.y,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_VERTICAL |
                                         DirectGraphics.ROTATE_270);
                         break;
                    // Any other transform value draws nothing.
                    default:
                         break;
               }
          }
          dg = null;

     }


     /**
      * <p>Defines a custom animation sequence, which typically includes 
      * a subset of the <CODE>Sprite</CODE>'s frames, or a fully enumerated 
      * frame sequence in a non-standard or non-arithmetic order. This 
      * custom sequence can then be traversed using the methods 
      * <CODE>setFrame()</CODE>, <CODE>nextFrame()</CODE>, and 
      * <CODE>previousFrame()</CODE>. The current frame is reset to
      * the start of the sequence.
      * <p>
      * A <CODE>null</CODE> <CODE>sequence</CODE> argument resets the 
      * sequence of the <CODE>Sprite</CODE> to the default sequence - a 
      * forward progression through all frames.
      * <p>
      * An array with zero element causes a <CODE>IllegalArgumentException</CODE>
      * to be thrown and leaves the sequence unchanged.
      * 
      * @param sequence the animation sequence.
      * @throws ArrayIndexOutOfBoundsException
      * <ul>
      * <li>If any of the elements in 
      *      <CODE>sequence</CODE> are negative.
      * <li>If any of the elements in <CODE>sequence</CODE>
      *      are greater than or equal to <CODE>frameCount</CODE>.
      * </ul>
	  * @throws IllegalArgumentException
      * <ul>
      * <li>If <CODE>sequence</CODE> contains zero elements.
      * </ul>
      */
     public void setSequence(int[] sequence) {

          // null rebuilds the default sequence: with frameCount 3 it becomes {0, 1, 2}.
          if (sequence == null) {
               this.sequenceIndex = 0;
               this.customSequence = false;
               this.sequence = new int[this.frameCount];
               for (int i = 0; i < this.frameCount; i++) {
                    this.sequence[i] = i;
               }
          } else if (sequence.length < 1) {
               throw new IllegalArgumentException();
          } else {
               // Every entry is checked before any field changes, so a rejected array leaves the
               // old sequence and frame index in place.
               for (int i = 0; i < sequence.length; i++) {
                    if (sequence[i] < 0 || sequence[i] >= this.frameCount) {
                         throw new ArrayIndexOutOfBoundsException();
                    }
               }
               this.customSequence = true;
               // The array is copied, so later changes to the caller's array do not affect the
               // animation.
               this.sequence = new int[sequence.length];
               System.arraycopy(sequence, 0, this.sequence, 0, sequence.length);
               this.sequenceIndex = 0;
          }
     }

     /**
      * <p>Sets the image and size of this <CODE>Sprite</CODE>. If the frame 
      * size of this <CODE>Sprite</CODE> is different from the previous frame
      * size, its size is immediately updated and the collision rectangle is
      * reset to the new frame size.
      * <p>
      * When replacing an image with a smaller image (smaller number of frames),
      * a custom sequence will be rejected (i.e. revert to the default
      * sequence). When replacing an image with an equal or larger image
      * (number of frames), any previously set custom sequence (set with 
      * <CODE>setSequence()</CODE>) will be kept.
      * <p>
      * The current frame index will be reset to zero only if the new image
      * has fewer frames than the previous. Otherwise it is kept.
      * <p>
      * If the frame size is modified, this method preserves the location of
      * the <CODE>Sprite</CODE>'s reference pixel in screen space. In other
      * words, the <CODE>Sprite</CODE> does not appear to move.
      * <p>
      * Receiving a <CODE>null</CODE> <CODE>image</CODE> parameter, this method 
      * throws a <CODE>NullPointerException</CODE>.
      * <p>
      *
      * @param   image  The new source image for this <CODE>Sprite</CODE>.
      * @param   frameWidth  The width of a frame in the new source image.
      * @param   frameHeight  The height of a frame in the new source image.
      * @throws  NullPointerException If <CODE>null</CODE> is passed to this
      *          method as <CODE>image</CODE>.
      * @throws  IllegalArgumentException
      * <ul>
      * <li> If <CODE>frameWidth</CODE> is less than 1.
      * <li> If <CODE>frameHeight</CODE> is less than 1.
      * <li> If <CODE>frameWidth</CODE> do not divide evenly into the width 
      *      of the source image.
      * <li> If <CODE>frameHeight</CODE> do not divide evenly into the height 
      *      of the source image.
      * </ul>
      */
     public void setImage(Image image,
                          int frameWidth,
                          int frameHeight) {

          // A null image throws NullPointerException here, at image.getWidth(). Example: a 64 x 32
          // image with 16 x 16 frames passes and gives 4 x 2 = 8 frames.
          if (frameWidth < 1 ||
                  frameHeight < 1 ||
                  ((image.getWidth() % frameWidth) != 0) ||
                  ((image.getHeight() % frameHeight) != 0)) {
               throw new IllegalArgumentException();
          }

          // A custom sequence survives only if the new image has at least as many frames, so its
          // entries, checked against the old frameCount, stay in range.
          boolean preservesequence = true;
          if (((image.getWidth() / frameWidth) *
                  (image.getHeight() / frameHeight)) < this.frameCount) {
               preservesequence = false;
               this.customSequence = false;
          }
          // With an unchanged frame size x, y, the collision rectangle and the bounds are all
          // kept.
          if (this.frameWidth != frameWidth || this.frameHeight != frameHeight) {
               // The reference pixel's screen point is taken before initFromImage changes
               // frameWidth and frameHeight, which getRefOffsetX and getRefOffsetY read.
               int sx = x + getRefOffsetX(refPixelX, refPixelY, transform);
               int sy = y + getRefOffsetY(refPixelX, refPixelY, transform);
               setWidth(frameWidth);
               setHeight(frameHeight);
               initFromImage(image, frameWidth, frameHeight, preservesequence);
               // resetCollisionRect copies width and height, so it follows setWidth and setHeight.
               resetCollisionRect();
               // Recomputed with the new frame size so the reference pixel stays at (sx, sy) and
               // the sprite does not appear to move.
               x = sx - getRefOffsetX(refPixelX, refPixelY, transform);
               y = sy - getRefOffsetY(refPixelX, refPixelY, transform);
               // The bounds are derived again from the reset collision rectangle; for a rotated
               // transform this also swaps width and height back.
               updateBounds(transform);
          } else {
               initFromImage(image, frameWidth, frameHeight, preservesequence);
          }

          image = null;
     }

     /**
      * <p>Sets the collision rectangle that defines the location and 
      * size of the non-transparent (area that might collide) part in 
      * frame space. The area outside this rectangle is considered transparent. 
      * The initial size and location of the collision rectangle is equal
      * to the size of a frame and located at (0, 0).
      * <p>
      * The <CODE>collisionX</CODE> and the <CODE>collisionY</CODE> parameters 
      * define the collision rectangle's location in frame space.
      * <CODE>collisionX</CODE> and <CODE>collisionY</CODE> may assume any
      * positive or negative values.
      * <p>
      * The <CODE>collisionWidth</CODE> and <CODE>collisionHeight</CODE> 
      * parameters specify the size of the collision rectangle. Negative
      * values are not allowed for the two parameters. A collision rectangle of 
      * zero width or height is always considered to be empty.
      *
      * @param   collisionX  The collision area top-left X
      *                      coordinate in sprite frame space.
      * @param   collisionY  The collision area top-left Y
      *                      coordinate in sprite frame space.
      * @param   collisionWidth  The collision rectangle width.
      * @param   collisionHeight The collision rectangle height.
      * @throws  IllegalArgumentException
      * <ul>
      * <li> If <CODE>collisionWidth</CODE> is negative.
      * <li> If <CODE>collisionHeight</CODE> is negative.
      * </ul>
      */
     public void setCollisionRect(final int collisionX,
                                  final int collisionY,
                                  final int collisionWidth,
                                  final int collisionHeight) {
          if (collisionWidth < 0 || collisionHeight < 0) {
               throw new IllegalArgumentException();
          }
          this.collisionX = collisionX;
          this.collisionY = collisionY;
          this.collisionWidth = collisionWidth;
          this.collisionHeight = collisionHeight;

          // With the current transform both reference offsets are equal, so x and y stay put and
          // only the bounds are recomputed.
          applyTransform(transform);
     }

     /** 
      * Change the current transform.
      * The position is adjusted so that the reference pixel
      * stays at the same location in screen space.
      *
      * @param   transform   The new transform to be set.
      */
     public void setTransform(int transform) {
          // An unsupported value throws IllegalArgumentException and leaves position, bounds and
          // transform unchanged.
          applyTransform(transform);
     }

     /**
      * <p>Determines whether this <CODE>Sprite</CODE> overlaps with the 
      * <CODE>sprite</CODE> passed in as parameter.
      * <p>
      * If <CODE>pixelLevel</CODE> is <CODE>false</CODE>, two <CODE>Sprite</CODE>s 
      * are considered to overlap if their transformed collision rectangles
      * overlap in a non-zero area.
      * <p>
      * If <CODE>pixelLevel</CODE> is <CODE>true</CODE>,
      * the pixels of both source images in the overlapping region
      * are read. Collision occurs when at least one opaque pixel
      * of this <CODE>Sprite</CODE> coincides with at least one
      * opaque pixel of the <CODE>sprite</CODE> passed in as parameter.
      * <p>
      * <i>Two <CODE>Sprite</CODE>s do <UL>not</UL> collide if 
      * at least one of them is invisible, that is, if its 
      * <CODE>Visible</CODE> property is <CODE>false</CODE>.</i>
      * <p>
      * <b>Passing <CODE>null</CODE></b> as <CODE>sprite</CODE> argument
      * will result in a <CODE>NullPointerException</CODE>.
      *
      * @param   sprite    The <CODE>Sprite</CODE> to test for overlap with.
      * @param   pixelLevel If <CODE>true</CODE>, test for collision 
      *                     at the pixel level, otherwise, test for 
      *                     collision based on the rectangular bounds 
      *                     of the <CODE>Sprite</CODE> objects.
      * @throws  NullPointerException If
      *          <CODE>sprite</CODE> is <CODE>null</CODE>.
      * @return  Returns <CODE>true</CODE> if this 
      *          <CODE>Sprite</CODE> collides with the 
      *          sprite supplied to this method, else 
      *          returns <CODE>false</CODE>.
      */
     public final boolean collidesWithSprite(Sprite sprite,
                                             boolean pixelLevel) {

          // A null sprite fails here with NullPointerException.
          if (!sprite.visible || !visible) {
               return false;
          }

          // Screen rectangles of both transformed collision rectangles; right and bottom edges are
          // exclusive.
          int x1 = sprite.x + sprite.boundX;
          int y1 = sprite.y + sprite.boundY;
          int x2 = x1 + sprite.boundWidth;
          int y2 = y1 + sprite.boundHeight;

          int wx1 = this.x + this.boundX;
          int wy1 = this.y + this.boundY;
          int wx2 = wx1 + this.boundWidth;
          int wy2 = wy1 + this.boundHeight;

          // Rectangles that only share an edge do not collide.
          if (!rectsOverlap(x1, y1, x2, y2, wx1, wy1, wx2, wy2)) {
               return false;
          }

          if (pixelLevel) {
               // Pixels exist only inside the frame, so for the pixel test each collision
               // rectangle is clipped to its sprite's transformed frame area (x, y, width,
               // height).
               if (this.boundX < 0) {
                    wx1 = this.x;
               }
               if (this.boundY < 0) {
                    wy1 = this.y;
               }
               if (this.boundX + this.boundWidth > this.width) {
                    wx2 = this.x + this.width;
               }
               if (this.boundY + this.boundHeight > this.height) {
                    wy2 = this.y + this.height;
               }
               if (sprite.boundX < 0) {
                    x1 = sprite.x;
               }
               if (sprite.boundY < 0) {
                    y1 = sprite.y;
               }
               if (sprite.boundX + sprite.boundWidth > sprite.width) {
                    x2 = sprite.x + sprite.width;
               }
               if (sprite.boundY + sprite.boundHeight > sprite.height) {
                    y2 = sprite.y + sprite.height;
               }
               // Clipping can remove the overlap, so it is tested again.
               if (!rectsOverlap(x1, y1, x2, y2, wx1, wy1, wx2, wy2)) {
                    return false;
               }

               // The overlap takes the larger left and top edges and the smaller right and bottom
               // edges. Example: [10, 30) and [20, 40) give [20, 30), width 10.
               int olX1 = (wx1 < x1 ? x1 : wx1);
               int olX2 = (wx2 < x2 ? wx2 : x2);
               int olY1 = (wy1 < y1 ? y1 : wy1);
               int olY2 = (wy2 < y2 ? wy2 : y2);
               int olWidth = Math.abs(olX2 - olX1);
               int olHeight = Math.abs(olY2 - olY1);

               // Each sprite maps the same screen overlap into its own source image coordinates,
               // following its own transform and current frame.
               int actY1 = frameScreenY(olX1, olY1, olX2, olY2);
               int actX1 = frameScreenX(olX1, olY1, olX2, olY2);
               int actX2 = sprite.frameScreenX(olX1, olY1, olX2, olY2);
               int actY2 = sprite.frameScreenY(olX1, olY1, olX2, olY2);

               return pixelsOverlap(actX1,
                       actY1,
                       actX2,
                       actY2,
                       sourceImage,
                       transform,
                       sprite.sourceImage,
                       sprite.transform,
                       olWidth,
                       olHeight);
          } else {
               return true;
          }
     }

     /**
      * <p>Determines if the non-transparent (collidable) portion
      * of this <CODE>Sprite</CODE> collides with the non-transparent 
      * (collidable) portions of the <CODE>mask</CODE> passed in as parameter.
      * The location and transform of the <CODE>Sprite</CODE> is taken into 
      * account.
      * <p>
      * If <CODE>pixelLevel</CODE> is <CODE>false</CODE>, this <CODE>Sprite
      * </CODE> and the <CODE>mask</CODE> are considered to collide if at least 
      * one non-empty cell in the <CODE>mask</CODE> intersects with the 
      * transformed collision rectangle of the <CODE>Sprite</CODE>.
      * <p>
      * If <CODE>pixelLevel</CODE> is <CODE>true</CODE>, this <CODE>Sprite</CODE> 
      * and the <CODE>mask</CODE> are considered to collide if at least one  
      * opaque pixel of the <CODE>Sprite</CODE> coincides with at least one 
      * opaque pixel of a non-empty cell of the <CODE>mask</CODE> that 
      * it overlaps with.
      * <p>
      * <i>A <CODE>Sprite</CODE> and a <CODE>TiledLayer</CODE> do not collide if 
      * at least one of them is invisible, that is, if its 
      * <CODE>visible</CODE> property is <CODE>false</CODE>.</i>
      * <p>
      * <b>Passing <CODE>null</CODE></b> as <CODE>mask</CODE> argument will 
      * result in a <CODE>NullPointerException</CODE>.
      *
      * @param   mask   The mask to test for overlap with.
      * @param   pixelLevel If <CODE>true</CODE>, test for collision at the 
      *                     pixel level, otherwise, test for collision at the 
      *                     cell level.
      * @throws  NullPointerException If
      *          <CODE>mask</CODE> is <CODE>null</CODE>.
      * @return  Returns <CODE>true</CODE> if this 
      *          <CODE>Sprite</CODE> collides with the
      *          <CODE>mask</CODE>, otherwise returns
      *          <CODE>false</CODE>.
      */
     public final boolean collidesWithMask(TiledLayer mask,
                                           boolean pixelLevel) {
          // A null mask fails here with NullPointerException.
          if (!mask.visible || !visible) {
               return false;
          }

          // The mask's rectangle covers its whole grid, including empty cells, which are skipped
          // below.
          int mx1 = mask.x;
          int my1 = mask.y;
          int mx2 = mx1 + mask.width;
          int my2 = my1 + mask.height;

          int cellW = mask.getCellWidth();
          int cellH = mask.getCellHeight();

          int wx1 = this.x + this.boundX;
          int wy1 = this.y + this.boundY;
          int wx2 = wx1 + this.boundWidth;
          int wy2 = wy1 + this.boundHeight;

          int cols = mask.getColumns();
          int rows = mask.getRows();

          if (!rectsOverlap(mx1, my1, mx2, my2, wx1, wy1, wx2, wy2)) {
               return false;
          }

          // Range of cells touched by the sprite's rectangle. Right and bottom edges are
          // exclusive, hence the - 1. Example: mask at x 0 with cellW 16: sprite [20, 40) gives
          // cells 1 to 2, while [20, 32) gives only cell 1. Edges beyond the mask clamp to 0 and
          // cols - 1.
          int cellX1 = wx1 <= mx1 ? 0 : (wx1 - mx1) / cellW;
          int cellY1 = wy1 <= my1 ? 0 : (wy1 - my1) / cellH;
          int cellX2 = wx2 < mx2 ? (wx2 - 1 - mx1) / cellW : cols - 1;
          int cellY2 = wy2 < my2 ? (wy2 - 1 - my1) / cellH : rows - 1;

          if (!pixelLevel) {
               for (int celly = cellY1; celly <= cellY2; celly++) {
                    for (int cellx = cellX1; cellx <= cellX2; cellx++) {
                         // Cell value 0 counts as empty; any other value is a hit without looking
                         // at pixels.
                         if (mask.getCell(cellx, celly) != 0) {
                              return true;
                         }
                    }
               }
               return false;
          }

          // Pixels exist only inside the frame, so the rectangle is clipped to the sprite's
          // transformed frame area before reading pixels.
          if (this.boundX < 0) {
               wx1 = this.x;
          }
          if (this.boundY < 0) {
               wy1 = this.y;
          }
          if (this.boundX + this.boundWidth > this.width) {
               wx2 = this.x + this.width;
          }
          if (this.boundY + this.boundHeight > this.height) {
               wy2 = this.y + this.height;
          }
          if (!rectsOverlap(mx1, my1, mx2, my2, wx1, wy1, wx2, wy2)) {
               return false;
          }

          // The cell range is recomputed for the clipped rectangle.
          cellX1 = wx1 <= mx1 ? 0 : (wx1 - mx1) / cellW;
          cellY1 = wy1 <= my1 ? 0 : (wy1 - my1) / cellH;
          cellX2 = wx2 < mx2 ? (wx2 - 1 - mx1) / cellW : cols - 1;
          cellY2 = wy2 < my2 ? (wy2 - 1 - my1) / cellH : rows - 1;

          // actY1 and actY2 are the screen top and exclusive bottom of the current cell row,
          // advanced by cellH together with celly; actX1 and actX2 do the same per column.
          for (int celly = cellY1, actY1 = my1 + cellY1 * cellH, actY2 = actY1 + cellH;
               celly <= cellY2;
               celly++, actY1 += cellH, actY2 += cellH) {

               for (int cellx = cellX1, actX1 = mx1 + cellX1 * cellW, actX2 = actX1 + cellW;
                    cellx <= cellX2;
                    cellx++, actX1 += cellW, actX2 += cellW) {

                    int idx = mask.getCell(cellx, celly);
                    if (idx != 0) {
                         // Intersection of the current cell with the sprite's clipped rectangle.
                         int x1 = (wx1 < actX1 ? actX1 : wx1);
                         int y1 = (wy1 < actY1 ? actY1 : wy1);
                         int x2 = (wx2 < actX2 ? wx2 : actX2);
                         int y2 = (wy2 < actY2 ? wy2 : actY2);

                         // Keeps x1 <= x2 and y1 <= y2 so the width and height passed below are
                         // not negative.
                         if (x1 > x2) {
                              int t = x1;
                              x1 = x2;
                              x2 = t;
                         }
                         if (y1 > y2) {
                              int t = y1;
                              y1 = y2;
                              y2 = t;
                         }

                         // The tile's pixels are read from mask.image at mask.tileX[idx] and
                         // mask.tileY[idx] plus the offset inside the cell, with no transform.
                         if (pixelsOverlap(frameScreenX(x1, y1, x2, y2),
                                 frameScreenY(x1, y1, x2, y2),
                                 (mask.tileX[idx] + (x1 - actX1)),
                                 (mask.tileY[idx] + (y1 - actY1)),
                                 sourceImage,
                                 transform,
                                 mask.image,
                                 0,
                                 x2 - x1,
                                 y2 - y1)) {

                              return true;
                         }
                    }
               }
          }
          return false;
     }

     /**
     * <p>Determines if the non-transparent (collidable) portion
     * of this <CODE>Sprite</CODE> collides with the given image
     * placed at (<CODE>x, y</CODE>).
     * The location and transform of the <CODE>Sprite</CODE> is 
     * taken into account.
     * <p>
     * If <CODE>pixelLevel</CODE> is <CODE>false</CODE>, this <CODE>Sprite
     * </CODE> and the <CODE>image</CODE> are considered to collide if the
     * <CODE>Sprite</CODE>'s transformed collision rectangle and the image
     * rectangle defined by its location (<CODE>x, y</CODE>), its width and 
     * its height overlap in a non-zero area.
     * <p>
     * If <CODE>pixelLevel</CODE> is <CODE>true</CODE>, this <CODE>Sprite</CODE> 
     * and the <CODE>image</CODE> are considered to collide if at least one 
     * opaque pixel of the <CODE>Sprite</CODE> coincides with at least one
     * opaque pixel of the <CODE>image</CODE>.
     * <p>
     * <i>The <CODE>Sprite</CODE> and <CODE>image</CODE> do not collide if
     * the <CODE>Sprite</CODE> is invisible, that is, if its <CODE>Visible</CODE> 
     * property is <CODE>false</CODE>.</i>
     * <p>
     * <b>Passing <CODE>null</CODE></b> as <CODE>image</CODE> argument will result 
     * in a <CODE>NullPointerException</CODE> when the <CODE>Sprite</CODE> is visible.
     *
     * @param   image       The image to test for collision with.
     * @param   x           The x location of the <CODE>image</CODE>.
     * @param   y           The y location of the <CODE>image</CODE>.
     * @param   pixelLevel  If <CODE>true</CODE> test for collision at
     *                      the pixel level, otherwise test for collision
     *                      at the level of the bounding rectangles of the 
     *                      <CODE>Sprite</CODE> and <CODE>image</CODE> objects.
     * @return  Returns <CODE>true</CODE> if this <CODE>Sprite</CODE>
     *          overlaps with the <CODE>image</CODE>, <CODE>false</CODE> otherwise.
     * @throws  NullPointerException If <CODE>image</CODE> is <CODE>null</CODE>.
     */
     public final boolean collidesWithImage(Image image,
                                            int x,
                                            int y,
                                            boolean pixelLevel) {
          // Visibility is checked first, so a null image throws only when the sprite is visible.
          if (!visible) {
               return false;
          }

          // The image is placed at (x, y) and never transformed.
          int x1 = x;
          int y1 = y;
          int x2 = x + image.getWidth();
          int y2 = y + image.getHeight();

          int wx1 = this.x + this.boundX;
          int wy1 = this.y + this.boundY;
          int wx2 = wx1 + this.boundWidth;
          int wy2 = wy1 + this.boundHeight;

          if (!rectsOverlap(x1, y1, x2, y2, wx1, wy1, wx2, wy2)) {
               return false;
          }

          if (pixelLevel) {
               if (this.boundX < 0) {
                    wx1 = this.x;
               }
               if (this.boundY < 0) {
                    wy1 = this.y;
               }
               if (this.boundX + this.boundWidth > this.width) {
                    wx2 = this.x + this.width;
               }
               if (this.boundY + this.boundHeight > this.height) {
                    wy2 = this.y + this.height;
               }
               if (!rectsOverlap(x1, y1, x2, y2, wx1, wy1, wx2, wy2)) {
                    return false;
               }

               int olX1 = (wx1 < x1 ? x1 : wx1);
               int olX2 = (wx2 < x2 ? wx2 : x2);
               int olY1 = (wy1 < y1 ? y1 : wy1);
               int olY2 = (wy2 < y2 ? wy2 : y2);
               int olWidth = Math.abs(olX2 - olX1);
               int olHeight = Math.abs(olY2 - olY1);

               int frameY1 = frameScreenY(olX1, olY1, olX2, olY2);
               int frameX1 = frameScreenX(olX1, olY1, olX2, olY2);

               // (olX1 - x, olY1 - y) is the overlap's corner inside image.
               return pixelsOverlap(frameX1,
                       frameY1,
                       (olX1 - x),
                       (olY1 - y),
                       sourceImage,
                       transform,
                       image,
                       0,
                       olWidth,
                       olHeight);
          } else {
               return true;
          }
     }

     /**
      * Initializes the source image and arrays where
      * frame coordinates are stored and populates
      * these arrays with the coordinates of the new
      * image source.
      *
      * @param    image The source image to store.
      * @param    frameWidth The sliced frame width.
      * @param    frameHeight The sliced frame height.
      * @param    preservesequence If <CODE>false</CODE>, reset
      *           the current frame to the start of the sequence,
      *           if <CODE>true</CODE> keep the current frame.
      */
     private void initFromImage(Image image,
                                int frameWidth,
                                int frameHeight,
                                boolean preservesequence) {
          int w = image.getWidth();
          int h = image.getHeight();
          // Integer division; the image must divide evenly, otherwise the remainder is dropped.
          // Example: 48 x 32 with 16 x 16 frames gives 3 columns, 2 rows and 6 frames.
          int columns = w / frameWidth;
          int rows = h / frameHeight;

          this.sourceImage = image;
          this.frameWidth = frameWidth;
          this.frameHeight = frameHeight;

          frameCount = columns * rows;
          frameXs = new int[frameCount];
          frameYs = new int[frameCount];

          // With preservesequence true the current index is kept, which setImage allows only when
          // the frame count does not shrink.
          if (!preservesequence) {
               this.sequenceIndex = 0;
          }
          // A custom sequence is kept as it is; setImage keeps it only when the new frameCount is
          // not smaller.
          if (!this.customSequence) {
               this.sequence = new int[frameCount];
          }

          this.frames = ImageSlicer.splitImage(image, frameWidth, frameHeight);

          int idx = 0;
          // Frames are numbered row by row: in the 3 x 2 example frame 4 starts at (16, 16).
          for (int j = 0; j < h; j += frameHeight) {
               for (int i = 0; i < w; i += frameWidth) {
                    frameXs[idx] = i;
                    frameYs[idx] = j;
                    if (!this.customSequence) {
                         // Java evaluates the array index before the right side, so this stores
                         // the old idx at sequence[idx] and then increments it.
                         this.sequence[idx] = idx++;
                    } else {
                         idx++;
                    }
               }
          }
          image = null;
     }

     /**
      * Initializes the array with frame images.
      *
      * @param    frameImages array of frame images.
      */
     private void initFrames(Image[] frameImages, int frameWidth, int frameHeight, boolean preservesequence) {
          // A null array throws NullPointerException here; an empty one gives frameCount 0 and an
          // empty sequence.
          this.frameCount = frameImages.length;
          this.frameWidth = frameWidth;
          this.frameHeight = frameHeight;

          if (!preservesequence) {
               this.sequenceIndex = 0;
          }
          if (!this.customSequence) {
               this.sequence = new int[this.frameCount];
          }

          // The array is copied, but the images are shared with the caller.
          this.frames = new Image[this.frameCount];
          for (int i = 0; i < this.frameCount; i++) {
               this.frames[i] = frameImages[i];
               this.sequence[i] = i;
          }
          frameImages = null;
     }

     /**
      * Reset the collision rectangle to the dimensions of
      * the sprite.
      */
     private void resetCollisionRect() {
          this.collisionX = 0;
          this.collisionY = 0;
          this.collisionWidth = this.width;
          this.collisionHeight = this.height;
     }

     /**
      * Determines whether two rectangles, defined by
      * four integers each, intersect.
      *
      * @param   x1 x coordinate of the first rectangle's top-left corner.
      * @param   y1 y coordinate of the first rectangle's top-left corner.
      * @param   x2 x coordinate of the first rectangle's bottom-right corner.
      * @param   y2 y coordinate of the first rectangle's bottom-right corner.
      * @param   x3 x coordinate of the second rectangle's top-left corner.
      * @param   y3 y coordinate of the second rectangle's top-left corner.
      * @param   x4 x coordinate of the second rectangle's bottom-right corner.
      * @param   y4 y coordinate of the second rectangle's bottom-right corner.
      * @return  true if the two rectangles intersect - overlap - otherwise false.
      */
     private boolean rectsOverlap(int x1,
                                  int y1,
                                  int x2,
                                  int y2,
                                  int x3,
                                  int y3,
                                  int x4,
                                  int y4) {
          // x2, y2, x4 and y4 are exclusive edges: [0, 10) and [10, 20) do not overlap, and a
          // rectangle of zero width or height never overlaps anything.
          return x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1;
     }

     /**
      * Determines whether there are opaque pixels on the
      * intersection of of <CODE>width</CODE> and
      * <CODE>height</CODE> starting from <CODE>(x1, y1)</CODE>
      * and <CODE>(x2, y2)</CODE> of collidable image sources.
      *
      * @param   x1 x coordinate of the top-left corner of the intersecting portion of the first image.
      * @param   y1 y coordinate of the top-left corner of the intersecting portion of the first image.
      * @param   x2 x coordinate of the top-left corner of the intersecting portion of the second image.
      * @param   y2 y coordinate of the top-left corner of the intersecting portion of the second image.
      * @param   img1 The source of the first image for pixel collision testing.
      * @param   transform1 The transform to be applied to the first image.
      * @param   img2 The source of the second image for pixel collision testing.
      * @param   transform2 The transform to be applied to the second image.
      * @param   width The width of the intersecting region of the two images.
      * @param   height The height of the intersecting region of the two images.
      * @return  true if the images overlap in a region of <CODE>width</CODE>
      *               by <CODE>height</CODE> pixels, otherwise false.
      */
     private static boolean pixelsOverlap(int x1,
                                          int y1,
                                          int x2,
                                          int y2,
                                          Image img1,
                                          int transform1,
                                          Image img2,
                                          int transform2,
                                          int width,
                                          int height) {
          // Both buffers hold width x height entries and are allocated on every call; a 20 x 10
          // overlap reads 200 pixels from each image.
          int[] rgb1 = new int[width * height];
          int[] rgb2 = new int[width * height];
          // ptr is the buffer index of the overlap's first pixel, adv the step to the next pixel
          // in the same row, and ladv the step from one row start to the next.
          int ptr1, ptr2, adv1, adv2, ladv1, ladv2;

          // Without rotation a row of the overlap is a row of the buffer. Example with width 3 and
          // height 2: FLIP_FLAG starts at 6 - 3 = 3 and steps back by 3 per row, MIRROR_FLAG adds
          // width - 1 and steps by -1 within a row, so both together start at index 5.
          if ((transform1 & ROTATE_FLAG) == 0) {

               if ((transform1 & FLIP_FLAG) != 0) {
                    ladv1 = -width;
                    ptr1 = (rgb1.length + ladv1);
               } else {
                    ladv1 = width;
                    ptr1 = 0;
               }

               if ((transform1 & MIRROR_FLAG) != 0) {
                    adv1 = -1;
                    ptr1 += (width - 1);
               } else {
                    adv1 = 1;
               }

               DirectUtils.getDirectGraphics(img1.getGraphics()).getPixels(rgb1, 0, width, x1, y1, width, height, DirectGraphics.TYPE_INT_8888_ARGB);
          } else {

               if ((transform1 & FLIP_FLAG) != 0) {
                    adv1 = -height;
                    ptr1 = (rgb1.length + adv1);
               } else {
                    adv1 = height;
                    ptr1 = 0;
               }

               if ((transform1 & MIRROR_FLAG) != 0) {
                    ladv1 = -1;
                    ptr1 += (height - 1);
               } else {
                    ladv1 = 1;
               }

               DirectUtils.getDirectGraphics(img1.getGraphics()).getPixels(rgb1, 0, height, x1, y1, height, width, DirectGraphics.TYPE_INT_8888_ARGB);
          }

          if ((transform2 & ROTATE_FLAG) == 0) {

               if ((transform2 & FLIP_FLAG) != 0) {
                    ladv2 = -width;
                    ptr2 = (rgb2.length + ladv2);
               } else {
                    ladv2 = width;
                    ptr2 = 0;
               }

               if ((transform2 & MIRROR_FLAG) != 0) {
                    adv2 = -1;
                    ptr2 += (width - 1);
               } else {
                    adv2 = 1;
               }

               DirectUtils.getDirectGraphics(img2.getGraphics()).getPixels(rgb2, 0, width, x2, y2, width, height, DirectGraphics.TYPE_INT_8888_ARGB);
          } else {

               if ((transform2 & FLIP_FLAG) != 0) {
                    adv2 = -height;
                    ptr2 = (rgb2.length + adv2);
               } else {
                    adv2 = height;
                    ptr2 = 0;
               }

               if ((transform2 & MIRROR_FLAG) != 0) {
                    ladv2 = -1;
                    ptr2 += (height - 1);
               } else {
                    ladv2 = 1;
               }

               DirectUtils.getDirectGraphics(img2.getGraphics()).getPixels(rgb2, 0, height, x2, y2, height, width, DirectGraphics.TYPE_INT_8888_ARGB);
          }

          // Stops at the first position where both pixels are opaque; false is returned only after
          // all width x height positions are checked.
          for (int h = 0; h < height; h++, ptr1 += ladv1, ptr2 += ladv2) {
               for (int p1 = ptr1, p2 = ptr2, w = 0; w < width; w++, p1 += adv1, p2 += adv2) {
                    if ((rgb1[p1] & ALPHA_MASK) != 0 && (rgb2[p2] & ALPHA_MASK) != 0) {
                         return true;
                    }
               }
          }

          return false;
     }


     /** 
      * Finds the x coordinate of the corresponding position in the
      * source image given a pixel in screen space.
      *
      * @param   x        The x coordinate of the pixel to convert.
      * @param   y        The y coordinate of the pixel to convert.
      * @param   x2       The x coordinate of the opposite corner of
      *                   the region (ignored if not needed).
      * @param   y2       The y coordinate of the opposite corner of
      *                   the region (ignored if not needed).
      * @return           The corresponding x coordinate in the source image.
      */
     private int frameScreenX(int x,
                              int y,
                              int x2,
                              int y2) {
          // x2 and y2 are the exclusive far edges of the screen region. A mirrored axis is
          // measured from the far edge: TRANS_MIRROR with this.x 100, width 16 and region [104,
          // 110) gives ox = 100 + 16 - 110 = 6, so frame columns 6 to 11.
          int ox = 0;
          switch (transform) {
               case TRANS_NONE:
               case TRANS_MIRROR_ROT180:
                    ox = x - this.x;
                    break;
               case TRANS_MIRROR:
               case TRANS_ROT180:
                    ox = this.x + this.width - x2;
                    break;
               // Rotated transforms take the frame column from the screen y axis.
               case TRANS_MIRROR_ROT90:
               case TRANS_ROT270:
                    ox = this.y + this.height - y2;
                    break;
               case TRANS_ROT90:
               case TRANS_MIRROR_ROT270:
                    ox = y - this.y;
                    break;
               default:
                    break;
          }
          // sequence[sequenceIndex] is the frame number of the current frame; adding that frame's
          // origin turns the offset into a source image coordinate.
          return ox + frameXs[sequence[sequenceIndex]];
     }

     /**
      * Finds the y coordinate of the corresponding position in the
      * source image given a pixel in screen space.
      *
      * @param   x        The x coordinate of the pixel to convert.
      * @param   y        The y coordinate of the pixel to convert.
      * @param   x2       The x coordinate of the opposite corner of
      *                   the region (ignored if not needed).
      * @param   y2       The y coordinate of the opposite corner of
      *                   the region (ignored if not needed).
      * @return  The corresponding y coordinate in the source image.
      */
     private int frameScreenY(int x,
                              int y,
                              int x2,
                              int y2) {
          // Same scheme as frameScreenX on the other axis. Example: TRANS_ROT180 with this.y 50,
          // height 20 and region bottom 64 gives oy = 50 + 20 - 64 = 6.
          int oy = 0;
          switch (transform) {
               case TRANS_NONE:
               case TRANS_MIRROR:
                    oy = y - this.y;
                    break;
               case TRANS_ROT180:
               case TRANS_MIRROR_ROT180:
                    oy = this.y + this.height - y2;
                    break;
               // Rotated transforms take the frame row from the screen x axis.
               case TRANS_ROT270:
               case TRANS_MIRROR_ROT270:
                    oy = x - this.x;
                    break;
               case TRANS_MIRROR_ROT90:
               case TRANS_ROT90:
                    oy = this.x + this.width - x2;
                    break;
               default:
                    break;
          }
          return oy + frameYs[sequence[sequenceIndex]];
     }

     /**
      * Applies the specified transform to
      * this <CODE>Sprite</CODE>, keeping the
      * reference pixel fixed in screen space.
      *
      * @param   transform The transform to be applied.
      */
     private void applyTransform(int transform) {

          // Keeps the reference pixel fixed on screen: x grows by the old offset and shrinks by
          // the new one. Example: frameWidth 16 and refPixelX 3, going from TRANS_NONE to
          // TRANS_MIRROR turns offset 3 into 12, so x drops by 9. For an unsupported transform
          // getRefOffsetX throws before x is assigned, so nothing changes.
          x = x + getRefOffsetX(refPixelX, refPixelY, this.transform) -
                  getRefOffsetX(refPixelX, refPixelY, transform);
          y = y + getRefOffsetY(refPixelX, refPixelY, this.transform) -
                  getRefOffsetY(refPixelX, refPixelY, transform);

          // Bounds and size are set before transform is stored; updateBounds reads only its
          // argument.
          updateBounds(transform);

          this.transform = transform;
     }

     /**
      * Updates the frame bounds and bounding
      * rectangle based on the specified
      * transform.
      *
      * @throws IllegalArgumentException
      * <ul>
      * <li> If the transform value is not supported.
      * </ul>
      * @param   transform The current transform.
      */
     private void updateBounds(int transform) {

          // The collision rectangle is mapped edge to edge, so mirrored offsets have no - 1.
          // Example: frame 16 x 24 with collision (2, 3, 4, 5): TRANS_MIRROR gives boundX 16 - (2
          // + 4) = 10; TRANS_ROT90 gives boundX 24 - (5 + 3) = 16, boundY 2, bound size 5 x 4 and
          // layer size 24 x 16.
          switch (transform) {
               case TRANS_NONE:
                    this.boundX = this.collisionX;
                    this.boundY = this.collisionY;
                    this.boundWidth = this.collisionWidth;
                    this.boundHeight = this.collisionHeight;
                    this.width = this.frameWidth;
                    this.height = this.frameHeight;
                    break;
               case TRANS_MIRROR_ROT180:
                    this.boundY = this.frameHeight - (this.collisionY + this.collisionHeight);
                    this.boundX = this.collisionX;
                    this.boundWidth = this.collisionWidth;
                    this.boundHeight = this.collisionHeight;
                    this.width = this.frameWidth;
                    this.height = this.frameHeight;
                    break;
               case TRANS_MIRROR:
                    this.boundX = this.frameWidth - (this.collisionX + this.collisionWidth);
                    this.boundY = this.collisionY;
                    this.boundWidth = this.collisionWidth;
                    this.boundHeight = this.collisionHeight;
                    this.width = this.frameWidth;
                    this.height = this.frameHeight;
                    break;
               case TRANS_ROT180:
                    this.boundX = this.frameWidth - (this.collisionWidth + this.collisionX);
                    this.boundY = this.frameHeight - (this.collisionHeight + this.collisionY);
                    this.boundWidth = this.collisionWidth;
                    this.boundHeight = this.collisionHeight;
                    this.width = this.frameWidth;
                    this.height = this.frameHeight;
                    break;
               case TRANS_MIRROR_ROT270:
                    this.boundY = this.collisionX;
                    this.boundX = this.collisionY;
                    this.boundHeight = this.collisionWidth;
                    this.boundWidth = this.collisionHeight;
                    // Quarter turns swap the layer's width and height.
                    this.width = this.frameHeight;
                    this.height = this.frameWidth;
                    break;
               case TRANS_ROT90:
                    this.boundX = this.frameHeight - (this.collisionHeight + this.collisionY);
                    this.boundY = this.collisionX;
                    this.boundHeight = this.collisionWidth;
                    this.boundWidth = this.collisionHeight;
                    this.width = this.frameHeight;
                    this.height = this.frameWidth;
                    break;
               case TRANS_ROT270:
                    this.boundX = this.collisionY;
                    this.boundY = this.frameWidth - (this.collisionWidth + this.collisionX);
                    this.boundHeight = this.collisionWidth;
                    this.boundWidth = this.collisionHeight;
                    this.width = this.frameHeight;
                    this.height = this.frameWidth;
                    break;
               case TRANS_MIRROR_ROT90:
                    this.boundX = this.frameHeight - (this.collisionHeight + this.collisionY);
                    this.boundY = this.frameWidth - (this.collisionWidth + this.collisionX);
                    this.boundHeight = this.collisionWidth;
                    this.boundWidth = this.collisionHeight;
                    this.width = this.frameHeight;
                    this.height = this.frameWidth;
                    break;
               default:
                    throw new IllegalArgumentException();
          }
     }

     /**
      * Retrieves the horizontal offset of the reference pixel
      * from the top-left corner of the frame transformed by
      * the given transform.
      *
      * @throws IllegalArgumentException
      * <ul>
      * <li> If the transform value is not supported.
      * </ul>
      * @param   refX The reference pixel X coordinate.
      * @param   refY The reference pixel Y coordinate.
      * @param   transform The transform to apply.
      * @return  The horizontal offset of the reference pixel.
      */
     int getRefOffsetX(int refX, int refY, int transform) {
          // The reference pixel is a pixel index, not an edge, so mirroring maps it to frameWidth
          // - 1 - refX: with frameWidth 16, refX 0 becomes 15 and refX 15 becomes 0.
          int x = 0;
          switch (transform) {
               case TRANS_NONE:
                    x = refX;
                    break;
               case TRANS_MIRROR_ROT180:
                    x = refX;
                    break;
               case TRANS_MIRROR:
                    x = this.frameWidth - refX - 1;
                    break;
               case TRANS_ROT180:
                    x = this.frameWidth - refX - 1;
                    break;
               case TRANS_MIRROR_ROT270:
                    x = refY;
                    break;
               case TRANS_ROT90:
                    x = this.frameHeight - refY - 1;
                    break;
               case TRANS_ROT270:
                    x = refY;
                    break;
               case TRANS_MIRROR_ROT90:
                    x = this.frameHeight - refY - 1;
                    break;
               default:
                    throw new IllegalArgumentException();
          }
          return x;
     }

     /**
      * Retrieves the vertical offset of the reference pixel
      * from the top-left corner of the frame transformed by
      * the given transform.
      *
      * @throws IllegalArgumentException
      * <ul>
      * <li> If the transform value is not supported.
      * </ul>
      * @param   refX The reference pixel X coordinate.
      * @param   refY The reference pixel Y coordinate.
      * @param   transform The transform to apply.
      * @return  The vertical offset of the reference pixel.
      */
     int getRefOffsetY(int refX, int refY, int transform) {
          // The same pixel mapping on the vertical axis: with frameHeight 24, refY 5 under
          // TRANS_ROT180 gives 24 - 5 - 1 = 18.
          int y = 0;
          switch (transform) {
               case TRANS_NONE:
                    y = refY;
                    break;
               case TRANS_MIRROR_ROT180:
                    y = this.frameHeight - refY - 1;
                    break;
               case TRANS_MIRROR:
                    y = refY;
                    break;
               case TRANS_ROT180:
                    y = this.frameHeight - refY - 1;
                    break;
               case TRANS_MIRROR_ROT270:
                    y = refX;
                    break;
               case TRANS_ROT90:
                    y = refX;
                    break;
               case TRANS_MIRROR_ROT90:
                    y = this.frameWidth - refX - 1;
                    break;
               case TRANS_ROT270:
                    y = this.frameWidth - refX - 1;
                    break;
               default:
                    throw new IllegalArgumentException();
          }
          return y;
     }
}
