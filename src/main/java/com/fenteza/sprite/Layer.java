/*
 * Abstract base for drawable items: it holds position, size and visibility, and declares two paint
 * forms that subclasses implement. Fields are package-private, so Container and subclasses read
 * them directly, and size is set only through package-private setters that reject negatives.
 */
package com.fenteza.sprite;

import javax.microedition.lcdui.Graphics;

public abstract class Layer
 {
 
        int  x, y;
        int  width, height;
        boolean visible = true;

        /**
         * Sizes pass through the checked setters, so a negative width or height throws
         * IllegalArgumentException here; TiledLayer passes -1 to reject bad dimensions this way.
         */
        Layer(int width, int height) {

            setWidth(width);
            setHeight(height);
        }
      
        public void setPosition(int x, int y)
        {
            this.x = x;
            this.y = y;
        }
      
    
        /**
         * Relative to the current position, with no bounds applied.
         */
        public void move(  int deltaX, int deltaY) {

            this.x += deltaX;
            this.y += deltaY;
            
        }
        
        public final int getX() {

            return x;
        }
        
        public final int getY() {

            return y;
        }
        
        public final int getWidth() {

            return width;
        }
        
        public final int getHeight() {

            return height;
        }
        
        public void setVisible(boolean visible){

            this.visible = visible;
        }
        
        public final boolean isVisible() {
            
            return visible;
        }
        
        public abstract void paint(Graphics g);
        

        public abstract void paint(Graphics g,
                                    int x, int y,
                                    int width, int height);
        
         void setWidth(int width) {

            if (width < 0)
                throw new IllegalArgumentException();

            this.width = width;
        }
        
         void setHeight(int height) {

            if (height < 0)
                throw new IllegalArgumentException();

            this.height = height;
        }
        
    }
