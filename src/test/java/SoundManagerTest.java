import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundManagerTest {

	static boolean started(int id) {
		return SoundManager.players[id].getState() == Player.STARTED;
	}

	@Test
	public void aSoundCutsTheOnePlayingOnlyWithAnEqualOrHigherPriority() throws Exception {
		Emulator.start(null);
		SoundManager.loadSounds(new DataInputStream(getClass().getResourceAsStream("/sounds.bin")));
		SoundManager.setPriorities(new byte[] {0, 1, 1, 2, 2});

		SoundManager.play(0, -1);
		SoundTest.awaitStarted(0);
		SoundManager.play(3, 1);
		SoundTest.awaitStarted(3);

		SoundManager.play(2, 1);
		assertFalse("lower", started(2));
		assertTrue(started(3));

		SoundManager.play(4, 1);
		assertFalse("equal", started(3));
		SoundTest.awaitStarted(4);

		SoundManager.stopCurrent();
		assertFalse(started(4));
		assertEquals(-1, SoundManager.currentSlot);
	}
}
