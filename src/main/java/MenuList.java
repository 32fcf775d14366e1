/*
 * Draws and drives a vertical menu whose structure comes from a byte script of two-byte entries;
 * each entry's label is itemTexts at the entry's byte offset divided by two. loadData stores the
 * labels and script and parses the root screen. setScreen and onKey re-parse a screen through
 * reset, which fills itemIndices with that screen's selectable entries and restarts the slide-in.
 * drawMenu runs each frame: it sizes a box to the widest label, draws the highlight, icons and
 * texts, and advances frameCounter, which staggers the items sliding in from the right. All state
 * is static, so one menu exists at a time.
 */
import javax.microedition.lcdui.Graphics;

public class MenuList {
	
	/**
	 * Byte offset into script: set to a screen's header before parsing, and parseScript leaves it
	 * past that screen's entries, so the value 60 tested in drawMenu and drawItemIcon is such an
	 * end position.
	 */
	private static int screenId;
	private static int itemCount;
	private static int selected;
	private static int frameCounter;
	private static String title;
	
	/**
	 * Label index (entry offset divided by two) of each selectable item on the current screen.
	 */
	private static byte[] itemIndices;
	private static byte[] script;
	
	public static int[] itemOffsets = new int[7];
	public static String[] itemTexts;
	
	
	public static void drawMenu(Graphics g, int x, int y, int minWidth, int alignX, int alignY, int textAlign, int itemHeight, BitmapFont font ) {
			
		final int paddingX = 2, paddingY = 2, padding = 4;
		
		// find maximum item text width
        int totalWidth = 0;
        int itemWidth;
         
        if( title != null ) {
        	totalWidth = font.measureWidth( title );
        }
        for( int i = itemCount ; --i >= 0 ; ) {
			itemWidth = font.measureWidth(itemTexts[itemIndices[i]]);
			// On this screen each item reserves 18 pixels for its icon.
			if( screenId == 60 ) itemWidth += 18;
			if( itemWidth > totalWidth ) {
				totalWidth = itemWidth;
			}
		}
	    
		int totalHeight = itemCount;
		if( title != null ) totalHeight++;
		// E.g. three items plus a title with itemHeight 16 give 4 * 16 + 2 + 4 = 70.
		totalHeight *= itemHeight;
		totalHeight += paddingY;
		totalHeight += padding;
	    totalWidth += padding;
	    totalWidth += padding;

		if ( totalWidth < minWidth ) {
			totalWidth = minWidth;
		}
			
		// horizontal alignment
		int xPos = 0;
		int yPos = 0;
			
		switch ( alignX ) {
			case Graphics.HCENTER:
			// This parses as (x - totalWidth) >> 1, so x acts as the full area width; x 176 and
			// width 100 give 38. LEFT ignores x.
			xPos = x - totalWidth >> 1;
			break;
			case Graphics.LEFT:
			xPos = 0;
			break;
			case Graphics.RIGHT:
			xPos = x - totalWidth;
			break;
		}
				
		// vertical alignment
		switch (alignY) {
			case Graphics.VCENTER:
        	yPos = y - totalHeight >> 1;
			break;
            case Graphics.TOP:
            yPos = 0;
            break;
            case Graphics.BOTTOM:
            yPos = y - totalHeight;
         	break;
		}
		yPos -= 14;

		// text drawing coordinates
		int textX = xPos + paddingX;
		int textY = yPos + paddingY;
		
		// Text starts four pixels inside the box on both axes.
		textX += 2;
		textY += 2;

		switch( textAlign ) {
		case Graphics.HCENTER:
        	// Centred text is anchored at the box's middle instead.
        	textX = xPos + (totalWidth >> 1);
			break;
		}
			
		if( title != null ) textY += itemHeight;
		
		int scrollY = 0;

		for( int i = 0 ; i < itemCount ; i++ ) {

			// draw selected item box
			if ( i == selected ) {
				g.setColor(0);
				// The bar spans from the left edge, and a 16-pixel circle at 152 rounds its right
				// end.
				g.fillRect(0, textY - 1, 160, itemHeight);
				g.fillArc(152, textY - 1, 16, itemHeight, 0, 360);
			}
			
			// draw item icon
			if( drawItemIcon(g, i, textX, textY) ) 
				textX += 18;
			
			// draw item text
			font.drawString(g, itemTexts[itemIndices[i]], textX + itemOffsets[i], textY + (itemHeight >> 1), textAlign | Graphics.VCENTER, false);
			
			// animate item offset
			if (frameCounter > i << 1 ) {
				if ( itemOffsets[i] > 15 ) {
					itemOffsets[i] -= 16;
				} else {
					itemOffsets[i] = 0;
				}
			}
			textY += itemHeight;
			
			// Undoes the icon shift, which drawItemIcon applies only on this screen.
			if( screenId == 60 ) textX -= 18;
		}
			
		g.translate(0, -scrollY);
		// blank the top and bottom rows
		if( scrollY != 0 ) {
			g.setColor(0);
			g.fillRect(0, 0, 176, itemHeight);
			g.fillRect(0, 208 - itemHeight, 176, itemHeight);
		}
			
		// draw title
		if( title != null )
			font.drawString(g, title, 88, 2, Graphics.TOP | Graphics.HCENTER, false);
			
		frameCounter++;
	}

	
	public static boolean drawItemIcon( Graphics g, int itemId, int x, int y ) {
		
		boolean drawn = true;
			
		switch( screenId ) {
        case 60:
        	// Items from the fourth on check Game.unlocked and show icons[13] while locked.
        	if( itemId >= 3 && !Game.unlocked[itemId - 3] ) {
        		g.drawImage(Game.icons[13], x, y, Graphics.TOP | Graphics.LEFT);
        	} else {
        		g.drawImage(Game.icons[1 + itemId], x, y, Graphics.TOP | Graphics.LEFT);
        	}
            break;
		default:
			drawn = false;
			break;
		}
		
		return drawn;
	}


