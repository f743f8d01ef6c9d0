package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * a simple scrolling text box. supports dialog, text paging
 */
public final class TextPanel
{
  //top-left corner
  public int originX;
  /**
   * The top-left corner is where the box and its outlines are drawn. Text is offset from it by the
   * padding, and the drop shadow by boxShadowOffset.
   */
  public int originY;

  //max width and height of this text box
  public  int              boxWidth;
  public  int              boxHeight;
  /**
   * The size currently drawn during the open and close animations. It starts at 0 unless the panel
   * opens at full size.
   */
  private int              curWidth;
  private int              curHeight;

  //horizontal and vertical padding
  private int              textPadX;
  /**
   * Each value is the requested padding plus 3, so the text stays clear of the outline and the
   * inner outline drawn 1 pixel inside it.
   */
  private int              textPadY;

  /**
   * Counts every stored line, including the blank spacer lines added when double spaced.
   */
  private int              lineCount;
  /**
   * Never less than 1, so the page arithmetic below never divides by zero.
   */
  private int              linesPerPage;

  /**
   * wrapped lines of text, still containing the '^' markup codes
   */
  private Vector           lines            = new Vector();

  private int              pageCount;
  /**
   * Stays between 0 and pageCount - 1 whenever there is at least one page.
   */
  private int              currentPage;

  //set once the closing animation has finished
  private boolean          finished;

  //if we are currently in the process of opening (growing) the box to full size, or closing the box
  public boolean           opening;

  //timer for timeouts
  private static long startTime;
  /**
   * Static, so one timeout is shared by all panels. While it is pending, handleKey ignores every
   * key.
   */
  private static long timeoutMillis;

  //flags, each panel its own
  private boolean autoScroll;
  private boolean resizeOnOpen;
  private boolean instantOpen;

  private int              outlineColor;
  private int              innerOutlineColor;
  private int              fillColor;
  private int              shadowColor;
  private int              textColor;
  private int              textHighlightColor;

  private Font             font;

  private int              arcWidth;
  private int              arcHeight;

  private boolean          doubleSpaced;
  private boolean          linePaging;
  private boolean          hasTextShadow;
  private boolean          hasBoxShadow;
  private boolean          roundCorners;

  private int              boxShadowOffset  = 4;
  private int              textShadowOffset = 2;

  public Vector tokens = new Vector();

  public int dotFrame = 0;

  public TextPanel(String text, int left, int top, int width, int height,
      int pad_x, int pad_y, Font f, int flags)
  {
    font = f;
    originX = left;
    originY = top;
    curWidth = 0;
    curHeight = 0;
    boxWidth = width;
    boxHeight = height;
    textPadX = pad_x + 3;
    textPadY = pad_y + 3;
    currentPage = 0;
    arcWidth = 14;
    arcHeight = 10;
    doubleSpaced = false;
    linePaging = false;
    hasTextShadow = false;
    hasBoxShadow = false;
    roundCorners = false;
    autoScroll = false;
    resizeOnOpen = false;
    instantOpen = false;

    // Flag bits: 0x8000 double spacing, 0x4000 line paging, 0x2000 text shadow, 0x1000 round
    // corners, 0x100 box shadow, 0x200 auto scroll, 0x400 start at full size, 0x800 no box or
    // animation.
    if ((flags & 0x8000) > 0)
    {
      doubleSpaced = true;
    }
    if ((flags & 0x4000) > 0)
    {
      linePaging = true;
    }
    if ((flags & 0x2000) > 0)
    {
      hasTextShadow = true;
    }
    if ((flags & 0x1000) > 0)
    {
      roundCorners = true;
    }
    if ((flags & 0x100) > 0)
    {
      hasBoxShadow = true;
    }
    if ((flags & 0x200) > 0)
    {
      autoScroll = true;
    }
    if ((flags & 0x400) > 0)
    {
      resizeOnOpen = true;
    }
    if ((flags & 0x800) > 0)
    {
      instantOpen = true;
    }

    //set the dimensions. with this flag the panel starts at full size, otherwise it grows from nothing
    if (resizeOnOpen)
    {
      curWidth = boxWidth;
      curHeight = boxHeight;
    }
    // For example, boxHeight 100, pad_y 6 and a font height of 12 give textPadY 9 and (100 - 18) /
    // 12 = 6 lines per page.
    linesPerPage = (boxHeight - textPadY * 2) / font.getHeight();
    if (linesPerPage == 0)
    {
      linesPerPage++;
    }
    lines.setSize(0);
    this.layout(text);

    //determine the number of pages with this textbox's dimensions
    if (!linePaging)
    {
      // Page mode rounds up, so 13 lines at 6 per page make 3 pages.
      pageCount = lineCount / linesPerPage;
      if (lineCount % linesPerPage > 0)
      {
        pageCount++;
      }
    }
    else
    {
      // Line paging scrolls one line per page, so 13 lines with 6 visible give 8 start positions
      // (lines 0 to 7).
      pageCount = lineCount + 1 - linesPerPage;
      if (pageCount <= 0)
      {
        pageCount = 1;
      }
    }

    //colors
    textColor = 0x000000;
    // Graphics uses only the low 24 bits, so -1 draws the text shadow in white.
    textHighlightColor = -1;
    shadowColor = 0x444444;
    fillColor = 0xffccff;
    innerOutlineColor = 0x99ff00;
    outlineColor = 0x000000;

    opening = true;
    finished = false;

    timeoutMillis = 0;
    startTime = 0;
  }

