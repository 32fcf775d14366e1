/*
 * Tests Fighter through Game on the emulated device: the game is loaded once, and before each test
 * the unlocks are cleared, a match against slot 0 starts and both fighters settle. Hits are tested
 * by placing the player's hand near the CPU's body and calling checkHit directly; rage, knockouts,
 * CPU thinking and unlocking run frames through paint. Game and Fighter fields are static and
 * persist from test to test, so fight() restarts the match first.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FighterTest {

	static Game game;
	Fighter p, c;

	@BeforeClass
	public static void load() throws Exception {
		Emulator.start(null);
		Game.load();
		game = new Game(null);
	}

	@Before
	public void fight() throws Exception {
		Game.unlocked[0] = Game.unlocked[1] = false;
		Game.setMode(20);
		p = Game.player;
		c = Game.cpu;
		settle();
	}

	// lets the fighters finish their scripts, with the CPU's thinking off
	static void settle() {
		// attackChance -1 keeps the CPU from attacking while the frames run.
		Fighter.attackChance = -1;
		Emulator.frames(game, 30);
	}

	// the player's hand at (x, y) from the CPU's feet, moving down by dy a frame
	Limb strike(int x, int y, int dy) {
		// Part 10 is used as the player's striking hand.
		Limb hand = p.parts[10];
		hand.x = c.posX-p.posX+x;
		hand.y = c.posY-p.posY+y;
		hand.dy = dy;
		return hand;
	}

	@Test
	public void bodyBlowsLandTheHeadNeedsADownwardStrikeAndAGuardCounters() {
		assertFalse("out of reach", c.checkHit(strike(-30, -47, 0), p, 12));
		assertTrue(c.checkHit(strike(0, -47, 0), p, 12));
		// 228 health less the 12 damage passed to checkHit.
		assertEquals(216, c.health);
		assertEquals("hit high on the body", 13, c.scriptId);
		assertEquals(17, Game.ringType);
		settle();

		assertFalse("a level blow on the head", c.checkHit(strike(0, -59, 0), p, 12));
		assertEquals(216, c.health);
		assertEquals("the attacker is stunned", 1, p.stunTimer);
		assertEquals(14, Game.ringType);
		settle();
		// The same head spot, with the hand moving down 256 a frame, lands: 216-12 = 204.
		assertTrue(c.checkHit(strike(0, -59, 256), p, 12));
		assertEquals("hit on the head", 12, c.scriptId);
		assertEquals(204, c.health);
		settle();

		// State 2 is the guard state, as command 0 sets it.
		c.state = 2;
		assertFalse("guarded", c.checkHit(strike(0, -37, 0), p, 12));
		assertEquals(204, c.health);
		c.state = 0;
		settle();
		assertTrue(c.checkHit(strike(0, -37, 0), p, 12));
		assertEquals("hit in the gut", 14, c.scriptId);
		settle();
		assertTrue(c.checkHit(strike(0, -47, -4096), p, 12));
		assertEquals("launched by a fast upward blow", 15, c.scriptId);
	}

	@Test
	public void fourHitsInARowStartTheRageWithSlowMotionFireAndHarderHits() {
		// takeDamage moves damage from health into healthBar: 228 becomes 218 and healthBar 10.
		c.takeDamage(10);
		assertEquals(218, c.health);
		assertEquals(10, c.healthBar);
		for (int i = 0; i < 4; i++) {
			assertEquals(0, Game.rageState);
			// Four 1-damage hits in a row; rageState stays 0 until the fourth.
			assertTrue(c.checkHit(strike(0, -47, 0), p, 1));
		}
		// Team 0 is the player's.
		assertEquals(0, Game.rageTeam);
		// One frame turns rageState 2 into speedFactor 2.
		Emulator.frames(game, 1);
		assertEquals(2, Game.speedFactor);
		Emulator.frames(game, 20);
		boolean fire = false;
		// Fire sparks are the ones without gravity.
		for (int i = 0; i < Game.sparks.length; i++) fire |= Game.sparks[i].posX != -1 && !Game.sparks[i].gravity;
		assertTrue(fire);
		int h = c.health;
		c.takeDamage(10);
		// Under the player's rage the CPU takes 1.5 times the damage, 10 becoming 15, while the
		// player still takes 10.
		assertEquals("the CPU takes half as much again", h-15, c.health);
		h = p.health;
		p.takeDamage(10);
		assertEquals(h-10, p.health);

		Emulator.frames(game, 20);
		assertEquals(1, Game.speedFactor);
		assertEquals(0, Game.rageState);
		h = c.health;
		c.takeDamage(10);
		assertEquals(h-10, c.health);
	}

	@Test
	public void aKnockoutEndsTheRoundAndFreezesTheKeys() {
		// 300 exceeds the 228 health, so health stops at 0 and healthBar shows all 228.
		c.takeDamage(300);
		assertEquals(0, c.health);
		assertEquals(228, c.healthBar);
		assertTrue(Game.roundOver);
		assertSame(c, Game.loser);
		assertSame(p, Game.winner);
		assertFalse(c.active);
		assertEquals(1, p.kills);
		assertEquals("the K.O. fall", 38, c.scriptId);
		assertEquals("the win pose", 16, p.scriptId);
		assertEquals(100, Game.endDelay);
		assertEquals(Game.messages[9], Game.msgLines[0][0]);

		// Key 49 is action 1, a jab, which paintFight refuses once the round is over.
		game.keyPressed(49);
		Emulator.frames(game, 20);
		assertEquals(16, p.scriptId);
		assertEquals("the loser stays down", 17, c.scriptId);
	}

	// the player starts cmd 40 away from the CPU, which thinks once, countering only what it remembers
	void thinkAgainst(int cmd) {
		Fighter.attackChance = 80;
		Fighter.counterChance = 0;
		c.posX = p.posX+40;
		Game.runCommand(cmd, p);
		c.think();
	}

	@Test
	public void theCpuGuardsAgainstAnAttackItRemembers() {
		// The first jab is seen by the CPU from 40 away.
		c.posX = p.posX+40;
		Game.runCommand(1, p);
		settle();
		thinkAgainst(1);
		assertEquals("high guard", 3, c.scriptId);
		assertEquals(2, c.state);

		// Command 3, the high kick, follows a jab the CPU has already seen, so it must not raise
		// the guard.
		c.keysDown[0] = false;
		settle();
		thinkAgainst(3);
		assertTrue("not remembered", c.state != 2);
	}

	@Test
	public void theCpuStrikesFromItsGuardAtAStunnedPlayer() {
		// Command 0 is the high guard: script 3 in state 2.
		Game.runCommand(0, c);
		c.state = 2;
		p.stunTimer = 1;
		Fighter.attackChance = 80;
		Fighter.blockChance = 40;
		c.think();
		// State 1 is attacking.
		assertEquals(1, c.state);
	}

	@Test
	public void anAttackTakesNoCommandButHitReactionsAlwaysCut() {
		Game.runCommand(1, p);
		// Command 1 maps to script 5.
		assertEquals(5, p.scriptId);
		assertEquals(1, p.attackCode);
		Game.runCommand(3, p);
		assertEquals("attacking", 5, p.scriptId);
		// Command 11 maps to reaction script 12.
		Game.runCommand(11, p);
		assertEquals(12, p.scriptId);
		assertEquals(11, p.attackCode);
		settle();
		Game.runCommand(13, p);
		assertEquals(13, p.scriptId);
	}

	@Test
	public void winningAMatchUnlocksTheNextOpponentAndLosingOneDoesNot() throws Exception {
		Game.gameMode = 1;
		// unlocked[0] was cleared in fight(), so mode 23 only reopens the select screen and
		// gameMode stays 1.
		Game.setMode(23);
		assertEquals("a locked opponent cannot be chosen", 1, Game.gameMode);

		// Two knockouts of slot 2 win the match and set unlocked[0].
		Game.setMode(22);
		knockOut(c);
		assertEquals(2, Game.round);
		knockOut(c);
		assertEquals(1, Game.gameMode);
		assertTrue(Game.unlocked[0]);

		Game.setMode(23);
		assertEquals(0, Game.gameMode);
		assertEquals(3, c.slot);
		// Losing two rounds to slot 3 leaves unlocked[1] clear.
		knockOut(p);
		knockOut(p);
		assertEquals(1, Game.gameMode);
		assertFalse(Game.unlocked[1]);
	}

	@Test
	public void aRoundStartsWithTheFightersStandingInTheirFirstFrame() {
		// After startRound no limb of either fighter carries a velocity.
		Game.startRound();
		for (int i = 0; i < p.partCount; i++) {
			assertEquals(0, p.parts[i].dx);
			assertEquals(0, p.parts[i].dy);
			assertEquals(0, c.parts[i].dx);
			assertEquals(0, c.parts[i].dy);
		}
	}

	@Test
	public void theAmbientScriptStartsAtItsFirstStepWhicheverOpBindsIt() {
		// Scripts 20 to 22 are free slots, filled with three scripts whose first ops differ.
		Game.scripts[20] = new byte[] {8,0,0};
		Game.scripts[21] = new byte[] {11,2,0, 6,0,0};
		Game.scripts[22] = new byte[] {10,10,12, 6,0,0};
		for (int id = 20; id < 23; id++) {
			p.setScript(id, 1, false);
			assertEquals(p.animation, p.scriptId);
			assertEquals("the stance's second frame comes next", 1, p.scriptPos);
		}
	}

	static void knockOut(Fighter f) {
		f.takeDamage(300);
		// 100 frames use up the endDelay of 100, so endRound runs.
		Emulator.frames(game, 100);
	}
}
