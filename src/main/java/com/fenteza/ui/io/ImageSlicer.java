/*
 * Cuts a sheet image into equal tiles, row by row and left to right within a row, drawing each
 * tile into a new image through the Nokia DirectUtils API. splitImagePadded shifts every index up
 * by one compared with splitImage.
 */
package com.fenteza.ui.io;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSlicer {

    public static Image[] splitImagePadded(Image image, int segWidth, int segHeight) {
        int i;

          // slot 0 is left empty, the segments start at index 1
          Image[] segments = new Image[(image.getWidth() / segWidth) * (image.getHeight() / segHeight) + 1];
          i = 1;
          for(int y = 0; y < image.getHeight(); y += segHeight) {
            for(int x = 0; x < image.getWidth(); x += segWidth) {
               // Each tile starts as a new image filled with ARGB 0, which is fully transparent,
               // so clear pixels of the sheet stay clear.
               segments[i] = DirectUtils.createImage(segWidth, segHeight, 0);
               // Drawing the sheet at (-x, -y) into a tile-sized image leaves only that tile
               // visible.
               DirectUtils.getDirectGraphics(segments[i].getGraphics()).drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT, 0);
               System.gc();
               i++;
            }
          }
          return segments;
       }

    public static Image[] splitImage(Image image, int segWidth, int segHeight){
        int i;

          // Tile n in reading order is stored at index n.
          Image[] segments = new Image[(image.getWidth()/segWidth)*((image.getHeight())/segHeight)];
          i = 0;
          for (int y= 0; y < image.getHeight(); y+= segHeight){
            for (int x = 0; x < image.getWidth(); x+= segWidth){
               
               segments[i] = DirectUtils.createImage(segWidth, segHeight,0);
               DirectUtils.getDirectGraphics(segments[i].getGraphics()).drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT, 0);
               System.gc();

               i++;
            }
          }   
          return segments;
       }
    
}
