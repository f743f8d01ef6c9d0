/*
 * Base for positioned drawables: keeps top-left position, size and a visibility flag, with
 * absolute and relative moves; subclasses must supply draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// a basic sprite structure, no animation or anchors.
public abstract class Sprite {
    public int posX, posY;
    public boolean animated;
    
    public abstract void draw (Graphics g);
    
    public Sprite() {
        posX = posY = 0;
        animated = true;
    }
    
    public int width, height;
    public final void move (int x, int y) {
        posX += x;
        posY += y;
    }
    
    public final void setPosition (int x, int y) {
        posX = x;
        posY = y;
    }
}
