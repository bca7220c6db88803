package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It reads and draws
 * ARGB pixels on the image that an emulator Graphics draws on; only the 8888 format is used.
 * That Graphics is an org.microemu.device.DisplayGraphics, whose getImage() is called by name:
 * in the emulator's window the game's classes see another copy of that interface.
 */
public final class DirectGraphics
{
	private Graphics graphics;

	DirectGraphics(Graphics g)
	{
		graphics = g;
	}

	public final void getPixels(int[] argb, int offset, int scan, int x, int y, int width, int height, int format)
	{
		image().getRGB(argb, offset, scan, x, y, width, height);
	}

	/**
	 * With transparency each pixel is mixed by its alpha byte with what lies beneath it, which
	 * the emulator's own drawRGB does not do for partial alpha.
	 */
	public final void drawPixels(int[] argb, boolean transparency, int offset, int scan, int x, int y, int width, int height, int manipulation, int format)
	{
		if(!transparency)
		{
			graphics.drawRGB(argb, offset, scan, x, y, width, height, false);
			return;
		}
		Image image = image();
		int left = Math.max(x, 0);
		int top = Math.max(y, 0);
		int w = Math.min(x + width, image.getWidth()) - left;
		int h = Math.min(y + height, image.getHeight()) - top;
		if(w <= 0 || h <= 0)
			return;
		int[] under = new int[w * h];
		image.getRGB(under, 0, w, left, top, w, h);
		for(int j = 0; j < h; j++)
			for(int i = 0; i < w; i++)
			{
				int src = argb[offset + (top - y + j) * scan + left - x + i];
				int dst = under[j * w + i];
				int a = src >>> 24;
				int r = ((src >> 16 & 0xff) * a + (dst >> 16 & 0xff) * (255 - a)) / 255;
				int g = ((src >> 8 & 0xff) * a + (dst >> 8 & 0xff) * (255 - a)) / 255;
				int b = ((src & 0xff) * a + (dst & 0xff) * (255 - a)) / 255;
				under[j * w + i] = 0xff000000 | r << 16 | g << 8 | b;
			}
		graphics.drawRGB(under, 0, w, left, top, w, h, false);
	}
	
	private Image image()
	{
		try
		{
			return (Image)graphics.getClass().getMethod("getImage").invoke(graphics);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
