/*
 * Runs the fighting game: load reads the font, menu data, icons, one fighter's data (taken over by
 * the CPU and mirrored), the spark pool and sounds, then a thread repaints about every 50 ms. Each
 * paint is one frame: in menu mode it feeds up, down and select keys to MenuList, whose leaves
 * call setMode; in fight mode it turns queued keys into player commands, lets both fighters act,
 * counts down rage and round-end timers, and draws the arena and HUD. A match runs startMatch,
 * then startRound, until a knockout sets roundOver and endDelay, after which endRound starts the
 * next round or returns to the menu. Nearly all state is static and shared with Fighter, MenuList
 * and the tests.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is both the screen and the Runnable that drives the frame loop.
 */
public class Game extends Canvas implements Runnable {

	/**
	 * gameMode 0 paints the fight and anything else the menu; speedFactor is 2 while rage lasts;
	 * difficulty is 0 to 2, set by the menu leaves 10 to 12.
	 */
	public static int speedFactor = 1, gameMode = 1, difficulty = 1, aiBonus;
	/**
	 * rageState is 0 when off, 2 on the frame rage starts and 1 while rageTimer counts down;
	 * ringType 0 means no ring is drawn; endDelay counts the frames from a knockout to endRound;
	 * cameraX is the left edge of the view in screen pixels.
	 */
	public static int rageState, rageTimer, rageTeam, endDelay, ringX, ringY, ringType, ringTimer, cameraX, round;
	public static boolean inputLocked, roundOver, healthChanged, hintShown, screenChanged;
	/**
	 * unlocked[i] lets opponent slot i+3 be chosen; beating slot i+2 sets it.
	 */
	public static boolean[] unlocked = new boolean[3];
	public static Image[] icons = new Image[14];
	/**
	 * The raw bytes are kept so that startMatch can build the CPU's icon with PngImageUtil.
	 */
	public static byte[][] iconData = new byte[14][];
	public static Image cpuIcon;
	public static Fighter player, cpu, loser, winner;
	public static BitmapFont font;
	/**
	 * A fixed pool: a spark whose posX is -1 is free for spawnSparks and is not drawn.
	 */
	public static Spark[] sparks;
	/**
	 * Index 0 holds the left message, 1 the right and 2 the middle; each msgTimer counts the
	 * frames its lines stay on screen.
	 */
	public static String[][] msgLines = new String[3][];
	public static int[] msgTimer = new int[3];
	private static Random rnd = new Random();
	private static Thread thread;

	// sounds in sounds.bin
	public static final int SND_THEME = 0, SND_ROUND = 1, SND_HIT = 2, SND_KO = 3, SND_WIN = 4;
	/**
	 * One priority for each sound id, indexed by the SND_ constants.
	 */
	public static final byte[] soundPriorities = new byte[] {0,1,1,2,2};

	// the menu labels and the texts of the fight; entries 7, 8 and 9 are read by Fighter
	public static String[] messages = new String[] {
		"BLAZING FISTS",
		"FIGHT",
		"DIFFICULTY",
		"EASY",
		"NORMAL",
		"HARD",
		"ROUND ",
		"HIT 4 TIMES IN A ROW FOR RAGE!",
		" HITS",
		"K.O.",
		"YOU WIN",
		"YOU LOSE",
		null,null,null,null,null,null,null,null,null,null,null,
		"CHOOSE OPPONENT",
		"RYO",
		"KAI",
		"BRICK",
		"VIPER",
		"GHOST",
		"TITAN",
	};

	// two bytes an entry of messages: (0 no title / 1 own title / 2 next entry's title, options) or (3, mode); above 3 is no menu entry
	public static final byte[] menuScript = new byte[] {
		1,2,	0,0,	1,3,	3,10,	3,11,	3,12,
		4,0,	4,0,	4,0,	4,0,	4,0,	4,0,
		4,0,	4,0,	4,0,	4,0,	4,0,	4,0,
		4,0,	4,0,	4,0,	4,0,	4,0,
		1,6,	3,20,	3,21,	3,22,	3,23,	3,24,	3,25,
	};

