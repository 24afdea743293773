/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
 * DirectGraphics drawn through MIDP 2.0's Graphics.drawRegion and the Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void drawImage( Image img, int x, int y, int anchor, int manipulation )
			{
				boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean v = (manipulation & FLIP_VERTICAL) != 0;
				// Only the two flip bits are read. Nokia's ROTATE_90, ROTATE_180 and ROTATE_270 in
				// manipulation are ignored here, though the real DirectGraphics rotates by them.
				int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
						: (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
				g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor );
			}
		};
	}
}