  /**
   * Clamps at the last page. In auto-scroll mode, trying to go past the last page closes the box
   * instead.
   */
  private void nextPage()
  {
    currentPage++;
    if (currentPage >= pageCount)
    {
      currentPage = pageCount - 1;
      if (autoScroll)
      {
        close();
      }
    }
  }

  private void previousPage()
  {
    currentPage--;
    if (currentPage <= 0)
    {
      currentPage = 0;
    }
  }

  //remove '|' line breaks and, unless trim is set, the '^' markup codes
  private static String stripMarkup(String s, boolean trim)
  {
    // With trim set, only '|' is removed and '^' codes are kept; without it both are removed. A
    // color code "^a:" drops 3 characters and a center marker "^:" drops 2. A '^' must never be
    // the last character.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      //escape char
      if (s.charAt(i) == '^' && !trim)
      {
        if (s.charAt(i + 1) != ':')
        {
          //skip the color code
          i += 2;
        }
        else
        {
          //skip center markers
          i++;
        }
      }
      else if (s.charAt(i) != '|')
      {
        //actually add the character
        sb.append(s.charAt(i));
      }
    }
    return sb.toString();
  }

  /**
   * lay out the text by wrapping the lines appropriately
   */
  private void layout(String txt)
  {
    // Tokens split at spaces and keep the trailing space, then split again after each '|'. For
    // example, "ab c|d" gives "ab ", "c|", "d". A '|' at the end of a word also yields an empty
    // token, which adds no width.
    Font f = font;
    tokens.setSize(0);

    //split into words, and words further at '|' line breaks
    int index = 0, index2 = 0, last_index = 0, last_index2 = 0;
    String s1, s2;
    while (index != -1)
    {
      index = txt.indexOf(" ", last_index);
      if (index != -1)
      {
        s1 = txt.substring(last_index, index + 1);
      }
      else
      {
        s1 = txt.substring(last_index);
      }

      index2 = 0;
      last_index2 = 0;
      while (index2 != -1)
      {
        index2 = s1.indexOf("|", last_index2);
        if (index2 != -1)
        {
          s2 = s1.substring(last_index2, index2 + 1);
          tokens.addElement(s2);
        }
        else
        {
          s2 = s1.substring(last_index2);
          tokens.addElement(s2);
        }
        last_index2 = index2 + 1;
      }

      //increment the outer loop
      last_index = index + 1;
    }

    //add lines to the space as can be done without overflowing the textbox

    //lineBuffer keeps the markup, plainBuffer is the visible text used for measuring
    StringBuffer lineBuffer = new StringBuffer();
    StringBuffer plainBuffer = new StringBuffer();

    //absolute limit
    int maxWidth = boxWidth - textPadX * 2;
    String token, marked, plain;
    int columnWidth;
    // Before a token is appended, the line is flushed if the visible width plus the token would
    // reach maxWidth. A single token wider than the box is never split.
    for (int i = 0; i < tokens.size(); i++)
    {
      token = (String) tokens.elementAt(i);
      // marked keeps the '^' codes for paint to interpret. plain is the visible text used for
      // measuring.
      marked = stripMarkup(token, true);
      plain = stripMarkup(token, false);
      columnWidth = f.stringWidth(plainBuffer.toString())
                    + f.stringWidth(plain);
      //current line is getting too long
      if (columnWidth >= maxWidth)
      {
        lines.addElement(lineBuffer.toString());
        if (doubleSpaced)
        {
          lines.addElement("");
        }
        lineBuffer.setLength(0);
        plainBuffer.setLength(0);
      }
      lineBuffer.append(marked);
      plainBuffer.append(plain);
      // A '|' forces a break after its token. The '|' itself is never stored in a line.
      if (token.indexOf("|", 0) != -1)
      {
        lines.addElement(lineBuffer.toString());
        if (doubleSpaced)
        {
          lines.addElement("");
        }
        lineBuffer.setLength(0);
        plainBuffer.setLength(0);
      }
    }
    // The last partial line gets no spacer line after it, even when double spaced.
    if (lineBuffer.length() > 0)
    {
      lines.addElement(lineBuffer.toString());
    }

    lineCount = lines.size();
  }

  final public void setColors(int outline, int innerOutline, int fill, int shadow, int text,
      int textHighlight)
  {
    shadowColor = shadow;
    fillColor = fill;
    innerOutlineColor = innerOutline;
    outlineColor = outline;
    textColor = text;
    textHighlightColor = textHighlight;
  }

  public static void setTimeout(int delay)
  {
    // The delay is in seconds: 5 gives 5000 ms, measured from this call.
    timeoutMillis = delay * 1000;
    startTime = System.currentTimeMillis();
  }

  private void checkTimeout()
  {
    if (timeoutMillis <= 0)
    {
      return;
    }
    long now = System.currentTimeMillis();
    if (now - startTime >= timeoutMillis)
    {
      // Cleared before closing so the timeout fires only once and keys work again.
      timeoutMillis = 0;
      close();
    }
  }

  /**
   * draw the text box and increase the size if it's less than the specified parameters
   * @return true if it is done animating and closing, false otherwise.
   */
  final public boolean paint(Graphics g)
  {
    // After the close animation ends, paint only reports true, and the caller drops the panel.
    if (finished)
    {
      return true;
    }
    checkTimeout();
    int indent = 0; /* for center justification */
    Font f = font;
    g.setFont(f);
    // With instantOpen, no box is drawn and there is no animation; a closed panel finishes at once.
    if (!instantOpen)
    {
      if (hasBoxShadow)
      {
        g.setColor(shadowColor);
        if (roundCorners)
        {
          g.fillRoundRect(originX + boxShadowOffset, originY
            + boxShadowOffset, curWidth, curHeight, arcWidth, arcHeight);
         }
        else
        {
          g.fillRect(originX + boxShadowOffset, originY + boxShadowOffset,
                     curWidth, curHeight);
        }
      }
      //dialog fill
      g.setColor(fillColor);
      if (roundCorners)
      {
        g.fillRoundRect(originX, originY, curWidth, curHeight, arcWidth, arcHeight);
      }
      else
      {
        g.fillRect(originX, originY, curWidth, curHeight);
      }

      //outline
      g.setColor(outlineColor);
      if (roundCorners)
      {
        g.drawRoundRect(originX, originY, curWidth, curHeight, arcWidth, arcHeight);
      }
      else
      {
        g.drawRect(originX, originY, curWidth, curHeight);
      }
      //inner outline
      g.setColor(innerOutlineColor);
      if (roundCorners)
      {
        g.drawRoundRect(originX + 1, originY + 1, curWidth - 2, curHeight - 2, arcWidth, arcHeight);
      }
      else
      {
        g.drawRect(originX + 1, originY + 1, curWidth - 2, curHeight - 2);
      }

      //dynamic sizing for "opening" anims if necesary
      if (opening && boxWidth - 4 > curWidth && boxHeight - 4 > curHeight)
      {
        curWidth += (boxWidth - curWidth) / 2;
        curHeight += (boxHeight - curHeight) / 2;
        return false;
      }
      else if (opening && curWidth != boxWidth && curHeight != boxHeight)
      {
        curWidth = boxWidth;
        curHeight = boxHeight;
        return false;
      }
      //and dynamic sizing for closing anims as well
      else if (!opening && curWidth > 4 && curHeight > 4)
      {
        curWidth -= curWidth / 2;
        curHeight -= curHeight / 2;
        return false;
      }
      else
      {
        if (!opening)
        {
          finished = true;
          return true; /* LEAVE */
        }
      }
    }
    else if (!opening)
    {
      finished = true;
      return true;
    }
    //MAIN PRINTING LOOP HERE
    int wide = 0;

    // At most one page of lines is drawn, starting at selectedLine.
    int cutoff = lineCount;
    if (cutoff > linesPerPage)
    {
      cutoff = linesPerPage;
    }
    int cSpacing = f.getHeight();
    //display all visible lines
    int selectedLine = 0;
    if (!linePaging)
    {
      selectedLine = currentPage * linesPerPage;
    }
    else
    {
      selectedLine = currentPage;
    }
    for (int i = 0, index = 0; i < cutoff && (selectedLine + i < lines.size());
                       i++)
    {
      wide = 0;
      indent = 0;
      String s = (String) lines.elementAt(selectedLine + i);
      //color of the text shadow
      int color = textHighlightColor;
      int color2 = textColor;
      //markup: ^a, ^b, ^c select a color until the next space, ^: centers the line
      int sl = s.length();
      for (index = 0; index < sl; index++)
      {
        char c = s.charAt(index);
        // A trailing space is not drawn, and drawing stops at a comma that is second to last, so a
        // line ending in ", " loses its comma.
        if (index == sl - 1 && c == ' '
            || (index == sl - 2 && c == ','))
        {
          break; /* LEAVE */
        }

        if (c != ' ')
        {
          if (c == '^')
          {
            //search for a color escape code or a center marker
            char escapee = s.charAt(index + 1);
            if (escapee == 'a')
            {
              color2 = 0xff8800;
            }
            else if (escapee == 'b')
            {
              color2 = 0x0000ff;
            }
            else if (escapee == 'c')
            {
              color2 = 0x008800;
            }
            else if (escapee == ':')
            {
              // The subtraction binds tighter than >>, so this is half of (boxWidth - visible
              // width) minus textPadX, which is added back when drawing. For example, (160 - 60)
              // >> 1 - 7 = 43.
              indent = (boxWidth
                        - f.stringWidth(stripMarkup(s, false))
                        >> 1
                        )
                       - textPadX;
              // Together with += 2 and the loop increment, this skips "^:" (2 characters), while
              // color codes skip "^a:" (3 characters).
              index--;
            }
            index += 2;
            continue;
          }
        }
        else
        {
          // A space resets the color, so a color code lasts for one word and every word needs its
          // own code.
          color2 = textColor;
        }

        // The shadow is drawn first, offset down and right, so the main character is painted over
        // it.
        if (hasTextShadow)
        {
          g.setColor(color);
          g.
              drawChar(c, originX + indent + textPadX + textShadowOffset
                       + wide, originY + textPadY + cSpacing * i
                       + textShadowOffset, Graphics.LEFT
                       | Graphics.TOP);
        }
        g.setColor(color2);
        g.drawChar(c, originX + indent + textPadX + wide, originY
                   + textPadY + cSpacing * i, Graphics.LEFT
                   | Graphics.TOP);
        wide += f.charWidth(c);
      }
    }

    //maybe draw a scrollbar
    if (pageCount > 1)
    {
      if (!autoScroll)
      {
        g.setColor(0x888888);
        // The track runs the full text height. The thumb is track / pageCount tall: with 82 pixels
        // and 3 pages it is 27 pixels, moved down by currentPage * 27.
        g.fillRect(originX + boxWidth - textPadX, originY + textPadY,
                   textPadY / 2, boxHeight - textPadY * 2);
        int h = (boxHeight - textPadY * 2) / pageCount;
        g.setColor(0xcc88cc);
        g.fillRect(originX + boxWidth - textPadX + 1, originY + textPadY
                   + currentPage * h + 1, textPadY / 2 - 2, h);
      }
      else
      {
        //draw "..."
        if (selectedLine + cutoff < lineCount)
        {
          int periodLen = f.charWidth('.');
          for (int i = 0; i < dotFrame; i++)
          {
            if (hasTextShadow)
            {
              g.setColor(textHighlightColor);
              g.drawChar('.', originX + textPadX
                         + wide + i
                         * periodLen + textShadowOffset, originY + textPadY + cSpacing * (cutoff - 1) + textShadowOffset, Graphics.LEFT
                         | Graphics.TOP);
            }
            g.setColor(textColor);
            g.drawChar('.', originX + textPadX + wide + i * periodLen, originY + textPadY + cSpacing * (cutoff - 1), Graphics.LEFT
                       | Graphics.TOP);
          }
          dotFrame++;
          if (dotFrame > 3)
          {
            dotFrame = 0;
          }
        }
      }
    }
    return false;
  }

  final public void handleKey(int kc)
  {
    if (timeoutMillis > 0)
    {
      return;
    }
    //big page-turning button
    if (autoScroll)
    {
      // Auto-scroll panels react only to FIRE, which turns the page and closes the box after the
      // last page. Normal panels use UP for back, DOWN for forward and FIRE to close.
      if (kc == Canvas.FIRE)
      {
        nextPage();
      }
    }
    else /* normal dialog controls */
    {
      if (kc == Canvas.UP)
      {
        previousPage();
      }
      else if (kc == Canvas.DOWN)
      {
        nextPage();
      }
      else if (kc == Canvas.FIRE)
      {
        close();
      }
    }
  }

  /**
   * This only starts the shrink animation; paint reports completion once it ends.
   */
  private void close()
  {
    opening = false;
  }
}
