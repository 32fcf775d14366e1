/*
 * Checks that MenuList builds a screen from two-byte entries of a text array, that keys move the
 * selection, open submenus and call Game.setMode for leaves, and that the opponent select screen
 * draws faces and locks. Private fields are read through reflection, and items() turns the shown
 * item indices back into their texts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuListTest {

	@BeforeClass
	public static void load() throws Exception {
		Emulator.start(null);
		Game.load();
	}

	static Object get(String name) throws Exception {
		Field f = MenuList.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static String[] items() throws Exception {
		int n = ((Integer) get("itemCount")).intValue();
		byte[] indices = (byte[]) get("itemIndices");
		String[] s = new String[n];
		// itemIndices holds indices into itemTexts, one for each shown item.
		for (int i = 0; i < n; i++) s[i] = MenuList.itemTexts[indices[i]];
		return s;
	}

	@Test
	public void headersGiveTitlesAndOptionsAndSkipOtherEntries() throws Exception {
		// type 2: the next entry is the title; a submenu entry is one option; type 5 is no option
		MenuList.loadData(new String[] {"", "TITLE", "SUB", "IN SUB", "SKIP", "LEAF"},
			new byte[] {2,2, 4,0, 1,1, 3,11, 5,0, 3,12});
		assertEquals("TITLE", get("title"));
		assertArrayEquals(new String[] {"SUB", "LEAF"}, items());
		assertEquals(12, ((Integer) get("screenId")).intValue());

		// type 0 has no title
		MenuList.loadData(new String[] {"ROOT", "A"}, new byte[] {0,1, 3,10});
		assertNull(get("title"));
		assertArrayEquals(new String[] {"A"}, items());
	}

	@Test
	public void submenusOpenWithTheirTitleAndLeavesSetTheMode() throws Exception {
		MenuList.loadData(Game.messages, Game.menuScript);
		assertEquals("BLAZING FISTS", get("title"));
		assertArrayEquals(new String[] {"FIGHT", "DIFFICULTY"}, items());

		// Up from the first option wraps to DIFFICULTY.
		MenuList.onKey(0); // wraps to the last option
		Game.screenChanged = false;
		MenuList.onKey(2);
		assertTrue(Game.screenChanged);
		assertEquals("DIFFICULTY", get("title"));
		assertArrayEquals(new String[] {"EASY", "NORMAL", "HARD"}, items());

		// Two downs from EASY reach HARD, leaf 12, so difficulty becomes 12-10 = 2.
		MenuList.onKey(1);
		MenuList.onKey(1);
		MenuList.onKey(2);
		assertEquals(2, Game.difficulty);
		assertEquals("back at the root", "BLAZING FISTS", get("title"));
	}

	@Test
	public void onlyTheSelectScreenEndsAtSixtyAndShowsIconsAndLocks() throws Exception {
		MenuList.loadData(Game.messages, Game.menuScript);
		Image img = Image.createImage(16, 16);
		// Item 0 has no icon, so nothing is drawn and false is returned.
		assertFalse(MenuList.drawItemIcon(img.getGraphics(), 0, 0, 0));

		MenuList.onKey(2); // FIGHT, the root's first entry, is a submenu entry: Game opens the select screen
		assertEquals(60, ((Integer) get("screenId")).intValue());
		assertEquals("CHOOSE OPPONENT", get("title"));
		assertEquals(6, items().length);

		// With unlocked[0] clear, item 3 draws the lock; once it is set, it draws the face.
		Game.unlocked[0] = false;
		assertTrue(MenuList.drawItemIcon(img.getGraphics(), 3, 0, 0));
		assertEquals("the lock", 0xA0A0A0, pixel(img, 4, 8));
		Game.unlocked[0] = true;
		MenuList.drawItemIcon(img.getGraphics(), 3, 0, 0);
		assertEquals("the opponent's face", 0xF0BE8C, pixel(img, 4, 8));
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
