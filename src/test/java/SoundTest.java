/*
 * Runs a whole game in the emulator and checks that the theme, round, hit, knockout and win sounds
 * each start when their event comes. awaitStarted is also used by SoundManagerTest.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	/**
	 * Waits for slot id to report STARTED, then requires it to be currentSlot and the only started
	 * player.
	 */
	static void awaitStarted(final int id) throws Exception {
		Emulator.await(new Emulator.Condition() {
			public boolean holds() { return SoundManager.players[id].getState() == Player.STARTED; }
		});
		assertEquals(id, SoundManager.currentSlot);
		for (int i = 0; i < SoundManager.players.length; i++) {
			assertEquals("player " + i, i == id, SoundManager.players[i].getState() == Player.STARTED);
		}
	}

	@Test
	public void theMenusPlayTheThemeAndTheFightsEventsTheirSounds() throws Exception {
		Emulator.start(null);
		Game.load();
		awaitStarted(Game.SND_THEME);
		Game game = new Game(null);

		Game.setMode(20);
		awaitStarted(Game.SND_ROUND);
		Fighter.attackChance = -1;
		Game.cpu.takeDamage(10);
		Emulator.frames(game, 1);
		awaitStarted(Game.SND_HIT);
		Game.cpu.takeDamage(300);
		awaitStarted(Game.SND_KO);
		// 100 frames carry the knockout over into the next round, whose sound is then expected.
		Emulator.frames(game, 100);
		awaitStarted(Game.SND_ROUND);
		Game.cpu.takeDamage(300);
		awaitStarted(Game.SND_WIN);
		Emulator.frames(game, 100);
		// After the win the game returns to mode 1 and the theme starts again.
		assertEquals(1, Game.gameMode);
		awaitStarted(Game.SND_THEME);
	}
}
