/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: only the flips and the image drawing that the engine calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface also has rotations and polygon and pixel methods. This stub keeps only these.
 */
public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	/**
	 * Draws the whole image mirrored by manipulation, placed by anchor as the mirrored image.
	 */
	void drawImage( Image img, int x, int y, int anchor, int manipulation );
}
