/*
 * Draws a titled selection list into an offscreen image and copies that image to the screen at the
 * layer position. labels holds display strings and order lists which label each item shows. At
 * most five items are visible, as a window that scrolls with the cursor. Setup runs through the
 * five-argument constructor or load, then loadLabels before loadOrder, because loadOrder picks the
 * title from labels; paint needs the buffer that those setup paths create.
 */
package com.fenteza.sprite;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenteza.ui.io.StringScanner;

 public class OptionList extends Layer
 {  
    private Image buffer;  
    private String title=""; 
    private String labels[];  
    /**
     * Item positions mapped to label indices, for up to 10 items.
     */
    private int order[];
    
    private int left, top, listWidth, listHeight, rowHeight;    
    private int labelCount, itemCount;
    /**
     * cursor is the item's position in order; visibleCursor is that item's row within the visible
     * window.
     */
    private int cursor, visibleCursor;      
    private int mark, tint, reserved, visibleCount;   
    /**
     * Filled by paint with the item position shown on each visible row.
     */
    private int visibleIndices[];
    
    private static byte maxVisibleRows=5,
                        orderCapacity=10,
                        labelCapacity=50;    
    
    public  OptionList(){              
       super(0,0);       
       order=new int[orderCapacity];
       visibleIndices=new int[maxVisibleRows];
       labels=new String[labelCapacity];
              
    }

    public  OptionList(int x,int y,int width,int rowHeight,int tint)
    {       
       this();
       this.left=x;
       this.top=y;
       this.listWidth=width;
       this.rowHeight=rowHeight;
       // Five rows plus 20 pixels for the title bar and margins; a rowHeight of 14 gives 90.
       this.listHeight=rowHeight*maxVisibleRows+20;
       
       super.setWidth(this.listWidth); 
       super.setHeight(this.listHeight);          
      
       this.tint=tint;
       super.setPosition(x,y);
       buffer=Image.createImage(width,listHeight);

       cursor=0;
       visibleCursor=0;
               
    }

   public void load(StringScanner scanner) throws IOException
   {       
       // Reads five integers in this order: left, top, width, row height, tint.
       left=scanner.nextInt();
       top=scanner.nextInt();       
       listWidth=scanner.nextInt();
       rowHeight=scanner.nextInt();     
       listHeight=rowHeight*maxVisibleRows+20;
              
       super.setWidth(listWidth); 
       super.setHeight(listHeight);   
       
       tint=scanner.nextInt();       
       super.setPosition(left,top);
       buffer=Image.createImage(listWidth,listHeight);

       cursor=0;
       visibleCursor=0;
   }
   
   public void loadLabels(StringScanner scanner) throws IOException
   {      
       labelCount = scanner.nextInt();       
       for(int label=0;label<labelCount;label++) 
          labels[label]=scanner.nextToken();       
  
   }

   public void loadOrder(StringScanner scanner) throws IOException
   {      
       // Reads the title's label index, the item count, then that many label indices; the count
       // must not exceed 10.
       selectTitle(scanner.nextInt());       
       itemCount = scanner.nextInt();       
       for(int index=0;index<itemCount;index++) 
          order[index]=scanner.nextInt();
              
       visibleCount=(itemCount>=maxVisibleRows)?maxVisibleRows:itemCount;     
  
   }
   
   public void paint(Graphics g)    
   {
      Graphics buffered=buffer.getGraphics();
      
      // The window starts at cursor - visibleCursor; with cursor 6 and visibleCursor 4, the rows
      // show items 2 to 6.
      for(int index=0; index<visibleCount; index++) 
          visibleIndices[index]=cursor-visibleCursor+index;         

      // tint serves as the red component of the frame and highlight, and as the blue component of
      // the light background.
      buffered.setColor(tint,0,0);
      buffered.fillRect(0,0,listWidth,listHeight);  //border
      
      buffered.fillRect(1,1,listWidth-2,16); //title bar
      buffered.setColor(255,255,tint);
      
      buffered.fillRect(1,16,listWidth-2,listHeight-17);      //main zone

      buffered.setColor(tint, 0, 0);      
      // The bar height uses the font in effect before the bold font is set below. Rows sit at y =
      // 21 + row*rowHeight.
      buffered.fillRect(1+1,16+5+visibleCursor*rowHeight-2,listWidth-4,buffered.getFont().getHeight()+4);
      buffered.setColor(255, 255, tint);      
                                             
      buffered.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      buffered.drawString(title,(listWidth-buffered.getFont().stringWidth(title))/2,3,Graphics.TOP|Graphics.LEFT);

      buffered.setColor(255, 255, 255);           
      // The selected row is drawn in white bold over the highlight; the loop below skips it and
      // draws the other rows in black plain.
      if (visibleCount>0)
         buffered.drawString(labels[order[visibleIndices[visibleCursor]]],4,16+5+visibleCursor*rowHeight,Graphics.TOP|Graphics.LEFT);
           
      buffered.setColor(0, 0, 0);      
      buffered.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      
      for(int index=0;index<visibleCount;index++)
      {                
        if (index==visibleCursor) continue;              
        buffered.drawString(labels[order[visibleIndices[index]]],4,16+5+index*rowHeight,Graphics.TOP|Graphics.LEFT);         
      }
      
      // Drawn at the Layer x, y, which setPosition and move change, not at left and top.
      g.drawImage(buffer,x,y,Graphics.TOP|Graphics.LEFT);
      
   }
      
    @Override
     public void paint(Graphics g,
                       int x, int y,
                       int width, int height) {
       // The area is ignored and the whole list is always drawn.
       paint(g);              
     }
          
     
     public void setLabels(String labels[],int count)
     {
        labelCount=count;
        // count must not exceed 50, the capacity of labels, or arraycopy throws.
        System.arraycopy(labels,0,this.labels,0,labelCount);
     }
         
     public void setOrder(int order[],int count)
     {
        itemCount=count;
        System.arraycopy(order,0,this.order,0,itemCount);
        visibleCount=(itemCount>=maxVisibleRows)?maxVisibleRows:itemCount;            
     }
      
     /**
      * Both cursors move by the same step and are clamped separately, so at the window edge
      * visibleCursor stays put while cursor advances, which scrolls the window. With 10 items,
      * cursor 4 and visibleCursor 4, a step of 1 gives cursor 5 and visibleCursor 4, so the window
      * starts at item 1.
      */
     public void moveCursor(int step)
      {
         cursor+=step;
         if (cursor>=itemCount) cursor=itemCount-1;
         if (cursor<0) cursor=0;
         
         visibleCursor+=step;
         if (visibleCursor>=visibleCount) visibleCursor=visibleCount-1;
         if (visibleCursor<0) visibleCursor=0;
         
      }
      
      
     public void reset()
     {          
       visibleCursor=0;             
       cursor=0;      
     }

     public void selectTitle(int titleIndex)
     {
       title=labels[titleIndex];    
      }

     public void setTitle(String title)
     {
       this.title=title;    
      }

      
     public void setMark(int mark)
     {
       this.mark=mark;    
      }

      
     public int getCursor()
     { return cursor; }
     
     /**
      * Returns the label index of the item under the cursor, not its position.
      */
     public int getSelectedItem()
     { return order[cursor]; }

     public int getLeft()
     { return left; }

     public int getTop()
     { return top; }

     public int getMark()
     { return mark;  }   

     public String getTitle()
     { return title;  }   

     
 }
