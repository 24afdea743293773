/*
 * Measures and draws text using glyph frames from a tile map. Each character from code 32 up has a
 * frame at baseIndex plus its index, and an optional second-layer frame 224 further on. Advances
 * are computed once in the constructor. Drawing and measuring add Resources.textStyle to each
 * advance, so measured widths match drawn ones.
 */
import javax.microedition.lcdui.Graphics;

class BitmapFont
{
	
	byte[] advances;
	int baseIndex;
	

	BitmapFont( TileMap tiles, int index )
	{
		baseIndex = index;
		advances = new byte[224];
		for( int i = 1; i < 224; i++ )
		{
			int j = i + baseIndex;

			int x = tiles.getOffsetX( j );
			int right = x + tiles.getFrameWidth( j );
			int x2 = tiles.getOffsetX( j + 224 );
			int right2 = x2 + tiles.getFrameWidth( j + 224 );
			// A non-empty second layer makes the advance span both frames, e.g. offsets -2 and 0
			// with widths 6 and 7 give 7 - (-2) - 1 = 8.
			if( x2!=right2 )
			{
				int left = (x<x2 ? x : x2);
				right = (right>right2 ? right : right2);
				advances[i] = (byte)(right -left- 1);
			}
			else
			{
				// normal algorithm
				advances[i] = (byte)(right - x - 1);
			}
		}
		// space and character 160 get two thirds of the width of 'A'
		advances[0] = advances[128] = (byte)(advances['A' - 32] * 2 / 3-1);
	}

	


	 int drawString(Graphics g, byte[] bytes, int i, int count, int x, int y, boolean fixedWidth )
	{
		byte gap = Resources.textStyle;
		// All glyphs shift by the first character's negated offset, so the text starts at x.
		int dx = -getGlyphTop(bytes[i] & 0xff);
		for( int end = i + count; i < end; i++ )
		{
			byte ch = bytes[i];
			if( ch == 0 ) break;
			int idx = toGlyphIndex( ch );
			int ofs = idx + baseIndex;
			if( ScriptEngine.tileMap.getFrameWidth(ofs)!=0)
			{
				ScriptEngine.tileMap.draw( g, ofs, x + dx, y, false );
				ScriptEngine.tileMap.draw(g, ofs+224, x + dx, y, false); 
			}
			// fixedWidth advances every character by the width of '0'
			x += (fixedWidth ? advances['0' - 32] : advances[idx]) + gap;
		}
		return x;
	}

	 int toGlyphIndex( int ch )
	{
		// Masking first maps byte 160 (stored as -96) to 128 and 'A' to 33; codes below 32 share
		// glyph 0.
		ch &= 0xff;
		int idx = ch - 32;
		if( ch < 32 ) 
			idx = 0;
		return idx;
	}


	 int getCharWidth(  int ch )
	{
		return advances[toGlyphIndex( ch )] + Resources.textStyle;
	}

	 int stringWidth(  byte[] bytes, int i, int count )
	{
		int width = 0; byte gap = Resources.textStyle;
		int end;
		// A negative count measures to the array end, and a zero byte stops early; advances 7 and
		// 8 with gap 1 give 17.
		if( count < 0 ) 
			end = bytes.length;
		else 
			end = i + count;
		
		for( ; i < end; i++ )
		{
			byte ch = bytes[i];
			if( ch == 0 ) 
				break;
			width += advances[toGlyphIndex( ch )] + gap;
	
		}
		return width;
	}



	 int getGlyphTop( int ch )
	{
		int idx = toGlyphIndex( ch );
		if( idx == 0 ){
			return ScriptEngine.tileMap.getOffsetX( baseIndex + toGlyphIndex('A') );
			}
		else
		{
			int top = ScriptEngine.tileMap.getOffsetX( baseIndex + idx );
			int top2 = ScriptEngine.tileMap.getOffsetX( baseIndex + idx +224);
			return top < top2 ? top:top2 ;
		}
	}



	 int getLineHeight()
	{
		// Line height is 10/8 of the height of 'A', e.g. 16 gives 20.
		int height = ScriptEngine.tileMap.getFrameHeight( baseIndex + 'A' -32) * 10;
		return height >> 3;
	}
}
