package org.norredex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The account preview drawn from a skin. */
class RenderCharacterTest {

	@Test
	void legacySkinGetsItsLeftLimbsMirroredFromTheRightOnes() {
		// A 64x32 image is the legacy layout, which has no areas of its own for the left arm and
		// leg. The preview must build those by mirroring the right limbs.
		BufferedImage skin = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 20; y < 32; y++) {
			skin.setRGB(44, y, 0xffff0000); // right arm, outer column
			skin.setRGB(4, y, 0xff0000ff); // right leg, outer column
		}

		BufferedImage preview = RenderCharacter.drawCharacter(skin);

		// In preview coordinates the right limbs sit on the left side and the mirrored ones on the
		// right.
		assertEquals(0xffff0000, preview.getRGB(3, 100)); // right arm at the left edge
		assertEquals(0xffff0000, preview.getRGB(108, 100)); // left arm, mirrored: at the right edge
		assertEquals(0xff0000ff, preview.getRGB(31, 180)); // right leg, left side
		assertEquals(0xff0000ff, preview.getRGB(80, 180)); // left leg, mirrored: right side
	}
}
