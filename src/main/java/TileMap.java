/*
 * Loads a sprite bank and draws its cells onto the view. load reads a binary header, then frame
 * records of source rectangle, size and image index, and cell records of signed offset, transform
 * flags and frame number. If the header lists glyphs, load also creates the shared BitmapFont. The
 * constructor then loads one PNG per image. draw resolves a cell to its frame, clamps it to the
 * view, and paints it around the Resources clip window.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	
	private byte[] indexData;
	private byte[] frameData;
	int frameCount;
	int cellCount;
	private Image[] images;
	private String baseName;
	private int imageCount;
	public static boolean screenSpace = false;

	private void load(String name,boolean keepFonts)
	{
		int glyphCount;
		int[] mapping = null;
		try
		{
			baseName = name;
			// An exception ends loading silently, so fields keep whatever was read by then; an
			// early failure leaves imageCount 0 and no images.
			InputStream is = Resources.openBytesStream(name + ".bin");
			is.read();
			ScriptEngine.reserved = (short)(is.read() & 0xff);
			frameCount = Resources.readUnsignedShortLE( is );
			cellCount = Resources.readUnsignedShortLE( is );
			imageCount = is.read();
			is.read();
			for( int j = 0; j < imageCount; j++ )
				Resources.readUnsignedShortLE(is);
			// Only the low 7 bits count glyphs; the first mapped value becomes the font's base
			// frame.
			glyphCount = is.read() & 0x7f;
			if( glyphCount != 0 )
			{
				mapping = new int[ glyphCount ];
				for( int j = 0; j < glyphCount; j++ )
					mapping[ j ] = Resources.readUnsignedShortLE(is);
			}


			frameData = new byte[frameCount*5];
			indexData = new byte[cellCount*4];

			int maxCount = (cellCount > frameCount ? cellCount : frameCount);
			byte[] tmp = new byte[maxCount];

			// The file stores each record field as its own run of frameCount bytes; this regroups
			// them into 5-byte records, and the loop below does the same for 4-byte cells.
			for( int k = 0; k < 5; k++ )
			{
				Resources.readFully(is, tmp,0,frameCount);
				for( int m = 0; m < frameCount; m++ )
					frameData[m * 5 + k] = tmp[m];
			}

			for( int k = 0; k < 4; k++ )
			{
				Resources.readFully(is, tmp,0,cellCount);
				for( int m = 0; m < cellCount; m++ )
					indexData[m * 4 + k] = tmp[m];
			}


			is.close();
			is = null;
			System.gc();
			// Without keepFonts the old font is dropped even when this bank has no glyphs, leaving
			// fonts null.
			if(!keepFonts){
				Resources.invalidateTextWidths();
				Resources.fonts=null;
				
				if(glyphCount>0){
				Resources.fonts=new BitmapFont[1];
				Resources.fonts[0] = new BitmapFont( this, mapping[0]);}
				
				
			}




		}
		catch( Exception e )
		{
		}
	}


	public TileMap(String name,boolean keepFonts)
	{
		load(name,keepFonts);
		images = new Image[imageCount];
		loadImages();
	}


	public void loadImages()
	{

		boolean showProgress = false;

		boolean loadingText = false;

		// Only the call that set loadingBarOn clears it, so a nested load leaves the outer flag
		// alone.
		if (!Resources.loadingBarOn)
		{
			Resources.loadingBarOn = true;
			loadingText = true;
			if (showProgress)
				ScriptEngine.showProgress(0);
		}
		for (int i = 0; i < imageCount; i++)
		{
			String s = baseName + i + ".png";
			int progress;
			if (loadingText)
				progress = 100 * i / imageCount;
			else
				progress = 5 + 35 * i / imageCount;
			if (showProgress)
				ScriptEngine.showProgress(progress);
			// Only empty slots are loaded, so a repeated call just fills gaps.
			if (images[i]==null)
				images[i] = Resources.loadImageWithPalette(s,null);
		}
		if (loadingText)
		{
			Resources.loadingBarOn = false;
			Resources.textBuilt = false;

		}

	}

	

	 int getFrameOffset( int frame )
	{
		int i = frame * 4;
		// The 0xfff mask keeps 12 bits, removing the flag bits and the sign spread by shifting a
		// signed byte; bytes 0x34 and 0x12 give frame 0x234 = 564, offset 2820.
		int frameNumber = ((indexData[i + 2] & 0xff) | (indexData[i + 3] << 8)) & 0xfff;
		return frameNumber * 5;
	}




	public int getOffsetX( int frame )
	{
		int i = frame * 4;
		int x = indexData[i] & 0xff;
		// Bit 6 of byte 3 sign-extends the stored value before it is negated: stored 5 returns -5,
		// and with the bit set it returns 251.
		if( (indexData[i + 3] & 0x40) != 0 )
			x |= 0xffffff00;
		return -x;
	}

	public int getOffsetY( int frame )
	{
		int i = frame * 4;
		int x = indexData[i + 1] & 0xff;
		if( (indexData[i + 3] & 0x80) != 0 )
			x |= 0xffffff00;
		return -x;
	}


	public int getTransform( int frame )
	{
		int i = frame * 4;
		// Bits 4 and 5 of byte 3 give 0 none, 1 horizontal, 2 vertical and 3 both flips.
		return (indexData[i + 3] >> 4) & 0x3;
	}


	public int getFrameWidth( int frame )
	{
		int offset = getFrameOffset( frame );
		return frameData[offset + 2] & 0xff;
	}

	public int getFrameHeight( int frame )
	{
		int offset = getFrameOffset( frame );
		return frameData[offset + 3] & 0xff;
	}


public void draw(Graphics g, int frameNum, int x, int y, boolean scr)
{
	int vw = Resources.viewWidth;
	int vh = Resources.viewHeight;
	int i = getFrameOffset( frameNum );
	int w = frameData[i + 2] & 0xff;
	int h = frameData[i + 3] & 0xff;
	int t = getTransform( frameNum );


	// Width is unsigned, so only a zero-width frame is skipped.
	if( w <= 0 )
		return;
	int dstW = w; int dstH = h;

	int offX = getOffsetX( frameNum );
	int offY = getOffsetY( frameNum );

	int img = frameData[i + 4] & 0xff;
	int screenX = x + offX;
	int screenY = y + offY;

	int imageX, imageY;

	x = screenX; y = screenY;
	// Clamping to the view, e.g. screenX -4 with width 16 gives x 0 and width 12.
	if (screenX < 0) { w += screenX; x = 0; }
	if (screenY < 0) { h += screenY; y = 0; }
	if (y + h > vh)  h = vh - y;
	if (x + w > vw)  w = vw - x;



	g.setClip( x, y, w, h );
	imageX = frameData[i] & 0xff;
	imageY = frameData[i + 1] & 0xff;


int clipLeft=Resources.clipLeft, clipTop=Resources.clipTop, clipRight=Resources.clipRight, clipBottom=Resources.clipBottom;
int lx=x,ly=y, rx=x+w,ry=y+h;

switch(t)
{
	case 0x00: // NONE
		x=screenX - imageX; 
		y=screenY - imageY;
		break;
	case 0x01: // H
		// The image origin is mirrored so the source rectangle still lands at screenX: a 64-wide
		// image, imageX 10 and width 16 give screenX - 38.
		x=screenX - images[img].getWidth() + imageX+dstW; 
		y=screenY - imageY;
		t=DirectGraphics.FLIP_HORIZONTAL;
		break;
	case 0x02: // V
		x=screenX - imageX; 
		y=screenY - images[img].getHeight() + imageY+dstH;
		t=DirectGraphics.FLIP_VERTICAL;
		break;
	case 0x03: // HV
		x=screenX - images[img].getWidth() + imageX+dstW; 
		y=screenY - images[img].getHeight() + imageY+dstH;
		t=DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL ;
		break;
}


	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	// outside the clip window: draw the whole frame, otherwise only the parts around it
	if(rx<=clipLeft || lx>=clipRight || ly>=clipBottom || ry<=clipTop )
		{
			g.setClip( lx, ly, w , h );
			dg.drawImage( images[img], x, y,0, t);
	
		} else
		{
			// top
			if (ry>clipTop && ly<clipTop) {
				g.setClip( lx, ly, w , clipTop-ly );
				dg.drawImage( images[img], x, y,0, t);
			}
			// bottom
			if (ly<clipBottom && ry>clipBottom) {
				g.setClip( lx, clipBottom, w, ry-clipBottom );
				dg.drawImage( images[img], x, y,0, t);
			}
			// left
			if (rx>clipLeft && lx<clipLeft) {
				g.setClip( lx, ly, clipLeft - lx, h );
				dg.drawImage( images[img], x, y,0, t);
			}
	
			// right
			if (lx<clipRight && rx>clipRight) {
				g.setClip( clipRight, ly, rx - clipRight, h );
				dg.drawImage( images[img], x, y,0, t);
			}
		}
}
}
