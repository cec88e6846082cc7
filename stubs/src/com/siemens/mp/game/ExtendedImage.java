// Stand-in for the Siemens phone API (com.siemens.mp.game): a 1-bit image over a mutable Image.
// Pixel data packs 8 pixels a byte, the leftmost pixel in the highest bit, in rows of w pixels;
// set pixels are drawn black and kept for getPixel.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtendedImage {
	Image image;
	byte[][] bits;

	public ExtendedImage(Image image) {
		this.image = image;
		bits = new byte[image.getHeight()][image.getWidth()];
	}

	public void setPixels(byte[] pixels, int x, int y, int w, int h) {
		Graphics g = image.getGraphics();
		g.setColor(0, 0, 0);
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int i = row * w + col;
				int bit = (pixels[i / 8] >> (7 - i % 8)) & 1;
				if (y + row < 0 || y + row >= bits.length || x + col < 0 || x + col >= bits[0].length) continue;
				bits[y + row][x + col] = (byte) bit;
				if (bit != 0) g.fillRect(x + col, y + row, 1, 1);
			}
		}
	}

	public int getPixel(int x, int y) {
		if (y < 0 || y >= bits.length || x < 0 || x >= bits[0].length) return 0;
		return bits[y][x];
	}

	public Image getImage() {
		return image;
	}
}
