package com.mivorio.dev641155.app653382;

/**
 * Largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout; 0 until
 * then.
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
