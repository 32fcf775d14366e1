/*
 * Checks BitmapFont's measuring, wrapping and line heights on the bundled font files, loaded once
 * through the windowless emulator.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {

	static BitmapFont font;

	@BeforeClass
	public static void load() throws Exception {
		Emulator.start(null);
		font = new BitmapFont("/font.bin");
	}

	@Test
	public void neighbouringGlyphsShareAColumnButSpacesDoNot() {
		int a = font.charWidth('A');
		assertTrue(a > 0);
		assertEquals(a, font.measureWidth("A"));
		// Neighbouring glyphs overlap by one column, so A and B measure their sum less one.
		assertEquals(a + font.charWidth('B') - 1, font.measureWidth("AB"));
		// A space adds spaceWidth with no overlap on either side, so "A A" loses only the one
		// column between the letters.
		assertEquals(a + font.spaceWidth + a - 1, font.measureWidth("A A"));
		assertEquals("no glyph", 0, font.charWidth('~'));
	}

	@Test
	public void wrappingBreaksAtSpacesWithinTheWidth() {
		String text = "HIT 4 TIMES IN A ROW FOR RAGE!";
		String[] lines = font.wrapText(text, 40);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Each wrapped line may measure one column over the width of 40.
			assertTrue(lines[i], font.measureWidth(lines[i]) <= 41);
			if (i > 0) joined.append(' ');
			joined.append(lines[i]);
		}
		assertEquals(text, joined.toString());
		assertTrue(lines.length > 2);
		assertArrayEquals(new String[] {text}, font.wrapText(text, 400));
	}

	@Test
	public void newlinesAndEscapedNewlinesBreakLines() {
		assertArrayEquals(new String[] {"ONE", "TWO"}, font.wrapText("ONE\nTWO", 400));
		// A backslash followed by n, written out in the text, breaks a line just as a real newline
		// does.
		assertArrayEquals(new String[] {"ONE", "TWO"}, font.wrapText("ONE\\nTWO", 400));
	}

	@Test
	public void eachFontKeepsItsOwnLineHeight() throws Exception {
		BitmapFont tall = new BitmapFont("/tallfont.bin");
		assertEquals(20, tall.getLineHeight());
		assertEquals(10, font.getLineHeight());
	}
}