	// the scripts: ops of 3 bytes (op, a, b), named in Fighter.commandNames
	public static byte[][] scripts = new byte[][] {
		{0,0,4, 0,1,8, 6,0,0},//0 stance
		{4,6,6, 0,2,3, 0,0,3, 11,2,0, 6,0,0},//1 walk forward
		{4,-6,6, 0,2,3, 0,0,3, 11,1,0, 6,0,0},//2 walk back
		{0,14,2, 15,0,0, 8,0,0},//3 high guard
		{0,15,2, 15,0,0, 8,0,0},//4 low guard
		{14,0,0, 0,3,2, 4,3,2, 0,4,2, 3,10,12, 0,0,4, 8,0,0},//5 jab
		{14,0,0, 0,5,3, 0,6,2, 3,10,16, 0,0,5, 8,0,0},//6 uppercut
		{14,0,0, 0,7,4, 0,8,2, 3,18,20, 0,0,5, 8,0,0},//7 high kick
		{13,0,0, 0,3,2, 0,10,2, 3,10,14, 0,0,4, 8,0,0},//8 body punch
		{13,0,0, 0,11,3, 0,12,2, 3,18,16, 0,0,5, 8,0,0},//9 mid kick
		{0,13,4, 2,10,0, 0,0,4, 8,0,0},//10 taunt
		{12,0,0, 14,0,0, 0,9,4, 4,12,4, 0,4,4, 3,10,24, 0,0,5, 8,0,0},//11 special
		{4,-4,4, 0,16,2, 2,4,0, 0,0,4, 8,0,0},//12 hit on the head
		{4,-4,4, 0,17,2, 2,4,0, 0,0,4, 8,0,0},//13 hit high on the body
		{4,-3,4, 0,18,2, 2,6,0, 0,0,4, 8,0,0},//14 hit in the gut
		{4,-10,8, 0,19,2, 2,8,0, 0,0,5, 8,0,0},//15 launched by an uppercut
		{0,22,6, 2,12,0, 0,0,6, 2,8,0, 6,0,0},//16 win
		{0,21,10, 6,0,0},//17 down
		null,null,null,null,null,null,null,null,null,null,//18-27 unused
		null,null,null,null,null,null,null,null,null,null,//28-37 unused
		{4,-10,10, 0,20,4, 0,21,6, 1,17,1},//38 K.O. fall
	};

	// for each command (the keypad; 11-15 hit reactions): script, state
	public static final byte[] commands = new byte[] {
		3,2,	5,1,	6,1,	7,1,	2,0,	8,1,	1,0,	9,1,
		10,1,	11,1,	4,2,	12,1,	14,1,	13,1,	15,1,	13,1,
	};

	// for each difficulty and opponent: attackChance, historySize, guardDelay, retreatChance,
	// idleChance, counterChance, blockChance, tauntChance, spellChance
	public static final byte[] stats = new byte[] {
		8,1,26,20,12,2,10,10,1,
		10,1,26,22,12,3,10,10,1,
		12,1,26,24,12,4,10,10,1,
		14,1,26,26,12,5,10,10,1,
		16,1,26,28,12,6,10,10,1,
		18,1,26,30,12,7,10,10,1,
		14,2,30,20,8,5,15,10,2,
		17,2,31,22,8,7,16,10,2,
		20,2,32,24,8,9,17,10,2,
		23,3,33,26,8,11,18,10,2,
		26,3,34,28,8,13,19,10,2,
		29,3,35,30,8,15,20,10,2,
		22,3,32,20,4,10,20,10,3,
		26,3,33,22,4,12,22,10,3,
		30,3,34,24,4,14,24,10,3,
		34,3,35,26,4,16,26,10,3,
		38,4,36,28,4,18,28,10,3,
		42,4,37,30,4,20,30,10,3,
	};

	// reach of each hitbox type
	public static final byte[] hitRange = new byte[] {10,0,12,12,0,10,0,0,10};

	// the CPU's attack commands, 6 for each opponent, and its spell script
	public static final byte[] attackSeq = new byte[] {
		1,1,5,1,5,3,
		1,5,3,1,7,5,
		5,1,7,3,2,1,
		3,1,7,2,5,3,
		2,3,7,1,5,2,
		3,2,7,3,2,9,
	};
	public static final byte[] attackFrames = new byte[] {11,11,11,11,11,11};

	public Game(MIDlet midlet) {
		setFullScreenMode(true);
	}

