/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the members that
 * TileMap and AnimatedSprite call: drawImage mirrors through MIDP 2's drawRegion, drawPixels
 * draws 4444 ARGB pixels through drawRGB. MIDP cannot read pixels back from a Graphics, so
 * getPixels leaves the array as it is.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public int getNativePixelFormat()
	{
		return TYPE_USHORT_4444_ARGB;
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
	{
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format)
	{
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int p = pixels[offset + row * scanlength + col];
				int argb = ((p >> 12) & 0xF) << 24 | ((p >> 8) & 0xF) << 16 | ((p >> 4) & 0xF) << 8 | (p & 0xF);
				rgb[row * width + col] = argb * 0x11;
			}
		}
		g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
	}
}
