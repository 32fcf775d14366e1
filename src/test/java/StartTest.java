/*
 * Presses keys on a started game to walk the menus to a difficulty and a fight, checking the
 * static state of Game and MenuList after each step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {


	@Test
	public void keysWalkTheMenusToADifficultyAndAFight() throws Exception {
		final Game game = Emulator.start("BlazingFists");
		assertNotNull(game);
		assertEquals("BLAZING FISTS", MenuList.itemTexts[0]);
		// Waits until the menu has finished sliding in before any key is sent.
		Emulator.await(new Emulator.Condition() {
			public boolean holds() { return MenuList.itemOffsets[0] == 0; }
		});
		assertEquals("the menu slid in", 0, MenuList.itemOffsets[0]);

		// DIFFICULTY, then HARD
		send(game, new int[] {56, 53, 56, 56, 53});
		Emulator.await(new Emulator.Condition() {
			public boolean holds() { return Game.difficulty == 2; }
		});
		assertEquals(2, Game.difficulty);

		// FIGHT opens the select screen; VIPER is locked, RYO starts the fight
		send(game, new int[] {53, 56, 56, 56, 53});
		// A fixed wait, after which the select screen should be showing as mode 1.
		Thread.sleep(500);
		assertEquals(1, Game.gameMode);
		send(game, new int[] {53});
		Emulator.await(new Emulator.Condition() {
			public boolean holds() { return Game.gameMode == 0; }
		});
		assertEquals(0, Game.gameMode);
		assertEquals(0, Game.cpu.slot);
	}

	/**
	 * Each key is pressed, released and followed by a 120 ms pause, so it is handled before the
	 * next one comes.
	 */
	static void send(Game game, int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			game.keyPressed(keys[i]);
			game.keyReleased(keys[i]);
			Thread.sleep(120);
		}
	}
}