	public void startGame() {
		// Only one game loop thread is started, however often this is called.
		if (thread != null) return;
		try {
			// A failed load is only printed; the loop starts anyway.
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
		thread = new Thread(this);
		thread.start();
	}

	public static void load() throws Exception {
		// Keys are mapped first; KeyInputTest shows that poll reads nothing while mappedKeys is
		// null.
		KeyInput.mappedKeys = KeyInput.keyCodes;
		font = new BitmapFont("/font.bin");
		MenuList.loadData(messages, menuScript);

		// icons.bin is an int count followed by that many length-prefixed images; a zero length
		// leaves its slot null.
		DataInputStream dis = new DataInputStream(Game.class.getResourceAsStream("/icons.bin"));
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			byte[] data = new byte[dis.readInt()];
			dis.readFully(data);
			if (data.length == 0) continue;
			iconData[i] = data;
			icons[i] = Image.createImage(data, 0, data.length);
		}
		dis.close();

		// Fighter's tables are set before any Fighter is built.
		Fighter.stats = stats;
		Fighter.hitRange = hitRange;
		Fighter.attackSeq = attackSeq;
		Fighter.attackFrames = attackFrames;
		player = new Fighter(0, 3);
		dis = new DataInputStream(Game.class.getResourceAsStream("/fighter.bin"));
		player.load(dis);
		dis.close();
		// The CPU takes the player's loaded data through copyFrom and is then mirrored, so only
		// one fighter file is read.
		cpu = new Fighter(1, 2);
		cpu.copyFrom(player);
		cpu.mirror();
		player.opponent = cpu;
		cpu.opponent = player;
		// The spawns are 56 apart; their world midpoint of 128, scaled by 1.5 and less 88, puts
		// cameraX at 104.
		player.setSpawn(100, 79);
		cpu.setSpawn(156, 79);
		player.sparkColor = 0xFFFF00;
		cpu.sparkColor = 0xFFFF00;
		player.animation = cpu.animation = 0;
		// Script 0 is the stance and script 16 the win pose.
		player.winAnim = cpu.winAnim = 16;

		// The pool is allocated once, so spawning sparks during a fight never allocates.
		sparks = new Spark[128];
		for (int i = sparks.length; --i >= 0; ) sparks[i] = new Spark();

		dis = new DataInputStream(Game.class.getResourceAsStream("/sounds.bin"));
		SoundManager.loadSounds(dis);
		dis.close();
		SoundManager.setPriorities(soundPriorities);
		// The theme is started with -1, where the round, hit and knock-out sounds pass 1.
		SoundManager.play(SND_THEME, -1);
	}

