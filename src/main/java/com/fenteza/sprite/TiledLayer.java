/*
 * Draws a grid of cells from a set of equal-sized tiles. Each cell holds 0 for empty, a positive
 * static tile index, or a negative animated index that names a slot in animTiles. That slot holds
 * a static tile index, which can be changed without touching the cells. Tile indices start at 1,
 * so tileCount is the number of tiles plus one. Only the five-argument paint draws: it resolves
 * each cell to an image and skips cells outside the given area.
 */
package com.fenteza.sprite;

import com.fenteza.ui.io.ImageSlicer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public class TiledLayer extends Layer 
 {
    /**
     * cellWidth and cellHeight are set by initTiles, not by the constructors directly.
     */
    private int columns, rows, cellWidth, cellHeight;
    private int tileCount, animCount;
    Image tiles[], image;
    private int cells[][], animTiles[];
    int tileX[], tileY[];
    
    public  TiledLayer( int columns, int rows, Image image, int cellWidth,    int cellHeight)
    {
        // A count or cell size below 1 becomes -1, which Layer's setters reject, so the modulo
        // checks below never divide by zero.
        super(  columns >= 1 && cellWidth >= 1  ? columns * cellWidth : -1,
                rows    >= 1 && cellHeight >= 1 ? rows * cellHeight : -1);

        if (image.getWidth() % cellWidth != 0 || image.getHeight() % cellHeight != 0) 
           throw new IllegalArgumentException();

        this.columns = columns;
        this.rows    = rows;
        cells        = new int[rows][columns];
        
        // A 64x32 image cut into 16x16 cells gives 4 * 2 tiles plus 1 for the empty index, so a
        // tileCount of 9.
        initTiles(    image, 
                      image.getWidth() / cellWidth * (image.getHeight() / cellHeight) + 1,
                      cellWidth, cellHeight, true);
        
        image = null;
       
      }

    public  TiledLayer( int columns, int rows, Image tiles[],int cellWidth, int cellHeight)
    {
        super(  columns >= 1 && cellWidth >= 1  ? columns * cellWidth : -1,
                rows    >= 1 && cellHeight >= 1 ? rows * cellHeight : -1);

        this.columns  = columns;
        this.rows     = rows;
        cells         = new int[rows][columns];
      
        // One tile per image, shifted up by one index, so images[0] becomes tile 1.
        initTiles(tiles, tiles.length+1, cellWidth, cellHeight, true);       
        tiles = null;
        
      }
    
     public int addAnimatedTile(int staticTileIndex) {
        
      if ((staticTileIndex < 0) || (staticTileIndex >= tileCount)) 
         throw new IndexOutOfBoundsException();
         
      
      // Slot 0 stays unused so that animated index -n maps to animTiles[n]; the first tile
      // therefore goes to slot 1 and is returned as -1.
      if (animTiles == null) {

         animTiles = new int[4];
         animCount = 1;
      } else if (animCount == animTiles.length) {

         int oldTiles[] = animTiles;

         // When full, capacity doubles and the existing slots are copied over.
         animTiles = new int[animTiles.length * 2];
         System.arraycopy( oldTiles, 0, 
                           animTiles, 0, oldTiles.length);
      }
      animTiles[animCount++] = staticTileIndex;

      // Returns the negative of the slot just filled; the second call returns -2.
      return -(animCount - 1);
    }
    
    public void setAnimatedTile(  int animatedTileIndex,
                                  int staticTileIndex) 
    {
      if ((staticTileIndex < 0) || (staticTileIndex >= tileCount)) 
        throw new IndexOutOfBoundsException();
      
      int i = -animatedTileIndex;
    
      // Valid slots are 1 to animCount - 1, so an animated index of 0 or above is rejected.
      if (animTiles == null || i <= 0 || i >= animCount) 
         throw new IndexOutOfBoundsException();
    
        animTiles[i] = staticTileIndex;
    }
    
    public int getAnimatedTile(int animatedTileIndex) 
    {
      int i = -animatedTileIndex;

      if (animTiles == null || i <= 0 || i >= animCount) 
        throw new IndexOutOfBoundsException();
    
      return animTiles[i];
    }

    
    public void setCell(int col, int row, int tileIndex) 
    {
      if (col < 0 || col >= columns || row < 0 || row >= rows) 
       throw new IndexOutOfBoundsException();
    
      // 0 is accepted as empty; positive indices must be below tileCount, and negative ones must
      // name an allocated animated slot.
      if (tileIndex > 0) 
      {
        if (tileIndex >= tileCount) 
          throw new IndexOutOfBoundsException();
        
      } 
      else if (tileIndex < 0) 
      {
         if (animTiles == null || -tileIndex >= animCount) 
          throw new IndexOutOfBoundsException();
      }      
      
      cells[row][col] = tileIndex;
    }

    
    public int getCell(int col, int row) 
    {
      if (col < 0 || col >= columns || row < 0 || row >= rows) 
       throw new IndexOutOfBoundsException();
    
      return cells[row][col];
    }
    
      public void fillCells(int col, int row,
                          int numCols, int numRows,
                          int tileIndex) 
    {
      // The start cell must lie inside the grid even when numCols or numRows is 0, and the block
      // must not run past the last column or row.
      if (col           < 0         ||    col            >= columns || row  < 0 || row >= rows        ||
        numCols        < 0         ||    col + numCols  >  columns ||
        numRows        < 0         ||    row + numRows  >  rows) 
      {
        throw new IndexOutOfBoundsException();
      }
      
      if (tileIndex > 0) 
      {
        if (tileIndex >= tileCount) 
          throw new IndexOutOfBoundsException();
      } 
      else if (tileIndex < 0) 
      {
        if (animTiles == null || -tileIndex >= animCount) 
         throw new IndexOutOfBoundsException();
      }
        
      for (int rr = row; rr < row + numRows; rr++)
       for (int cc = col; cc < col + numCols; cc++)       
         cells[rr][cc] = tileIndex;
        
            
    }
         
    public final int getCellWidth() {
        return cellWidth;
    }
    
    public final int getCellHeight() {
        return cellHeight;
    }
    
    public final int getColumns() {
        return columns;
    }
    
    public final int getRows() {
        return rows;
    }
    
    public void setImage(Image image, int cellWidth, int cellHeight) 
    {
    
      if (cellWidth < 1 || cellHeight < 1 || image.getWidth() % cellWidth != 0 || image.getHeight() % cellHeight != 0) 
        throw new IllegalArgumentException();
      
      // The layer size follows the new cell size while the grid dimensions stay fixed.
      setWidth(columns * cellWidth);
      setHeight(rows * cellHeight);
      
      int newTileCount = image.getWidth() / cellWidth  * (image.getHeight() / cellHeight);
      
      // If the new image has at least as many static tiles as before (tileCount - 1 counts them),
      // existing cell indices stay in range and the cells are kept; otherwise initTiles clears
      // every cell and drops the animated tiles.
      if (newTileCount >= tileCount - 1) 
       initTiles(image, newTileCount + 1, cellWidth, cellHeight, true);
      else 
       initTiles(image, newTileCount + 1, cellWidth, cellHeight, false);
      
      image = null;
    }
    
    @Override
    public final void paint(Graphics g) {
    }
 
    @Override
    public final void paint(Graphics g,
                      int x, int y,
                      int width, int height) 
    {
    
      if (g == null) 
        throw new NullPointerException();
       
      if (visible) 
      {
        // Cells are placed from the layer's own x, y. A row is drawn when its top lies between one
        // cell height above the area and the area's bottom edge; for y 0, height 100 and
        // cellHeight 16, tops from -16 to 100 pass.
        for (int rr = 0, yy = this.y; rr < cells.length; rr++, yy += cellHeight)
        {
            
          if (yy < y - cellHeight || yy > y + height)  continue;
            
          for (int cc = 0, xx = this.x, nc = cells[rr].length; cc < nc; cc++, xx += cellWidth)
          {
            if (xx < x - cellWidth || xx > x + width) continue;            
            int tile = cells[rr][cc];            
            if (tile == 0) continue;
            
            // An animated cell is resolved to the static tile currently assigned to its slot.
            if (tile < 0) tile = getAnimatedTile(tile);            
            
            g.drawImage(tiles[tile],xx, yy, Graphics.TOP | Graphics.LEFT);
          }
         }
         
       }                        
    }
    
    private void initTiles(Image image, int newTileCount,  int cellWidth, int cellHeight, boolean invalidate)
    {
      this.cellWidth  = cellWidth;
      this.cellHeight = cellHeight;

      int width  = image.getWidth();
      int height = image.getHeight();

      tileCount = newTileCount;
      tileX     = new int[tileCount];
      tileY     = new int[tileCount];

      // With the flag false, every cell is reset to empty and all animated tiles are discarded.
      if (!invalidate) 
      {
        for (int rr = 0; rr < cells.length; rr++) 
        {
          for (int cc = 0, nc = cells[rr].length; cc < nc; cc++)                         
          
            cells[rr][cc] = 0;                              
          
          
        }
          
          animTiles = null;
          
      }
      
      tiles = ImageSlicer.splitImagePadded(image, cellWidth, cellHeight);
      
      // Records each tile's pixel origin in row-major order starting at index 1, matching the
      // numbering used in cells.
      for (int y = 0, i = 1;   y < height;   y += cellHeight) 
        for (int x = 0; x < width; i++, x += cellWidth)       
        {
          tileX[i] = x;
          tileY[i] = y;
        }
        

      image = null;
      return;
    }
    
    private void initTiles( Image images[],
                              int newTileCount,
                              int cellWidth,
                              int cellHeight, 
                              boolean invalidate)
    {
      this.cellWidth  = cellWidth;
      this.cellHeight = cellHeight;

      tileCount     = newTileCount;
      tiles = new Image[tileCount];
      // Index 0 is left null, since cell value 0 means empty and is never drawn.
      for (int i = 1; i < tileCount; i++) tiles[i] = images[i - 1];      
        
      images = null;
    
    }
 }
