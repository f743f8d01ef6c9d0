/*
 * Wraps a message into lines and draws it a page at a time in a box on a MIDP Graphics. The
 * constructor reads style bits from flags, works out lines per page, wraps the text and counts
 * pages. The caller then calls draw once per frame and passes key presses to handleKey until draw
 * returns true. The box grows open over several frames, shows its text and scroll indicator, and
 * shrinks once close runs, either from a key or from the auto-close timer. The static fields are
 * shared by every box, and each constructor resets them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox
{
	public int left;
	public int top;
	public int width;
	public int height;
	private int curWidth;
	private int curHeight;
	private int textX;
	private int textY;
	
	private int lineCount;
	private int linesPerPage;
	private int pageCount;
	private int pageIndex;
	
	private boolean collapsed;
	public boolean opening;
	
	private int borderColor;
	private int highlightColor;
	private int fillColor;
	private int shadowColor;
	private int textColor;
	private int shadowTextColor;
	private Font font;
	private int arcWidth;
	private int arcHeight;
	
	private boolean doubleSpaced;
	private boolean scrollByLine;
	
	private boolean hasShadow;
	private boolean hasBackgroundShadow;
	private boolean rounded;
	
	
	private int shadowOffset = 4;
	private int textShadowOffset= 2;
	private Vector lines = new Vector();

	/**
	 * Static, so setAutoClose and the last constructor's circular, animated-size and borderless
	 * bits apply to every TextBox.
	 */
	private static long autoCloseStartTime;
	private static long autoCloseDelay;
	private static boolean circularScroll = false;
	private static boolean animatedSize = false;
	private static boolean borderless = false;
	
	public Vector segments = new Vector();
	
	public int dotFrame = 0;
  
	/**
	 * When keepMarkup is false, "^:" drops two characters and any other '^' tag drops three: the
	 * caret, the tag letter and the next character. For example, "^:GAME OVER" becomes "GAME
	 * OVER". A '|' is dropped in both modes.
	 */
	private static String stripMarkup(String markupStr, boolean keepMarkup)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < markupStr.length(); i++)
		{
			if (markupStr.charAt(i) == '^' && !keepMarkup)
			{
				//only increment by 1 for "^:"
				if(markupStr.charAt(i+1) == ':')
				   i++;
				else
				   i+=2;
			
			}
			else if (markupStr.charAt(i) == '|'){
				
			} else
			   buf.append(markupStr.charAt(i));		
		}
		return buf.toString();
	}
	
	
	/**
	 * Splits the message after each space, keeping the space, then after each '|', so a bar ends
	 * its segment. It then packs segments into lines by the pixel width of their markup-free text,
	 * against maxWidth = width - 2*textX, e.g. 100 - 2*5 = 90.
	 */
	private void wrapText(String message)
	{
		Font f = font;
		
		segments.setSize(0);
		int searchIndex = 0;
		int prevSearchIndex = 0;
		boolean complete = false;
		while (!complete) //separate string into words for later wrapping
		{
			String w;
			searchIndex = message.indexOf(" ", prevSearchIndex);
			if (searchIndex != -1)
			{
				
				w = message.substring(prevSearchIndex, searchIndex + 1);
		
			}
			else
			{
				complete = true;
				w = message.substring(prevSearchIndex);
			}
			
			int prevPageSearchIndex = 0;
			while (true) //split word at line breaks
			{
				int indexPageBreak = w.indexOf("|", prevPageSearchIndex);   
				if (indexPageBreak != -1)
				{
					
					String segment = w.substring(prevPageSearchIndex,  indexPageBreak + 1);
					segments.addElement(segment);			      
				}
				else
				{
					String segment = w.substring(prevPageSearchIndex);
					segments.addElement(segment);
					break;	
				}
				prevPageSearchIndex = indexPageBreak + 1;
			}
			
			prevSearchIndex = searchIndex + 1;
		}
		
		int wordCount = segments.size();
		
		StringBuffer line = new StringBuffer();
		StringBuffer realLine = new StringBuffer();
		int lastWidth = 0;
		int maxWidth = width - textX * 2;
		
		
		for (int i = 0; i < segments.size(); i++) //put words back together into lines based on pixel widths
		{
			String par = (String) segments.elementAt(i);
			String piece = stripMarkup(par, true);
			String noCodePiece = stripMarkup(par, false);
			lastWidth = f.stringWidth(realLine.toString() )+ f.stringWidth( noCodePiece);
			// The width check runs before the append, so the segment that would overflow starts
			// the next line.
			if (lastWidth >= maxWidth)
			{
				lines.addElement(line.toString());
				
				if (doubleSpaced)
				{
					lines.addElement("");
				}
				line.setLength(0);
				realLine.setLength(0);
			}
			line.append(piece);
			realLine.append(noCodePiece);
			// A bar forces a line end after its segment, and stripMarkup has already removed the
			// bar from the stored text.
			int lineBreak = par.indexOf("|", 0);
			if (lineBreak != -1)
			{
				lines.addElement(line.toString());
				if (doubleSpaced)
				{
					lines.addElement("");
				}
				line.setLength(0);
				realLine.setLength(0);
			}
			
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		// lineCount includes the blank lines added for double spacing.
		lineCount = lines.size();
	}
		
	/**
	 * Stays on the last page, except in circular mode, where moving past the last page closes the
	 * box.
	 */
	private void nextPage()
	{
		pageIndex++;
		if (pageIndex >= pageCount)
		{
			pageIndex = pageCount - 1;
			if (circularScroll)
			{
				
				close();
			}
		}
	}
	
	private void previousPage()
	{
		pageIndex--;
		if (pageIndex <= 0) {
			pageIndex = 0;
		}
	}
	public TextBox(String message, int boxX, int boxY, int boxWidth, int boxHeight, int textMarginX, int textMarginY, Font f, int flags)
	{
		font = f;
		left = boxX;
		top = boxY;
		curWidth = 0;
		curHeight = 0;
		width = boxWidth;
		height = boxHeight;
		// Each text margin gets 3 extra pixels, so the text clears the border and highlight
		// rectangles.
		textX = textMarginX + 3;
		textY = textMarginY + 3;
		pageIndex = 0;
		arcWidth = 14;
		arcHeight = 10;
		
		
		doubleSpaced = false;
		scrollByLine = false;
		hasShadow = false;
		hasBackgroundShadow = false;
		rounded = false;
		circularScroll = false;
		animatedSize = false;
		borderless = false;
		
		// Flag bits: 0x8000 double spacing, 0x4000 scroll by line, 0x2000 text shadow, 0x1000
		// rounded corners, 0x100 box shadow, 0x200 circular paging, 0x400 preset size, 0x800
		// borderless.
		if ((flags & 0x8000) > 0)
		{
			doubleSpaced = true;
		}
		if ((flags & 0x4000) > 0)
		{
			scrollByLine = true;
		}
		if ((flags & 0x2000) > 0)
		{
			hasShadow = true;
		}
		if ((flags & 0x1000) > 0)
		{
			rounded = true;
		}
		if ((flags & 0x100) > 0)
		{
			hasBackgroundShadow = true;
		}
		if ((flags & 0x200) > 0){
			circularScroll = true;
		}
		if ((flags & 0x400) > 0) {
			animatedSize = true;
		}
		if ((flags & 0x800) > 0) {
		    	borderless = true;
		}
		// Starting at full size makes draw skip both opening branches, so the box appears without
		// growing.
		if(animatedSize){
			curWidth = width;
			curHeight = height;
		}
		// For example, height 60, textY 8 and font height 12 give (60-16)/12 = 3 lines. The result
		// is at least 1.
		linesPerPage = (height - textY * 2) / font.getHeight(); //calculate number of lines per page
		if (linesPerPage == 0)                                  //based on font size
		{   linesPerPage++;
		}
		
		
		
		lines.setSize(0);
		wrapText(message);
		
		// Page mode rounds up, so 7 lines at 3 per page give 3 pages. In line mode each start line
		// counts as a page: 7 + 1 - 3 = 5, and never fewer than 1.
		if (!scrollByLine) {
			pageCount = lineCount / linesPerPage;
			if (lineCount % linesPerPage > 0) {
				pageCount++;
			}
		} else {
			pageCount = lineCount + 1 - linesPerPage;
			if (pageCount <= 0) {
				pageCount = 1;
			}
		}
		
		textColor = 0;
		// Graphics.setColor uses only the low 24 bits, so -1 draws white.
		shadowTextColor = -1;
		shadowColor = 0x444444;
		fillColor = 0xffccff;
		highlightColor = 0x99ff00;
		borderColor = 0x000000;
		opening = true;
		collapsed = false;
		autoCloseDelay = 0;
		autoCloseStartTime = 0;
	}
	
	public final void setColors(int border, int highlight, int fill, int shadow, int text, int textShadow) {
		shadowColor = shadow;
		fillColor = fill;
		highlightColor = highlight;
		borderColor = border;
		textColor = text;
		shadowTextColor = textShadow;
	}

	/**
	 * The delay is in seconds and is turned into milliseconds. While it is pending, handleKey
	 * ignores every key.
	 */
	public static void setAutoClose(int delay) {
		autoCloseDelay = delay * 1000;
		autoCloseStartTime = System.currentTimeMillis();
	}
	
	
	private void checkAutoClose() {
		if (autoCloseDelay <= 0) {
			return;
		}
		if (System.currentTimeMillis() - autoCloseStartTime >= autoCloseDelay) {
			autoCloseDelay = 0;
			close();
		}
	}
	
	/**
	 * Returns true only once the box has fully collapsed. While the box is growing or shrinking it
	 * returns false without drawing text.
	 */
	public final boolean draw(Graphics g) {
		if (collapsed) {
			return true;
		}
		checkAutoClose();
		Font f = font;
		g.setFont(f);
		if(!borderless){
			if (hasBackgroundShadow)
			{
				g.setColor(shadowColor); //draw boxes
				if (rounded)
				{
					g.fillRoundRect(left + shadowOffset, top + shadowOffset, curWidth, curHeight, arcWidth, arcHeight);
				}
				else
				{
					g.fillRect(left + shadowOffset, top + shadowOffset, curWidth, curHeight);
				}
			}
			
			g.setColor(fillColor);
			if (rounded)
			{
				g.fillRoundRect(left, top, curWidth, curHeight, arcWidth, arcHeight);
			} else {
				g.fillRect(left, top, curWidth, curHeight);
			}
			g.setColor(borderColor);
			if (rounded)
			{
				g.drawRoundRect(left, top, curWidth, curHeight, arcWidth, arcHeight);
			} else
			{
				g.drawRect(left, top, curWidth, curHeight);
			}
			g.setColor(highlightColor);
			if (rounded)
			{
				g.drawRoundRect(left + 1, top + 1, curWidth - 2, curHeight - 2, arcWidth, arcHeight);
			} else {
				g.drawRect(left + 1, top + 1, curWidth - 2, curHeight - 2);
			}
			// Each frame closes half the remaining gap, e.g. width 100 from 0 goes 50, 75, 87, 93,
			// 96, and then snaps to 100 because 96 is not below width - 4. Closing halves the size
			// until it is 4 or less.
			if(opening && width - 4 > curWidth &&
			   height - 4 > curHeight) {
				curWidth += (width - curWidth) / 2;
				curHeight += (height - curHeight) / 2;
				return false;
			} else if(opening && (curWidth != width &&
				   curHeight != height)) {
				curWidth = width;
				curHeight = height;
				return false;
			} else if(!opening && curWidth > 4 && curHeight > 4) {
				curWidth = curWidth - (curWidth / 2);
				curHeight = curHeight - (curHeight / 2);
				return false;
			} else if(!opening) {
				collapsed = true;
				return true;
			}
		} else if(!opening) {
			// A borderless box has no collapse animation; once closed it is done.
			collapsed = true;
			return true;
		}
					
			int ln = lineCount;
			if (ln > linesPerPage) {
				ln = linesPerPage;
			}
			
			int font_height = f.getHeight();
			String line;
			int i = 0;
			int pageOffset = 0;
			// In page mode the first visible line is pageIndex*linesPerPage. In line mode
			// pageIndex is itself the first line.
			if (!scrollByLine) {        
				pageOffset = pageIndex * linesPerPage;
			} else {
				pageOffset = pageIndex;
			}
			int lineSize = lines.size();
			int offset_x = 0;
			while (i < ln && (pageOffset + i) < lineSize) //draw each visible line of the page
			{
				int my_roundSum = 0; // horizontal offset of a centered line
				
				line = (String) lines.elementAt(pageOffset + i);
				int shadowTextTempColor = shadowTextColor;
				int tempColor = textColor;
				offset_x = 0;
				
				// Draws one character at a time so colour tags can change the colour mid-line. A
				// final space, or a comma in the second-to-last position, ends the line early.
				for (int k = 0, sz = line.length(); k < sz; k++)  
				{
					char c = line.charAt(k);
					if (k == sz - 1 && c == ' ')
					{
						break;
					}
					else if (k == sz - 2 && c == ',')
					{
						break;
					} else if (c  == ' '){
						// A space restores the default colour, so a tag colours only the rest of
						// its word.
						tempColor = textColor;
					} else if (c == '^')  { //if line contains custom markup, apply the 
						char t = line.charAt(k + 1);  //markup tag and skip over it
						if (t == 'a') {
							tempColor = 0xff8800;
						} else if (t == 'b') {
							tempColor = 0x0000ff;
						} else if (t == 'c') {
							tempColor = 0x008800;
						} else if (t == ':'){ //center the line
							int sumWidth = font.stringWidth(stripMarkup(line, false));
							my_roundSum =  ((width - sumWidth) >> 1) - textX;
							k--;
						}
						k+= 2;
						continue;
					}
					if(hasShadow)
					{
						g.setColor(shadowTextTempColor);
						g.drawChar( c, left + textX + textShadowOffset + offset_x + my_roundSum,  top + textY + font_height * i + textShadowOffset, Graphics.TOP | Graphics.LEFT);
					}
					g.setColor(tempColor);
					
					g.drawChar( c, left + textX + offset_x + my_roundSum,  top + textY + font_height * i, Graphics.TOP | Graphics.LEFT);
					offset_x += f.charWidth(c);
					
					
				}
				
				i++;
			}
			
			// The scroll track's thumb is (height - 2*textY)/pageCount tall, moved down pageIndex
			// thumbs. In circular mode, 0 to 3 animated dots follow the last drawn line, at
			// offset_x, while more lines remain.
			if (pageCount > 1)
			{
			    
				if (!circularScroll){
					g.setColor(0x888888);
					g.fillRect(left + width - textX, top + textY, textY / 2, height - textY * 2);
					int slideHeight = (height - textY * 2) / pageCount;
					g.setColor(0xcc88cc);
					g.fillRect(left + width - textX + 1, top + textY + pageIndex * slideHeight + 1, textY / 2 - 2, slideHeight);
				} else if(pageOffset + ln < lineCount){
				    	int tempWidth = f.charWidth('.');
				    		for(i = 0; i < dotFrame; i++){
				    		    if(hasShadow)
							{
								g.setColor(shadowTextColor);
								g.drawChar( '.', left + textX + offset_x + i*tempWidth + textShadowOffset,  top + textY + (font_height * (ln - 1)) + textShadowOffset, Graphics.TOP | Graphics.LEFT);
							}
							
							g.setColor(textColor);
							g.drawChar( '.', left + textX + offset_x + i*tempWidth,  top + textY + (font_height * (ln-1)), Graphics.TOP | Graphics.LEFT);
	
				    		}
				    		dotFrame++;
				    		if(dotFrame > 3)		
				    		    dotFrame = 0;
				    	}
				}
			
			return false;
		} 
		
		// key codes are game actions
		public final void handleKey(int keyCode)
		{
			if (autoCloseDelay > 0)
			{
				return;
			}
			// Circular boxes only page forward, on FIRE. The others page with UP and DOWN and
			// close on FIRE.
			if(circularScroll){
			if (keyCode == Canvas.FIRE)
			{
			    nextPage();
			}
			}else{
			if (keyCode == Canvas.UP)
			{
				previousPage();
			} else if (keyCode == Canvas.DOWN)
			{
				nextPage();
			} else if (keyCode == Canvas.FIRE)
			{
				close();
			} 
			}
		}
		
		/**
		 * Only starts the closing animation. A bordered box shrinks on later draw calls, while a
		 * borderless box reports collapsed on its next draw.
		 */
		private void close()
		{
			opening = false;
		}
	}