	public void run() {
		for (;;) {
			long t = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			// t becomes the time left of a 50 ms frame, so frames run about 20 a second; a frame
			// that took longer is followed at once by the next.
			t += 50 - System.currentTimeMillis();
			if (t > 0) {
				try {
					Thread.sleep(t);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Keys only go into KeyInput here; paint reads them on the next frame.
		KeyInput.press(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KeyInput.release(keyCode);
	}

	public static int random(int n) {
		// Shifting off the sign bit keeps the remainder within 0..n-1; n must be positive, since n
		// of 0 throws ArithmeticException.
		return (rnd.nextInt()>>>1) % n;
	}

	// a menu leaf: 0 opens the opponent select screen, 10-12 the difficulty, 20-25 an opponent
	public static void setMode(int mode) throws Exception {
		if (mode == 0) {
			MenuList.setScreen(23);
		} else if (mode < 20) {
			difficulty = mode-10;
		} else if (mode >= 23 && !unlocked[mode-23]) {
			MenuList.setScreen(23);
		} else {
			// Leaves 20 to 25 become opponent slots 0 to 5.
			startMatch(mode-20);
		}
	}

	public static void startMatch(int slot) {
		cpu.slot = slot;
		// Icon 0 is the player's, so opponent slot s uses icon s+1.
		cpuIcon = PngImageUtil.loadImage(iconData[slot+1]);
		player.kills = cpu.kills = 0;
		round = 0;
		// From the next paint on, the fight is drawn instead of the menu.
		gameMode = 0;
		startRound();
	}

	public static void startRound() {
		// startMatch sets round to 0, so the first call shows ROUND 1.
		round++;
		roundOver = false;
		inputLocked = false;
		speedFactor = 1;
		rageState = rageTimer = 0;
		// Clearing the keys keeps a press from the menu or from the knockout pause from carrying
		// into the new round.
		KeyInput.reset();
		player.reset();
		cpu.reset();
		// Facing 0 puts the round text in the middle slot.
		showMessage(messages[6]+round, 0);
		SoundManager.stopCurrent();
		SoundManager.play(SND_ROUND, 1);
	}

	public static void startKnockout() {
		loser.active = false;
		// Only the match-deciding knockout, with the winner past one kill, shows YOU WIN or YOU
		// LOSE; the win sound plays only when that winner is the player, and every other knockout
		// plays the K.O. sound.
		if (winner.kills > 1) showMessage(messages[winner == player ? 10 : 11], 0);
		SoundManager.play(winner.kills > 1 && winner == player ? SND_WIN : SND_KO, 1);
	}

	public static void endRound() throws Exception {
		// A match is first to two kills; until then the next round starts at once.
		if (winner.kills < 2) {
			startRound();
			return;
		}
		//Match over: a win unlocks the next opponent
		int slot = cpu.slot;
		// Beating slot 2, 3 or 4 unlocks slot 3, 4 or 5: slot 2 sets unlocked[0], which setMode
		// checks for mode 23.
		if (winner == player && slot >= 2 && slot < 5) unlocked[slot-2] = true;
		gameMode = 1;
		KeyInput.reset();
		// A won match opens the select screen, a lost one the root menu.
		MenuList.setScreen(winner == player ? 23 : 0);
		SoundManager.stopCurrent();
		SoundManager.play(SND_THEME, -1);
	}

	// starts on f the script bound to cmd; only hit reactions cut an attack
	public static void runCommand(int cmd, Fighter f) {
		// While an attack (state 1) runs, keypad commands 0 to 10 are dropped; hit reactions 11 to
		// 15 always replace it.
		if (cmd < 11 && f.state == 1) return;
		f.attackCode = cmd;
		// commands holds script and state pairs: cmd 1 reads indices 2 and 3, giving the jab
		// script 5 in state 1.
		f.setScript(commands[cmd<<1], commands[(cmd<<1)+1], false);
	}

	// facing 3: the left side, 2: the right side, otherwise the middle
	public static void showMessage(String text, int facing) {
		int side = facing == 3 ? 0 : facing == 2 ? 1 : 2;
		// Text wraps at 84 pixels and stays 40 frames, about two seconds at 50 ms a frame.
		msgLines[side] = font.wrapText(text, 84);
		msgTimer[side] = 40;
	}

	public static void spawnSparks(int count, int x, int y, int vxMin, int vxMax, int vyMin, int vyMax, int color, boolean gravity) {
		// World coordinates become screen pixels by x1.5, as for the hitboxes: 100 becomes 150.
		x += x>>1;
		y += y>>1;
		// Free sparks are taken from the top of the pool down; when none are left, the rest of
		// count is dropped.
		for (int i = sparks.length; --i >= 0 && count > 0; ) {
			if (sparks[i].posX == -1) {
				// random(max-min+1) gives an inclusive range: vxMin -2 and vxMax 2 give -2 to 2.
				sparks[i].spawn(x, y, vxMin+random(vxMax-vxMin+1), vyMin+random(vyMax-vyMin+1), color, gravity);
				count--;
			}
		}
	}

	public static void updateCamera() {
		int c = player.posX+cpu.posX;
		// Centres the view on the fighters: their world midpoint times 1.5, less half the
		// 176-pixel screen. Player 100 and CPU 156 give c 256, 384>>1 = 192, and 192-88 = 104; the
		// clamp keeps cameraX within 0..206.
		cameraX = ((c+(c>>1))>>1)-88;
		if (cameraX < 0) cameraX = 0;
		else if (cameraX > 206) cameraX = 206;
	}

	public void paint(Graphics g) {
		try {
			if (gameMode == 0) paintFight(g);
			else paintMenu(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void paintMenu(Graphics g) throws Exception {
		int k;
		// Keys 2, 8 and 5 move up, down and select; the loop stops once a selection starts a
		// match, and the return below skips drawing the menu on that frame.
		while (gameMode != 0 && (k = KeyInput.poll()) != -66) {
			if (k == 2) MenuList.onKey(0);
			else if (k == 8) MenuList.onKey(1);
			else if (k == 5) MenuList.onKey(2);
		}
		if (gameMode == 0) return;
		g.setColor(0x203060);
		g.fillRect(0, 0, 176, 220);
		MenuList.drawMenu(g, 176, 208, 100, Graphics.HCENTER, Graphics.VCENTER, Graphics.LEFT, 18, font);
		// Difficulty 0 to 2 shows EASY, NORMAL or HARD, messages 3 to 5.
		font.drawString(g, messages[3+difficulty], 88, 206, Graphics.BOTTOM | Graphics.HCENTER, false);
	}

	public static void paintFight(Graphics g) throws Exception {
		int k;
		while ((k = KeyInput.poll()) != -66) {
			// Only actions 1 to 9 become player commands, and none while input is locked or after
			// the knockout; every other queued key is drained and dropped.
			if (k > 0 && k < 10 && !inputLocked && !roundOver) runCommand(k, player);
		}
		// The game logic runs inside paint: the player's held keys and guard first, then the CPU's
		// thinking.
		if (!roundOver) {
			player.parseKeys();
			player.checkGuard();
			cpu.think();
		} else if (--endDelay <= 0) {
			endRound();
			if (gameMode != 0) return;
		}
		// Rage doubles speedFactor on the first frame after it starts and keeps it until rageTimer
		// runs out.
		if (rageState == 2) {
			speedFactor = 2;
			rageState = 1;
		} else if (rageState != 0 && --rageTimer <= 0) {
			rageTimer = 0;
			speedFactor = 1;
			rageState = 0;
		}
		updateCamera();

		g.setColor(0x6090D0);
		g.fillRect(0, 0, 176, 220);
		// The world is shifted by the camera, and the shift is undone before the HUD so the bars
		// stay fixed.
		g.translate(-cameraX, 0);
		g.setColor(0x806040);
		g.fillRect(0, 118, 400, 102);
		// Shadows go first and the player last, so the player is drawn over the CPU.
		player.drawShadow(g);
		cpu.drawShadow(g);
		cpu.paint(g);
		player.paint(g);
		for (int i = sparks.length; --i >= 0; ) {
			if (sparks[i].posX != -1) sparks[i].drawSpark(g);
		}
		if (ringType != 0) {
			// The ring grows 3 pixels a frame from radius 4 and is cleared after six frames, at
			// radius 19.
			int r = 4+ringTimer*3;
			g.setColor(ringType == 17 ? 0xFFFFFF : 0x80FFFF);
			g.drawArc(ringX-r, ringY-r, r<<1, r<<1, 0, 360);
			if (++ringTimer > 5) ringType = ringTimer = 0;
		}
		g.translate(cameraX, 0);

		//Health bars with the fighters' icons
		if (healthChanged && !roundOver) SoundManager.play(SND_HIT, 1);
		healthChanged = false;
		g.setColor(0);
		g.fillRect(19, 5, 59, 8);
		g.fillRect(98, 5, 59, 8);
		g.setColor(0x00D000);
		// Health >>2 gives the bar length: 228 fills 57 pixels inside the 59-pixel black frame,
		// and the CPU's bar grows leftwards from x 156. The red part after the green is healthBar,
		// which takeDamage raises by the damage taken.
		g.fillRect(20, 6, player.health>>2, 6);
		g.fillRect(156-(cpu.health>>2), 6, cpu.health>>2, 6);
		g.setColor(0xD00000);
		g.fillRect(20+(player.health>>2), 6, player.healthBar>>2, 6);
		g.fillRect(156-((cpu.health+cpu.healthBar)>>2), 6, cpu.healthBar>>2, 6);
		g.drawImage(icons[0], 1, 1, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cpuIcon, 159, 1, Graphics.TOP | Graphics.LEFT);

		// Each of the three message slots counts down its own timer and is drawn at the left,
		// right or middle.
		for (int i = 3; --i >= 0; ) {
			if (msgTimer[i] > 0) {
				msgTimer[i]--;
				font.drawLines(g, msgLines[i], i == 0 ? 2 : i == 1 ? 174 : 88, i == 2 ? 60 : 22, i == 0 ? Graphics.TOP | Graphics.LEFT : i == 1 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.HCENTER, false);
			}
		}
	}
}
