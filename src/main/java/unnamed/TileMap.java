package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile sheet's pixels are read once, when the map is built. draw copies tile rectangles from
 * that array.
 */
public final class TileMap extends Sprite
{

// Amount of cells
public int rows, cols;
private int cellsPerClipW, cellsPerClipH;
// Cell width and height
public int cellWidth, cellHeight;
// The level matrix
private byte[][] cells;

// Draw X and Y of this map
public int drawX, drawY;

// First and last columns and rows
public int firstCol, lastCol, firstRow, lastRow;

// Has this map been given an image to draw the tiles from
public boolean blank;

public short[] pixels;
public int imageWidth, tilesPerRow;

/**
 * Construct a new tile map.
 */
public TileMap(int cols, int rows, Image src, int cellWidth, int cellHeight)
	{
	if (src != null)
		blank = false;
	else
		blank = true;

	// Cells are indexed [col][row].
	cells = new byte[cols][rows];

	this.cols = cols;
	this.rows = rows;
	this.cellWidth = cellWidth;
	this.cellHeight = cellHeight;
	cellsPerClipW=-1;
	cellsPerClipH=-1;

	width = (this.cellWidth * this.cols);
	height = (this.cellHeight * this.rows);

	if(!blank)
		{
		// Only a mutable image hands out a Graphics, so a loaded sheet is read from a copy.
		if(!src.isMutable())
			{
			Image copy = Image.createImage(src.getWidth(), src.getHeight());
			copy.getGraphics().drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
			src = copy;
			}
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(src.getGraphics());
		pixels = new short[src.getWidth() * src.getHeight()];
		// The native pixel format is used both here and in drawPixels, so the stored shorts match
		// what is drawn.
		directGraphics.getPixels(this.pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight(), directGraphics.getNativePixelFormat());
		this.imageWidth = src.getWidth();
		// Tiles are numbered left to right, top to bottom, tilesPerRow per sheet row.
		this.tilesPerRow = imageWidth / this.cellWidth;
		}
	}

/**
* Draw the map
*/
public final void draw(Graphics g)
{
	if (animated == false || blank == true) return;
      
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      final int screenx=g.getClipX();
      final int screeny=g.getClipY();
      final int screenw=g.getClipWidth();
      final int screenh=g.getClipHeight();
      
      // Number of cells that fit into the clip region, computed once
      if( cellsPerClipW == -1 ){                
            // The counts come from the first clip seen and are kept. One cell is added for a
            // partial cell at the edge, and one more if the size does not divide evenly. A 128 px
            // width with 16 px cells gives 9; a 130 px width gives 10.
            cellsPerClipW=screenw / this.cellWidth + 1;
            cellsPerClipH=screenh / this.cellHeight + 1;
            if( screenw % this.cellWidth  > 0 ) cellsPerClipW++;
            if( screenh % this.cellHeight > 0 ) cellsPerClipH++;
      }
      
      // Clamped to 0 when the map starts right of or below the clip.
      this.firstCol=Math.max(0, (screenx-posX)/this.cellWidth);
      this.firstRow=Math.max(0, (screeny-posY)/this.cellHeight);
      this.lastCol=Math.min(this.firstCol+cellsPerClipW, this.cols);
      this.lastRow=Math.min(this.firstRow+cellsPerClipH, this.rows);
       
	this.drawX=(this.firstCol * this.cellWidth) + posX;
	this.drawY=(this.firstRow * this.cellHeight) + posY;

	// x and y start one cell back, so the first step inside the loops lands on 0, relative to
	// drawX/drawY.
	int y = - this.cellHeight;
	int x;
	int tileIndex;
	int cutleft, cutup, cutright, cutdown;

	for(int row=this.firstRow; row < this.lastRow; ++row)
		{
            x = -this.cellWidth;
		y += this.cellHeight;
		for(int col=this.firstCol; col < this.lastCol; ++col)
			{
			// Stored cell values are 1-based; 0 and negative values draw tile 0.
			tileIndex=this.cells[col][row] - 1;
			if(tileIndex < 0) tileIndex=0;
			x += this.cellWidth;
			cutleft=0;
			cutup = 0; 
			cutright=0;
			cutdown=0;

			// Cuts trim each cell to 0..screenx+screenw and 0..screeny+screenh, the clip's far
			// edges. Cells that are cut completely are skipped.
			if(x + this.drawX < 0)         cutleft   = -(x + this.drawX);
			if(y + this.drawY < 0)         cutup     = -(y + this.drawY);
			if(x + this.drawX + this.cellWidth  > screenx + screenw ) cutright  = (x + this.drawX + this.cellWidth) - (screenx + screenw);
			if(y + this.drawY + this.cellHeight > screeny + screenh ) cutdown   = (y + this.drawY + this.cellHeight) - (screeny + screenh);
			
			if(this.cellWidth > cutleft && this.cellHeight > cutup && 
                     this.cellWidth > cutright && this.cellHeight > cutdown)
                  {
                  // Source offset is (sheet y + cutup) * imageWidth + sheet x + cutleft. With 8
                  // tiles per row and 16 px cells, tile 10 sits at x 32, y 16.
                  directGraphics.drawPixels(this.pixels, false, 
				+ ( cutleft + tileIndex % this.tilesPerRow * this.cellWidth ) 
				+ ( tileIndex/this.tilesPerRow * this.cellHeight + cutup ) * this.imageWidth,
				this.imageWidth, 
				x + this.drawX + cutleft, y + this.drawY + cutup, 
				(this.cellWidth-cutleft - cutright), this.cellHeight-cutup - cutdown, 0, 
				directGraphics.getNativePixelFormat());
                  }
			}
		}
      g.setClip(screenx, screeny, screenw, screenh);
	}

//Get cell
public final int getCell(int srcCol, int srcRow)
	{
 	// Reads outside the map return 0, the same as an empty cell.
 	if (srcCol >= 0 && srcCol < cols && srcRow >= 0 && srcRow < rows)
		return cells[srcCol][srcRow];
	else
		return 0;
	}

// Set cell
public final void setCell(int srcCol, int srcRow, int val)
	{
	// There is no bounds check here. The (byte) cast keeps the low 8 bits, so 200 is stored as -56
	// and draws as tile 0.
	cells[srcCol][srcRow] = (byte)val;
	}


}
