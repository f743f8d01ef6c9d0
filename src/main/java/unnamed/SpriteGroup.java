package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Sprites are kept in a Vector in which index 0 is the top. Paint walks from the last index down
 * to 0, so the bottom sprite is drawn first and the top one last.
 */
public final class SpriteGroup
{
private Vector sprites=new Vector(); 
private int offsetX=0, offsetY=0;

  /**
    Construct a new sprite group.
   */
public SpriteGroup(){}

    /**
     * Adds the specified <CODE> sprite </CODE> to the group.  The
     * <CODE> sprite </CODE> is added as the bottommost sprite of the group.
     *
     * @param sprite                    Sprite to add to the group
     * @throws NullPointerException     if <CODE> sprite </CODE> is null
     */
public final void addSprite (Sprite sprite)
{
  // Null is rejected here, so paint never meets a null element.
  if (sprite == null)  { throw new NullPointerException(); }
  sprites.addElement(sprite);
}

    /**
     * Inserts the specified <CODE> sprite </CODE> into the group.
     *
     * @param sprite                    Sprite to add to the group
     * @param index                     Index into the group where <CODE> sprite </CODE> is to be inserted
     * @throws NullPointerException     if <CODE> sprite </CODE> is null
     */
public final void insertSprite (Sprite sprite, int index)
{
  if (sprite == null)  { throw new NullPointerException(); }
  // The index follows Vector.insertElementAt: 0 to size inclusive, anything else throws
  // ArrayIndexOutOfBoundsException.
  sprites.insertElementAt(sprite, index);
}

    /**
     * Removes the specified <CODE> sprite </CODE> from the group.  If there is more than one
     * instance of the specified <CODE> sprite </CODE> in the group, this method only removes the 
     * topmost instance.
     *
     * @param sprite                    Sprite to remove from the group
     * @throws NullPointerException     if <CODE> sprite </CODE> is null
     */
public final void removeSprite (Sprite sprite)
{
  if (sprite == null)  { throw new NullPointerException(); }
  // removeElement drops the first match, the lowest index, which is the topmost. A sprite not in
  // the group is ignored.
  sprites.removeElement(sprite);
}

    /**
     * Returns the number of sprites in the group.
     *
     * @return  The number of sprites in the group
     */
public final int getSpriteCount()
{
  return sprites.size();
}

    /**
     * Retrieves the sprite at the specified <CODE> index </CODE> from the group.  <CODE> Index </CODE> 0
     * represents the top of the group.
     *
     * @param index Index of the sprite to retrieve
     * @return  The sprite at <CODE> index </CODE>
     */
public final Sprite getSprite (int index)
{
  // An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
  return (Sprite)sprites.elementAt(index);
}

    /**
     * Sets the drawing offset of this sprite group to the values
     * specified. The offset is subtracted from every
     * managed sprite's position whenever it is drawn.
     *
     * @param x 
     *            the offset that is subtracted from the managed sprites' x coordinate
     *            whenever they are drawn.
     * @param y
     *            the offset that is subtracted from the managed sprites' y coordinate
     *            whenever they are drawn.
     * @param width is ignored
     * @param height is ignored
     */
public final void setOffset(int x, int y, int width, int height)
{
  offsetX = x;  offsetY = y;
}

    /**
     * Paints the collection of sprites to the specified <CODE> Graphics
     * </CODE> context.  The sprites will be painted onto the graphics
     * context with the bottom most sprite of the group being 
     * painted first.  Each sprite will be painted separately via its own paint
     * method.  The offset of each sprite will be adjusted by the offset of the
     * sprite collection.
     *
     * @param g Graphics context to paint sprites
     */
public final void paint(Graphics g, int scrollX, int scrollY)
{
  for(int i = sprites.size() - 1; i >= 0; --i)
  {
    Sprite s = (Sprite)sprites.elementAt(i);
    // The position is saved and written back after drawing, so the scroll shift lasts for this
    // draw only. With scrollX 10 and offsetX 4 the sprite is shifted by 6.
    int startX=s.posX, startY=s.posY;
    s.move(scrollX-offsetX, scrollY-offsetY);
    s.draw(g);
    s.setPosition(startX, startY);
  }
}

}