	public static void setScreen(int id) throws Exception {
		
		// Turns a pair index into a byte offset; setScreen(0) re-parses the root screen.
		screenId = id << 1;
		reset();
	}

	
	/**
	 * Action 0 moves up and 1 moves down, both wrapping around; 2 activates the selected entry.
	 */
	public static void onKey(int action) throws Exception {
		
		switch (action) {
		
			case 0:
			selected--;
			if (selected < 0) {
				selected = itemCount - 1;
			}
			break;
			case 1:
			selected++;
			if (selected == itemCount) {
				selected = 0;
			}
			break;
			case 2:
    		int pos = itemIndices[selected] << 1;
			switch( script[pos] ) {
			// A mode entry's second byte is the mode; the root screen is re-parsed before
			// switching.
			case 3:
				byte mode = script[pos + 1];
				setScreen(0);
				Game.setMode(mode);
				break;
			default:
				// The submenu at offset 2 switches to mode 0 instead of opening; any other
				// submenu's entry is its own header, so it is parsed in place and the change is
				// flagged.
				if (pos == 2) {
					Game.setMode(0);
				} else {
					screenId = pos;
					reset();
					Game.screenChanged = true;
				}
				break;
			}
			break;
        }
	}

	
	private static void parseScript(boolean recursive) {
		int numberOfOptions = script[screenId + 1];
		int type;
		
        // Header types: 0 has no title, 1 uses the header's own label, 2 uses the next pair's
        // label and skips that pair.
        if( !recursive ) {
        	type = script[screenId];
        	switch( type ) {
        	case 0:
        		title = null;
        		break;
        	case 1:
        		title = itemTexts[screenId >> 1];
        		break;
        	case 2:
        		screenId += 2;
        		title = itemTexts[screenId >> 1];
        		break;
        	}
        }
        
		screenId += 2;
		
		// Types 0 to 2 are submenus; the recursive call walks past their nested entries without
		// collecting them, hence the continue. Type 3 is counted; other types are skipped without
		// using up the count.
		while( screenId < script.length && numberOfOptions > 0 ) {
            type = script[screenId];
            switch (type) {
            case 0:// entry opening a submenu
            case 1:
            case 2:
                if( !recursive ) {
                	itemIndices[itemCount] = (byte) (screenId >> 1);
                    itemCount++;
                }
                numberOfOptions--;
                parseScript( true );
                continue;
        	case 3:// entry switching the game mode
                if( !recursive ) {
                	itemIndices[itemCount] = (byte) (screenId >> 1);
                    itemCount++;
                }
                numberOfOptions--;
            	break;
            default:
                break;
            }
            screenId += 2;
		}
	}

	
	public static void reset() {
		itemCount = 0;
		selected = 0;
		frameCounter = 0;
		parseScript( false );
		// All seven offsets restart at 176 so every item slides in again.
		for( int i = 7 ; --i >= 0 ; ) {
        	itemOffsets[i] = 176;
        }
	}

	// loads the screen layout
	public static void loadData(String[] labels, byte[] scriptData) {

		itemTexts = labels;
		script = scriptData;
		// Holds up to seven items per screen, the same count as itemOffsets.
		itemIndices = new byte[7];
		itemCount = 0;
		selected = 0;
		screenId = 0;
		parseScript( false );
	}

}
