/*
 * Draws text from bitmap strip fonts split into three character blocks (codes 32–127, 160–383 and
 * 1024–1119), each built from a per-character width table and one strip image. The constructor
 * loads only the blocks whose bit is set in planes. Drawing a glyph clips to that character's
 * width and shifts the strip left by its offset. Characters outside a loaded block draw nothing
 * and advance zero.
 */
package com.synevio.mobimap;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {

	private Image[] images;
	/**
	 * Block n covers codes rangeStarts[n] through rangeStarts[n] + blockSizes[n] - 1.
	 */
	private short blockSizes[]  = {96, 224, 96};
	private short rangeStarts[] = {32, 160, 1024};
	short[][] offsets;
	private byte[][] widths;
	
	public GlyphFont(String filebase, String metadataBase, int planes) {
		offsets = new short[3][];
		widths  = new byte[3][];
		images = new Image[3];
		for (int n=0; n<3; n++) { 
			if (((planes >> n) & 1) == 0)
				continue;
			loadBlock(n, filebase, metadataBase);
		}
	}
	
	private void loadBlock(int n, String filebase, String metadataBase) {
		// Resource names are 1-based, so block 0 reads metadataBase + "1", while the arrays use n
		// - 1.
		n++;
		try {
			InputStream in = getClass().getResourceAsStream("/f/" + metadataBase + n);
			// A missing width table leaves the block's arrays null, so later lookups return 0.
			if (in == null)
				return;
			short limit = blockSizes[n - 1]; 
			this.offsets[n - 1] = new short[limit];
			widths[n - 1]         = new byte[limit];
			int offset = 0;
			for (int i=0; i<limit; i++) {
				this.offsets[n - 1][i] = (short)offset;
				// Each offset is the sum of earlier widths: widths 5, 6, 4 give offsets 0, 5, 11.
				offset += (widths[n - 1][i] = (byte)in.read());
			}
			in.close();
			images[n - 1] = Image.createImage("/f/" + filebase + n);
		}
		catch (IOException ioe) {
		}
		return;
	}
	
	private byte drawGlyph(Graphics g, char c,  int x, int y) {
		int rangeIndex = 0;
		// A code between blocks falls into a lower block and fails the bounds check: 150 gives
		// index 118, which is not below 96.
		if (c >= rangeStarts[2])
			rangeIndex = 2;
		else if (c >= rangeStarts[1])
			rangeIndex = 1;
		int i = (int)(c - rangeStarts[rangeIndex]);
		if (i >= blockSizes[rangeIndex] || i < 0)
			return 0;
		if (widths[rangeIndex] == null)
			return 0;
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();
		int width = widths[rangeIndex][i];
		// The 14-pixel cell spans from 10 pixels above y to 4 below it; the caller's clip is
		// restored afterwards.
		y-=10;
		g.setClip(x, y, width, 14);
		g.drawImage(images[rangeIndex], x - offsets[rangeIndex][i], y, Graphics.LEFT | Graphics.TOP);
		g.setClip(cX, cY, cW, cH);
		return (byte)width;
	}
	
	public final byte drawChar(Graphics g, char c, int x, int y) {
		return drawGlyph(g, c, x, y);
	}
	
	public final void drawString(Graphics g, String s, int x, int y) {
		char[] a = s.toCharArray();
		// Each call's returned width moves the pen for the next character.
		for (int i=0, j=a.length; i<j; i++)
			x += drawGlyph(g, a[i], x, y);
	}
	
	public final int getAdvance(char c) {
		int rangeIndex = 0;
		if (c >= rangeStarts[2])
			rangeIndex = 2;
		else if (c >= rangeStarts[1])
			rangeIndex = 1;
		int i = (int)(c - rangeStarts[rangeIndex]);
		if (i >= blockSizes[rangeIndex] || i < 0)
			return 0;
		if (widths[rangeIndex] == null)
			return 0;
		return widths[rangeIndex][i];		
	}
	
	public final int getHeight() {
		return 14;
	}
}
