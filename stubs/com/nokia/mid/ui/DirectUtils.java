/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It holds only what
 * TileMap and AnimatedSprite call and hands each Graphics to a DirectGraphics drawing through
 * MIDP 2. A phone with the Nokia UI API supplies the real class; this one is not packed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
