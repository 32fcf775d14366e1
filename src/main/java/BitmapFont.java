/*
 * Loads a bitmap font from a resource, then measures, wraps and draws text with it. The
 * constructor reads a header, the character list and per-glyph advances, then either one atlas
 * image (type 0, where glyph positions follow a fixed grid) or one image per glyph with vertical
 * offsets (type 1). Characters are found through charTable, sixteen buckets keyed on the low four
 * bits of the character code, so each lookup scans only a short list. Measuring and drawing both
 * step by advance minus one for non-space glyphs, so for characters the font contains the measured
 * width matches the drawn extent, which drawChars relies on for right and centre alignment.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	
	/**
	 * Chooses the resource layout and drawing path: 0 reads one atlas image, 1 reads separate
	 * glyph images; any other value loads no images and drawGlyphs draws nothing.
	 */
	private int type;
	public int lineHeight;
	public final int spaceWidth;
	private Image atlasImage;
	private Image[] glyphImages;
	/**
	 * Type 0 only: top-left corner of each glyph's cell in the atlas, indexed in the same order as
	 * the character list.
	 */
	private short[] glyphX;
	private short[] glyphY;
	/**
	 * Per-glyph advance; drawing moves x by one less, so neighbouring glyphs overlap by one pixel.
	 */
	private byte[] glyphAdvances;
	private byte[] glyphYOffsets;
	/**
	 * Each bucket stores flattened (character, glyph index) pairs for the characters whose code
	 * has those low four bits.
	 */
	private int[][] charTable = new int[16][];
	/**
	 * Any of these flags makes drawChars measure the text and shift it; LEFT and TOP need no
	 * shift.
	 */
	private static int alignMask = Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER;
	
	/**
	 * The resource is read strictly in this order: type, column count (type 0 only), cell width,
	 * line height, the character list as a UTF string, one advance byte per character, y offsets
	 * (type 1 only), then length-prefixed image data; a short stream throws from the read calls.
	 */
	public BitmapFont( String fileName ) throws Exception {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
		
		this.type = stream.read();
		
		byte columnCount = 0;
		int charCount;
		
		if( this.type == 0 ) {
			columnCount = stream.readByte();
		}
		byte glyphWidth = stream.readByte();
		lineHeight = stream.readByte();
		// For example, a cell width of 10 gives a space width of 4.
		this.spaceWidth = (glyphWidth >> 1) - 1;
			
		String fontStr = stream.readUTF();

		char[] fontLetters = fontStr.toCharArray();
		charCount = fontLetters.length;
		
		if( this.type == 0 ) {
			this.glyphX = new short[charCount];
			this.glyphY = new short[charCount];
		}
		
		// A counting pass sizes each bucket exactly, so the filling pass below never needs to grow
		// an array.
		int index = 16;
		int[] counts = new int[index];
		
		for( int i = 0 ; i < charCount ; i++ ) {
			counts[fontLetters[i] & 0xF] = counts[fontLetters[i] & 0xF] + 1;
		}
		
		do {
			index--;
			if( index < 0 ) break;
			// Each bucket gets two ints per character; empty buckets get zero-length arrays, so
			// findGlyph needs no null check.
			this.charTable[index] = new int[counts[index] << 1];
		} while( true );
		
		int[] tableIndex = new int[16];
		
		for( int i = 0 ; i < charCount ; i++ ) {
			char letter = fontLetters[i];
			if( this.type == 0 ) {
				// Cells fill the grid row by row; with 8 columns, a cell width of 10 and a line
				// height of 12, glyph 10 sits at (20, 12).
				this.glyphX[i] = (short) ((i % columnCount) * glyphWidth);
				this.glyphY[i] = (short) ((i / columnCount) * lineHeight);
			}
			int tableRow = letter & 0xF;
			this.charTable[tableRow][tableIndex[tableRow]] = letter;
			this.charTable[tableRow][tableIndex[tableRow] + 1] = i;
			// tableIndex holds the next free pair slot in each bucket.
			tableIndex[tableRow] = tableIndex[tableRow] + 2;
		}
		
		this.glyphAdvances = new byte[charCount];
		stream.readFully(this.glyphAdvances);
		
		if( this.type == 1 ) {
			this.glyphYOffsets = new byte[charCount];
			stream.readFully(this.glyphYOffsets);
		}
		
		switch( this.type ) {
		case 0:
			int imgLen = stream.readInt();
			byte[] imgBuf = new byte[imgLen];
			stream.readFully(imgBuf);
			this.atlasImage = Image.createImage(imgBuf, 0, imgBuf.length);
			break;
		case 1:
			// One length-prefixed image is read per character, in character-list order.
			this.glyphImages = new Image[charCount];
			for( int r = 0 ; r < charCount ; r++ ) {
				int imgSz = stream.readInt();
				byte[] buf = new byte[imgSz];
				stream.readFully(buf);
				this.glyphImages[r] = Image.createImage(buf, 0, buf.length);
			}
			break;
		}
		
		stream.close();
	}


	public int getLineHeight() {
		return lineHeight;
	}

	
	// splits text into lines no wider than maxWidth, breaking at spaces, newlines and backslash escapes
	public String[] wrapText( String input, int maxWidth ) {
		// The result array grows by five slots whenever it is full and is trimmed to the exact
		// line count at the end.
		int entryIndex = 0, entSize = 10;
		String[] entries = new String[entSize], a;
		char[] c;

		c = input.toCharArray();

		int
			i, lineStart, lineWidth, wordWidth, lineEnd;
		// lineWidth is the pixel width of the current line, wordWidth that of the word in
		// progress, lineEnd the last break point (a space or escape) and lineStart the first
		// character of the line.
		boolean done, escaped, breakLine, escapeBreak;

		i = 0;
		lineEnd = 0;
		lineStart = 0;
		lineWidth = 0;
		wordWidth = 0;
		done = false;
		escaped = false;
		breakLine = false;
		escapeBreak = false;
		while ( !done ) {

			// At the end of input the remainder becomes the last line, unless an escape already
			// pushed lineStart past the end.
			if ( i == c.length ) {
				lineEnd = i;
				breakLine = true;
				done = true;
				if( lineStart > i ) break;
			} else {
				char f = c[i];
				if ( escaped ) {
					// For a backslash-n pair the line was already broken at the backslash, so the
					// next line starts after the 'n'.
					if ( f == 'n' ) {
						lineStart = i + 1;
					} else {
						breakLine = true;
						escapeBreak = true;
						// Any other escape becomes a line of its own: the backslash and letter, or
						// four characters for 'i' and 'g'; the following line starts right after
						// it.
						if( f == 'i' || f == 'g' ) {
							lineEnd = i + 3;
							lineStart = i - 1;
						} else {
							lineEnd = i + 1;
							lineStart = i - 1;
						}
						wordWidth = 0;
					}
					escaped = false;
				} else if ( f == '\n' ) {
					breakLine = true;
					lineEnd = i;
					wordWidth = 0;
				} else if ( f == '\\' ) {
					escaped = true;
					// A backslash ends any text gathered on the line, and a backslash-n always
					// breaks; at line start this yields an empty line.
					if( lineStart < i || c[i + 1] == 'n' ) {
						breakLine = true;
						lineEnd = i;
						wordWidth = 0;
					}
				} else if ( f == ' ' ) {
					lineWidth += spaceWidth;
					lineEnd = i;
					wordWidth = 0;
				} else {
					// Each glyph counts one less than its advance, matching the overlap used when
					// drawing.
					int g = charWidth(f) - 1;
					wordWidth += g;
					lineWidth += g;
					if ( lineWidth > maxWidth ) breakLine = true;
				}
			}
			if ( breakLine ) {
				// allocate new space if necessary
				if ( entryIndex >= entSize ) {
					entSize += 5;
					a = new String[entSize];
					for( int ai = entries.length ; --ai >= 0 ; )
						a[ai] = entries[ai];
					entries = a;
				}
				// A hard break happens when no break point lies inside the line, e.g. one word
				// wider than maxWidth; the line is cut just before the character at i, which then
				// starts the next line.
				boolean hardBreak = ( lineEnd <= lineStart );
				if ( hardBreak )
					lineEnd = i;
				entries[entryIndex] = new String(c, lineStart, lineEnd - lineStart);
				if ( hardBreak || escapeBreak ) {
					lineStart = lineEnd;
					lineWidth = 0;
				} else {
					// A soft break skips the space and carries over the partial word's width. E.g.
					// advances of 6 (counted as 5), spaceWidth 3, maxWidth 20 and "aaa bbb":
					// widths 5, 10, 15, then 18 at the space, then 23 at the first 'b', so "aaa"
					// is emitted and the next line starts at 'b' with width 5.
					lineStart = lineEnd + 1;
					lineWidth = wordWidth;
				}
				breakLine = false;
				escapeBreak = false;
				entryIndex++;
			}
			i++;
		}
		a = new String[entryIndex];
		for( int t = entryIndex ; --t >= 0 ; )
			a[t] = entries[t];
		entries = a;
		return entries;
	}
	

	public int measureWidth(String text) {
		char[] ch = text.toCharArray();
		return measureChars(ch, 0, ch.length);
	}

	
	/**
	 * Sums the advances and subtracts one for each non-space character except the last; "ab" with
	 * advances 6 and 7 gives 5 + 7 = 12, and zero characters give 0.
	 */
	public int measureChars( char[] c, int offset, int numChars ) {
		int width = 0;
		int g = numChars;
		do {
			g--;
			if ( g < 0 ) return width;
			char f = c[offset];
			width += charWidth(f);
			if( f != ' ' && g != 0 ) width--;
			offset++;
		} while( true );
	}

	
	public int charWidth(char chr) {
		if ( chr == ' ' ) {
			return spaceWidth;
		}
		int index = findGlyph(chr);
		if ( index == -1 ) {
			// Characters missing from the font measure 0.
			return 0;
		}
		return glyphAdvances[index];
	}


	/**
	 * Scans only the pairs in the character's bucket, from the end; returns -1 when the character
	 * is absent.
	 */
	private int findGlyph(int chr) {
		int index = -1;
		int[] array = charTable[chr & 0xF];
		int i = array.length - 2;
		while( i >= 0 ) {
			if( array[i] != chr ) {
				i -= 2;
			} else {
				index = array[i + 1];
				break;
			}
		}
		return index;
	}

	
	public void drawLines( Graphics g, String[] lines, int x, int y, int flags, boolean mystery ) {
		for( String line : lines ) {
			drawChars( g, line.toCharArray(), x, y, flags, mystery );
			y += lineHeight;
		}
	}

	
	public void drawString( Graphics g, String text, int x, int y, int flags, boolean mystery ) {
		drawChars( g, text.toCharArray(), x, y, flags, mystery );
	}

	
	public void drawChars( Graphics g, char[] chars, int x, int y, int flags, boolean mystery ) {
		// Converts the anchor into a top-left position: RIGHT subtracts the full width and HCENTER
		// half of it, BOTTOM subtracts lineHeight and VCENTER half of it; e.g. width 40 centred on
		// x 88 starts at 68.
		if ( ( flags & alignMask ) > 0 ) {
			int width = measureChars( chars, 0, chars.length );
			if ( ( flags & Graphics.RIGHT ) > 0 ) {
				x -= width;
			} else if ( ( flags & Graphics.HCENTER ) > 0 ) {
				x -= width / 2;
			}
			if ( ( flags & Graphics.BOTTOM ) > 0 ) {
				y -= lineHeight;
			} else if ( ( flags & Graphics.VCENTER ) > 0 ) {
				y -= lineHeight / 2;
			}
		}
		drawGlyphs(g, chars, x, y, mystery);
	}

	
	private void drawGlyphs(Graphics g, char[] c, int x, int y, boolean mystery) {
		int length = c.length;
			
		switch( this.type ) {
			
		case 0:
			// The caller's clip is saved so it can be restored after each glyph and at the end.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			
			g.setClip(clipX, clipY, clipW, clipH);
			for( int i = 0 ; i < length ; i++ ) {
				char ch = c[i];
				if ( ch == ' ' ) {
					x += spaceWidth;
				} else {
					int glyphIndex = findGlyph(ch);
					if ( glyphIndex != -1 ) {
						byte advance = glyphAdvances[glyphIndex];
						// clipRect intersects the clip with the glyph's cell, and the atlas is
						// drawn shifted so that cell's corner lands at (x, y); only this glyph
						// shows.
						g.clipRect(x, y, advance, lineHeight);
						g.drawImage(atlasImage, x - this.glyphX[glyphIndex], y - this.glyphY[glyphIndex], Graphics.TOP | Graphics.LEFT);
						g.setClip(clipX, clipY, clipW, clipH);
						// Characters the font lacks draw nothing and do not move x.
						x += advance - 1;
					}
				}
			}
			g.setClip(clipX, clipY, clipW, clipH);
			break;
			
		case 1:
			for( int i = 0 ; i < length ; i++ ) {
				char ch = c[i];
				if ( ch == ' ' ) {
					x += spaceWidth;
				} else {
					int glyphIndex = findGlyph(ch);
					if ( glyphIndex != -1 ) {
						byte advance = glyphAdvances[glyphIndex];
						// Each glyph image is lowered by its stored offset.
						g.drawImage(glyphImages[glyphIndex], x, y + this.glyphYOffsets[glyphIndex], Graphics.TOP | Graphics.LEFT);
						x += advance - 1;
					}
				}
			}
			break;
		}
		
	}

}
