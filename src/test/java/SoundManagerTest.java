/*
 * Checks how SoundManager switches sounds: a sound asked for with an equal or higher priority
 * stops the one playing, a lower one is ignored, and stopCurrent stops the player and sets
 * currentSlot to -1. It also checks that a play call made from inside another sound's prefetch
 * still gives each sound the loop count it was asked for.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundManagerTest {

	/**
	 * Reads the static players array directly, so loadSounds must have filled it first.
	 */
	static boolean started(int id) {
		return SoundManager.players[id].getState() == Player.STARTED;
	}

	@Test
	public void aSoundCutsTheOnePlayingOnlyWithAnEqualOrHigherPriority() throws Exception {
		Emulator.start(null);
		SoundManager.loadSounds(new DataInputStream(getClass().getResourceAsStream("/sounds.bin")));
		// Priorities are indexed by sound id: sound 2 (priority 1) loses to playing sound 3
		// (priority 2), while sound 4 ties at 2 and so replaces it.
		SoundManager.setPriorities(new byte[] {0, 1, 1, 2, 2});

		// A loop count of -1 reaches setLoopCount unchanged, as the second test shows.
		SoundManager.play(0, -1);
		SoundTest.awaitStarted(0);
		SoundManager.play(3, 1);
		SoundTest.awaitStarted(3);

		SoundManager.play(2, 1);
		// Checked at once without waiting, since a refused play must leave the player as it was.
		assertFalse("lower", started(2));
		assertTrue(started(3));

		SoundManager.play(4, 1);
		assertFalse("equal", started(3));
		SoundTest.awaitStarted(4);

		SoundManager.stopCurrent();
		assertFalse(started(4));
		assertEquals(-1, SoundManager.currentSlot);
	}

	@Test
	public void twoSoundsAskedForAtOnceStartEachWithItsOwnLoops() throws Exception {
		SoundManager.loadSounds(new DataInputStream(getClass().getResourceAsStream("/sounds.bin")));
		// players that keep their state and the loop count they were started with; sound 4 is asked for while sound 1 prefetches
		final int[] states = {200, 200, 200, 200, 200}, loops = new int[5];
		for (int i = 0; i < 5; i++) {
			final int id = i;
			// These proxies replace the players loadSounds built, so play only ever reaches this
			// handler.
			SoundManager.players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					String name = m.getName();
					// A play request made from inside sound 1's prefetch, while its own play call
					// has not yet returned.
					if (name.equals("prefetch") && id == 1) SoundManager.play(4, 1);
					if (name.equals("getState")) return new Integer(states[id]);
					if (name.equals("setLoopCount")) loops[id] = ((Integer) args[0]).intValue();
					if (name.equals("start")) states[id] = Player.STARTED;
					if (name.equals("stop") || name.equals("deallocate")) states[id] = Player.REALIZED;
					// setMediaTime returns a long, and a null cannot unbox to it, so it gets 0.
					return name.equals("setMediaTime") ? new Long(0) : null;
				}
			});
		}
		SoundManager.play(1, -1);
		// Polls for up to 200 × 10 ms, about two seconds; a count of 0 means setLoopCount has not
		// been called yet.
		for (int t = 0; t < 200 && (loops[1] == 0 || loops[4] == 0); t++) Thread.sleep(10);
		assertEquals(-1, loops[1]);
		assertEquals(1, loops[4]);
	}
}
