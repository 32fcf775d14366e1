/*
 * Plays a round end to end through keyPressed and paint against opponent slot 0: Random is seeded
 * so the CPU acts the same on every run, a fixed key cycle makes the player walk and attack until
 * a knockout within 3000 frames, and 100 more frames must start round two with both fighters back
 * at 228 health.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

public class FightTest {

	@Test
	public void keysFightThroughTheGameLoopToAKnockoutAndTheNextRound() throws Exception {
		Emulator.start(null);
		Game.load();
		// Reflection reaches the private Random so it can be seeded.
		Field rnd = Game.class.getDeclaredField("rnd");
		rnd.setAccessible(true);
		((Random) rnd.get(null)).setSeed(7);
		Game game = new Game(null);
		Game.setMode(20);
		assertEquals(0, Game.gameMode);
		assertEquals(1, Game.round);

		// walk in and attack, with pauses; 0 is no key
		int[] keys = {54, 49, 0, 51, 54, 53, 0, 50, 0, 55};
		int frames = 0;
		while (!Game.roundOver && frames < 3000) {
			// Each key is pressed and released once at the start of its 12-frame slot; a 0 slot
			// presses nothing.
			int k = keys[(frames / 12) % keys.length];
			if (frames % 12 == 0 && k != 0) {
				game.keyPressed(k);
				game.keyReleased(k);
			}
			Emulator.frames(game, 1);
			frames++;
		}
		assertTrue(Game.roundOver);
		assertEquals(0, Game.loser.health);
		assertEquals(1, Game.winner.kills);
		assertTrue("both were hit", Game.player.health < 228 && Game.cpu.health < 228);

		Emulator.frames(game, 100);
		assertEquals(2, Game.round);
		assertFalse(Game.roundOver);
		assertEquals(228, Game.player.health);
		assertEquals(228, Game.cpu.health);
	}
}
