/*
 * Keeps an ordered, growable array of layers and paints them through a fixed clip region. add and
 * insert detach a layer before placing it, so each layer is held once. paint walks from the last
 * index down to 0, so index 0 ends up on top. The region's corner is mapped to the x, y given to
 * paint, and each layer receives the initial area as its paint rectangle; setRegion overwrites
 * that area, so setInitialArea must be called after it.
 */
package com.fenteza.sprite;

import javax.microedition.lcdui.Graphics;

 public class Container {

    private int clipX, clipY; 
    private int clipWidth, clipHeight;
    
    private int initialX, initialY, 
                initialWidth, initialHeight;
    
    /**
     * Slots below layerCount hold layers and the rest are null; capacity grows by 4 when full.
     */
    private Layer layers[];
    private int layerCount;
        
    public Container() {

        layers = new Layer[4];
        setRegion(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    
    public void add(Layer layer) {
        
        // Detaching first means re-adding a layer moves it to the end, where it is drawn
        // underneath the others, instead of duplicating it.
        detach(layer);
        insertAt(layer, layerCount);
    }

    public void insert(Layer layer, int index) 
    {
        if ((index < 0) || (index > layerCount))
            throw new IndexOutOfBoundsException();

        detach(layer);  
        insertAt(layer, index);
    }
    

    public Layer getLayer(int index) 
    {
        if ((index < 0) || (index >= layerCount))
                throw new IndexOutOfBoundsException();

        return layers[index];
    }
    
    public int getLayerCount() 
    {
        return layerCount;
    }

   
    public void remove(Layer layer) 
    {
        detach(layer);
    }
    
    public void setInitialArea(int x, int y,
                                int width, int height) 
    {
        this.initialX = x;
        this.initialY = y;

        this.initialWidth  = width;
        this.initialHeight = height;
    }
    
    public void paint(Graphics g, int x, int y)
    {

      int clipX      = g.getClipX(),
          clipY      = g.getClipY(),
          clipWidth  = g.getClipWidth(),
          clipHeight = g.getClipHeight();

      // Maps the region corner to (x, y); a region at (10, 20) painted at (0, 0) translates by
      // (-10, -20).
      g.translate(x - this.clipX, y - this.clipY);
      g.clipRect (  this.clipX,    this.clipY, 
                  this.clipWidth, this.clipHeight);
      Layer layer;

      int layersN = layerCount;

      while (--layersN >= 0) 
      {
        layer = layers[layersN];
    
        if (layer.visible) 
         layer.paint(g,initialX, initialY, 
                       initialWidth, initialHeight);
      }

      // Undoes the translation and restores the saved clip, leaving g as it was on entry.
      g.translate(-x +   this.clipX,  -y + this.clipY);
      g.setClip(   clipX,        clipY,
                   clipWidth, clipHeight);
         
      return;
    }
    
    public void setRegion(   int clipX,
                             int clipY, 
                             int clipWidth, 
                             int clipHeight) {
        
      if ((clipWidth < 0) || (clipHeight < 0))
        throw new IllegalArgumentException();

      this.clipX = initialX = clipX;
      this.clipY = initialY = clipY;

      this.clipWidth  = initialWidth  = clipWidth;
      this.clipHeight = initialHeight = clipHeight;         
    }

    
    private void insertAt(Layer layer, int index) 
    {        
      int length = layers.length;
      // When full, the head is copied into an array 4 larger, then the tail again one slot right;
      // the assignment below overwrites the stale copy at index.
      if (layerCount == length)
      {
        Layer oldLayers[] = layers;
        layers = new Layer[length + 4];
        System.arraycopy(oldLayers, 0, layers, 0, layerCount);
        System.arraycopy(oldLayers, index, layers, index + 1, layerCount - index);
      } 
      else   
        System.arraycopy(layers, index, layers, index + 1,layerCount - index);    
      
      layers[index] = layer;
      layerCount++;
    }

    private void detach(Layer layer) 
    {        
        if (layer == null) throw new NullPointerException();

        int layersN = layerCount;
        
        // Scanning downward means a removal only shifts entries above layersN, so the indices
        // still to visit stay valid and every occurrence is removed.
        while (--layersN >= 0)
         if (layers[layersN] == layer) removeAt(layersN);
        
    }

    private void removeAt(int index) 
    {
        System.arraycopy(layers, index + 1, layers, index,  
                                        layerCount - index - 1);
        layers[--layerCount] = null;
    }

    
}
