/*
 * Renders a front view of a skin at 7x scale onto a 112x236 transparent image by copying each body
 * part's region through drawCropped. Images whose height differs from their width use the legacy
 * layout.
 */
package org.norredex.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class RenderCharacter
{
	public static BufferedImage drawCharacter(BufferedImage originalImage)
	{
		BufferedImage resizedImage = new BufferedImage(112, 236, BufferedImage.TYPE_INT_ARGB);
		// At scale 7 the 56-pixel body sits at x 28, between 28-pixel arms at x 0 and 84. The hat
		// uses scale 8, so its 64 pixels starting at x 24 overhang the head by 4 on each side.
		Graphics2D g = resizedImage.createGraphics();

		// head
		drawCropped(originalImage, g, 8, 8, 16, 16, 28, 5, 7);
		// hat
		drawCropped(originalImage, g, 40, 8, 48, 16, 24, 0, 8);
		// body
		drawCropped(originalImage, g, 20, 20, 28, 32, 28, 61, 7);
		// r arm
		drawCropped(originalImage, g, 44, 20, 48, 32, 0, 61, 7);
		// l arm
		boolean legacy = originalImage.getHeight() != originalImage.getWidth(); // a 64x32 skin has no left limbs: the right ones are mirrored
		if (legacy)
			drawCropped(originalImage, g, 44, 20, 48, 32, 84, 61, 7, true);
		else
			drawCropped(originalImage, g, 36, 52, 40, 64, 84, 61, 7);
		// r leg
		drawCropped(originalImage, g, 4, 20, 8, 32, 28, 145, 7);
		// l leg
		if (legacy)
			drawCropped(originalImage, g, 4, 20, 8, 32, 56, 145, 7, true);
		else
			drawCropped(originalImage, g, 20, 52, 24, 64, 56, 145, 7);

		g.dispose();

		return resizedImage;
	}

	public static void drawCropped(BufferedImage img, Graphics2D g, int sx1, int sy1, int sx2, int sy2,int x ,int y, int scale)
	{
		drawCropped(img, g, sx1, sy1, sx2, sy2, x, y, scale, false);
	}
	
	/**
	 * Source bounds are on a grid 64 wide, and 64 tall for square images or 32 otherwise, then
	 * scaled to the real size: on a 128x128 image sx1 8 becomes 16. The output is grid size times
	 * scale, e.g. 8x8 at 7 gives 56x56. reflect swaps the x bounds so drawImage flips the part.
	 */
	public static void drawCropped(BufferedImage img, Graphics2D g, int sx1, int sy1, int sx2, int sy2,int x ,int y, int scale, boolean reflect)
	{
		int scaledWidth = (sx2-sx1) * scale;
		int scaledHeight = (sy2-sy1) * scale;
		sx1 = (int) (sx1/64f * img.getWidth());
		sx2 = (int) (sx2/64f * img.getWidth());
		sy1 = (int) (sy1/(img.getHeight()==img.getWidth()?64f:32f) * img.getHeight());
		sy2 = (int) (sy2/(img.getHeight()==img.getWidth()?64f:32f) * img.getHeight());
		
		int asx2 = sx2;
		int asx1 = sx1;
		if ( reflect )
		{
			asx2 = sx1;
			asx1 = sx2;
		}

		g.drawImage(img, x, y, x+scaledWidth, y+scaledHeight, asx1, sy1, asx2, sy2, null);
	}
}
