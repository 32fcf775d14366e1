/*
 * Checks KeyInput's mapping from device key codes to actions and its queue of pending keys, which
 * poll empties oldest first and reports as -66 once nothing is left.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class KeyInputTest {

	@Before
	public void map() {
		KeyInput.mappedKeys = KeyInput.keyCodes;
		KeyInput.reset();
	}

	@Test
	public void keyCodesMapToActions() {
		// Digits 48 to 57 give actions 0 to 9, * and # give 10 and 11, and the negative device
		// codes give 5, 2, 8 and 12.
		int[][] codeAction = {{48, 0}, {53, 5}, {57, 9}, {42, 10}, {35, 11}, {-5, 5}, {-10, 2}, {-11, 8}, {-6, 12}};
		for (int i = 0; i < codeAction.length; i++) {
			KeyInput.press(codeAction[i][0]);
			assertTrue(KeyInput.isPressed(codeAction[i][1]));
			assertEquals(codeAction[i][1], KeyInput.poll());
			KeyInput.release(codeAction[i][0]);
			assertFalse(KeyInput.isPressed(codeAction[i][1]));
		}
		// An unmapped code queues nothing but still sets anyKeyDown.
		KeyInput.press(65); // no mapping
		assertEquals(-66, KeyInput.poll());
		assertTrue(KeyInput.anyKeyDown);
	}

	@Test
	public void theQueueKeepsTheNewestFourInOrder() {
		// Five presses into a four-entry queue: the oldest, action 1, is lost.
		for (int k = 49; k <= 53; k++) KeyInput.press(k);
		assertEquals(2, KeyInput.poll());
		assertEquals(3, KeyInput.poll());
		assertEquals(4, KeyInput.poll());
		assertEquals(5, KeyInput.poll());
		assertEquals(-66, KeyInput.poll());

		KeyInput.press(54);
		// reset empties the queue and clears the held keys.
		KeyInput.reset();
		assertEquals(-66, KeyInput.poll());
		assertFalse(KeyInput.isPressed(6));

		KeyInput.press(54);
		KeyInput.mappedKeys = null;
		assertEquals("nothing is read before the keys are mapped", -66, KeyInput.poll());
	}
}
