/*
 * Runs one combatant in a fighting game. It loads per-frame limb positions and hitboxes from a
 * stream. It then interprets a byte script of three-byte instructions that tween limbs, move the
 * body and test hits against the opponent. For computer-driven fighters, it picks moves by random
 * rolls against per-difficulty stats. paint is the per-frame tick: it advances movement and limb
 * tweens, then resumes runScript once limb 0 has stopped and any hold count has run out. A hit
 * flows from the attacker's CHECKCOL step into the defender's checkHit, which plays reactions
 * through Game.runCommand and applies damage. The AI parameters and the recent-attack history are
 * static, so every Fighter shares them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Fighter {
	/**
	 * Keyframe count, shared by all fighters; load sets it before creating any Limb, because Limb
	 * sizes its xs and ys arrays from it.
	 */
	public static int frameCount;

	public Limb[] parts;
	public Hitbox[] hitboxes;
	/**
	 * readPart scales each stored byte coordinate by 2/coordScale, so with 3 a byte of 150 becomes
	 * 100.
	 */
	public static final int flagOn = 1, coordScale=3;
	/**
	 * Slots are filled by parseKeys for a player or by think for the AI; checkGuard and opcode 15
	 * treat slot 0, slot 3, or slot 1 while the opponent is attacking as a guard request.
	 */
	public boolean[] keysDown;
	/**
	 * Each index matches the opcode value handled in runScript's switch, for example 6 is the LOOP
	 * case.
	 */
	public static final String[] commandNames = new String[] {
		"TOFRAME",//0
		"BINDSCRIPT",//1
		"HOLD",//2
		"CHECKCOL",//3
		"TRANSLATEX",//4
		"TRANSLATEY",//5
		"LOOP",//6
		"HOLD_ON_KEY",//7
		"BINDAMBIENTSCRIPT",//8
		"RESETCOMBO",//9
		"CHECKCOLBREAK",//10
		"CHECKKEYBREAK",//11
		"STARTFIRE",//12
		"COMMAND_ATTACKING_LOW",//13
		"COMMAND_ATTACKING_HIGH",//14
		"BLOCKING"};//15
	/**
	 * state 2 marks a guarding fighter, set after the guard commands in think and checkGuard;
	 * state -100 makes setScript ignore every new script.
	 */
	public int state,partCount,hitboxCount,waitTimer,team,controlType;
	public int facing,spawnX,spawnY,slot,sparkColor,reach,speed,lifeTime,attackType,phase;
	public int kills,posX,posY,stunTimer,animTick,scriptId,attackCode;
	public boolean movingX,movingY,active,scriptDone,forceFrame,lockInput;
	/**
	 * posXFixed and posYFixed are 8.8 fixed point. scriptStep is the byte offset scriptPos*3,
	 * compared against scriptLength. health plus healthBar stays 228 until a knockout.
	 */
	public int shadowY,boundWidth,boundHeight,boundLeft,boundTop,posXFixed,posYFixed,flashTimer,combo,hitStreak,animation,deathAnim,winAnim,scriptPos,scriptLength,scriptStep,pendingAction,velX,velY;
	public int moveFrames,moveFramesY,moveTimer,moveTimerY,health,healthBar,nextState;

	public Fighter opponent;
	public Limb limbA,limbB,limbC,limbD,frontPoint,backPoint,handPoint,footPoint;
	/**
	 * reset reads stride stats per entry and levelCount entries per difficulty: difficulty 1 with
	 * slot 2 starts at 1*6*9+2*9 = 72.
	 */
	public static int stride = 9, levelCount = 6;
	/**
	 * These are static, so the most recent reset call supplies the values used by every Fighter's
	 * think.
	 */
	public static int attackChance,historySize,guardDelay,retreatChance,counterChance,blockChance,tauntChance,idleChance,spellChance;
	public byte[] script;

	/**
	 * hitRange is indexed by hitbox type; attackFrames holds one script id per slot; attackSeq
	 * holds six command ids per slot.
	 */
	public static byte[] hitRange,stats,attackFrames,attackSeq;

	public Fighter(int team,int facing) {
		parts = new Limb[20];
		hitboxes = new Hitbox[20];
		this.team = team;
		this.facing = facing;
		keysDown = new boolean[4];
		for (int i=20; --i>=0; ) {
			hitboxes[i] = new Hitbox(this);
		}
		slot = 0;
	}

	/**
	 * Ring buffer of opponent attack codes; start equal to end means empty.
	 */
	private static int historyStart,historyEnd;
	private static int[] history = new int[4];

	/**
	 * Duplicates are skipped. When end wraps onto start, start advances and drops the oldest
	 * entry, so with historySize 4 at most 3 codes are kept.
	 */
	private static void pushHistory(int item) {
		if (inHistory(item)) return;
		history[historyEnd++] = item;
		if (historyEnd>=historySize) historyEnd = 0;
		if (historyEnd == historyStart) {
			historyStart++;
			if (historyStart>=historySize) historyStart = 0;
		}
	}
	/**
	 * Only an empty buffer returns false early; otherwise it checks historySize slots from
	 * historyStart, wrapping at historySize.
	 */
	public static boolean inHistory(int item) {
		if (historyStart == historyEnd) {
			return false;
		}
		int pos = historyStart;
		for (int i=0; i<historySize; i++) {
			if (history[pos++] == item) return true;
			if (pos>=historySize) pos = 0;
		}
		return false;
	}

	public void think() {
		// A stunned fighter does nothing, and a roll above attackChance skips this turn.
		if (stunTimer!=0 || Game.random(80)>attackChance) return;

		if (opponent.stunTimer>0) {
			if (Game.random(40)<blockChance) chooseAttack(true);
			return;
		}

		// The AI releases its guard keys each turn unless the counter branch below sets them
		// again.
		keysDown[0] = keysDown[3] = false;
		int diff = posX-opponent.posX;
		// diff is signed. With posX 120 and the opponent at 70, diff is 50, so in phase 0 a
		// retreatChance roll enters phase 1; otherwise the turn ends.
		if (diff>40 && phase==0) {
			if (Game.random(40)<retreatChance) phase = 1;
			else return;
		}
		if (phase==1) {
			if (Game.random(8)>0) animTick = 7;
			Game.runCommand(6,this);
			if (state==0) {
				lockInput = false;
				Game.inputLocked = false;
			}

			// Phase 1 keeps issuing command 6 on each turn until the gap drops to 40 or less.
			if (diff<=40) phase = 0;
			return;
		}
		// An opponent attack is answered when its code is already in the history (pushed by
		// startScript) or on a counterChance roll. Attack type 2 comes from opcode 14; both
		// answers leave this fighter in guard state 2.
		if (opponent.attackType !=0 && (inHistory(opponent.attackCode)||Game.random(40)<counterChance)) {
			//Do reverse script
			if (opponent.attackType == 2) {
				Game.runCommand(0,this);
				keysDown[0] = true;
				state = 2;
			} else {
				Game.runCommand(10,this);
				keysDown[3] = true;
				state = 2;
			}

			return;
		}
		// Phase 2 issues command 4, leaves the phase when a roll exceeds idleChance, and still
		// falls through to chooseAttack.
		if (phase==2) {
			if (state==0) {
				lockInput = false;
				Game.inputLocked = false;
			}
			Game.runCommand(4,this);
			if (Game.random(30)>idleChance) {
				phase = 0;
			}
		}
		chooseAttack(false);
	}

	/**
	 * With highPriority, p stays 5, so an attack is always drawn from the slot's six attackSeq
	 * entries. Otherwise several rolls can divert to idling, command 7 against a guarding opponent
	 * with controlType 1, or the slot's special script. After that, p is drawn from 40-guardDelay
	 * values, and only p below 6 attacks, choosing among the first p+1 entries. With guardDelay 10
	 * and p 3, the index is slot*6 plus a roll of up to 4.
	 */
	public void chooseAttack(boolean highPriority) {
		int p = 5;
		if (!highPriority) {
			if (Game.random(80)<idleChance) {
				this.phase = 2;
				return;
			}
			if (opponent.controlType==1 && opponent.state==2) {
				Game.runCommand(7,this);
				return;
			} else {
				if (Game.random(40)<spellChance) {
					this.setScript(attackFrames[slot],1,false);
					return;
				}
				if (state==2) state = 0;
				p = Game.random(40-guardDelay);
			}
		}
		if (p<6) {
			int pt = (p>0?Game.random(p+1):0);
			Game.runCommand(attackSeq[slot*6+pt],this);
			return;
		}
		// When no attack is chosen, a tauntChance roll issues command 8, or command 2 for
		// controlType 1.
		if (Game.random(60)<tauntChance) {
			int i = 8;
			if (controlType==1) {
				i = 2;
			}
			Game.runCommand(i,this);
		}
	}

	public void startScript(boolean forceFrame) {
		// Records the player's attack code so that think's inHistory check can later match a
		// repeated move.
		if (Game.gameMode==0 && team==0 && attackType!=0) {
			pushHistory(attackCode);
		}
		setScript(animation,0,forceFrame);
		if (lockInput) {
			lockInput = false;
			Game.inputLocked = false;
		}
	}

	/**
	 * Executes the 3-byte instructions (opcode, operand1, operand2) in sequence within one call.
	 * TOFRAME and HOLD advance and then return. Opcodes 15 and 7, and a hit once the round is
	 * over, return without advancing, so paint retries the same instruction later. BINDSCRIPT,
	 * AMBIENT and the break opcodes return because setScript or startScript has already started
	 * another script.
	 */
	public void runScript() {
		int tP;
		byte operator,operand1,operand2;
		for (;;) {
			tP = scriptPos*3;
			operator = script[tP];
			operand1 = script[tP+1];
			operand2 = script[tP+2];
			scriptDone = false;

			switch (operator) {
				case 15: if ((keysDown[0] || keysDown[3]) || (keysDown[1] && opponent.attackType!=0)) return; break;
				case 14: attackType = 2; break;
				case 13: attackType = 1; break;
				case 12: lockInput = Game.inputLocked = true;break;
				// CHECKKEYBREAK falls back to the fighter's animation script as soon as the named
				// key is released.
				case 11: if (!keysDown[operand1]) {startScript(true); return;} break;
				case 10: //CHECKCOLBREAK
				case 3://checkcol
						if (!opponent.active) break;
						Limb operand1Part = parts[operand1];
						boolean hit = opponent.checkHit(operand1Part,this,operand2);
						// CHECKCOLBREAK abandons the attack on a miss; plain CHECKCOL carries on.
						if (!hit && operator==10) {
							startScript(true);
							if (lockInput) {
								lockInput = false;
								Game.inputLocked = false;
							}
							return;
						}
						if (hit && Game.roundOver) return;
						break;
				case 9: flashTimer = combo = 0;break;
				case 8: startScript(true);return;
				case 7: if (keysDown[operand1]) return;break;
				case 6: //loop
						// Set one step before the start so that the increments after the switch
						// land on position 0; each loop pass also lowers stunTimer by one.
						scriptPos = -1;
						scriptStep = -3;
						if (stunTimer>0) stunTimer--;
						if (stunTimer < 0) stunTimer = 0;
						break;//loop
				case 5: startMoveY(operand1,operand2);break;//translatey
				case 4: startMoveX(operand1,operand2);break;//translatex
				// pendingAction is the number of ticks paint waits through waitFrames before
				// resuming.
				case 2:pendingAction = operand1;scriptDone = true;break; //HOLD
				case 1: setScript(operand1,operand2,false);return; //bindscript
				case 0: setFrame(operand1,operand2);scriptDone = true;break;//to frame
			}
			scriptPos++;
			scriptStep+=3;
			// Reaching the script's end without LOOP or BINDSCRIPT stops interpretation and prints
			// a message.
			if (scriptStep == scriptLength) {
				System.out.println("NAUGHTY NAUGHTY! YOUR SCRIPT HAS TERMINATED ABNORMALLY. USE A LOOP OR BIND A NEW SCRIPT (EVEN IF ITS THE AMBIENT ONE)");
				break;
			}
			if (scriptDone) return;
		}
	}
	/**
	 * While rage runs, the side that is not rageTeam takes 1.5 times the damage, so 10 becomes 15.
	 * Damage below 1 is ignored after scaling.
	 */
	public void takeDamage(int d) {
		if (Game.rageTimer > 0 && team != Game.rageTeam) {
			d += (d>>1);
		}
		if (d<1) return;
		healthBar+=d;
		health-=d;
		if (health<0) {health = 0; healthBar = 228;}
		Game.healthChanged = true;
		checkKnockout();
	}
	public void checkKnockout() {
		// roundOver makes only the first knockout of a round count. State 1 in setScript applies
		// at once, so both fighters switch immediately.
		if (health<1 && Game.roundOver==false) {
			Game.roundOver = true;
			opponent.kills ++;
			opponent.setScript(opponent.winAnim,1,false);
			this.setScript(38,1,false);
			Game.endDelay = 100;
			Game.showMessage(Game.messages[9],opponent.facing);
            Game.loser = this;
            Game.winner = opponent;
			Game.startKnockout();
		}
	}

	public void stunOpponent(int xx,int yy) {
		// Called on the defender. A length of 0 becomes one tick, pushing it back 4 px. The
		// stunTimer it sets makes the opponent's think skip until a LOOP clears it.
		startMoveX(-4,0);
		opponent.stunTimer = 1;
		opponent.combo = 0;
		// Ring position uses the same 1.5 scaling as checkHit's impact ring: 100 becomes 150.
		xx += xx>>1;
		yy += yy>>1;
		Game.ringX = xx;
		Game.ringY = yy;
		Game.ringType = 14;
	}

	/**
	 * Called on the defender, with the attacker's limb converted to world coordinates. Hitboxes
	 * are scanned from the highest index down and filtered by type, vertical range and reach. A
	 * hitbox where the blow lands returns true; a counter blow only stuns the attacker and moves
	 * on to the next hitbox.
	 */
	public boolean checkHit(Limb thisLimb,Fighter attacker,int dmg) {
		int hisX,hisY;
		hisX = thisLimb.x+attacker.posX;
		hisY = thisLimb.y+attacker.posY;
		int type;

		for (int i=hitboxCount; --i>=0; ) {
			Hitbox theHitbox = hitboxes[i];
			type = theHitbox.type;
			if (type!=2 &&
			type!=3 &&
			type!=0 &&
			type!=8 &&
			type != 5) continue;

			int left = theHitbox.cornerA.x+posX;
			int top = theHitbox.cornerA.y+posY;
			int right = theHitbox.cornerB.x+posX;
			int bottom = theHitbox.cornerB.y+posY;
			if (hisY<top || hisY>bottom) continue;
			// + binds tighter than >>, so this is the midpoint of left and right.
			int centerX = left+right>>1;
			int hitReach = Fighter.hitRange[type];
			// ignore hits landing beyond the hitbox reach on the facing side
			if ((facing==2 && centerX-hitReach>hisX) ||
					(facing==3 && centerX+hitReach<hisX)) continue;

			int end = 0;
			int halfDx = thisLimb.dx>>1;
			int halfDy = thisLimb.dy>>1;
			switch (type) {
				case 0:
				case 5:
				case 8:
					// Types 0, 5 and 8 land on a non-guarding defender, except that for
					// controlType 0 the limb must also be moving down (dy>0); otherwise the
					// defender counters.
					if ((controlType==0 && state!=2 && thisLimb.dy>0) || (controlType==1 && state!=2)) {
						if (controlType==1) Game.runCommand(15,this);
						else Game.runCommand(11,this);
						end = 1;
					} else {
						//Counter blow
						stunOpponent(hisX,hisY);
					}
					break;
				case 2:
				case 3:
					if (state!=2) {
						if (controlType==1) Game.runCommand(15,this);
						else if (thisLimb.dy<-4000) {
							Game.runCommand(14,this);
						} else if (type==2) Game.runCommand(13,this);
						else Game.runCommand(12,this);
						end = 1;
					} else {
						if (controlType==0) {
							//Counter blow
							stunOpponent(hisX,hisY);
						} else {
							// A guarding defender with controlType 1 still takes a downward blow
							// but counters an upward one.
							if (thisLimb.dy>0) {
								end = 1;
								Game.runCommand(15,this);
							} else {
								stunOpponent(hisX,hisY);
							}
						}
					}
					break;
				default: break;
			}
			if (end==0) continue;
			// Spark velocities spread 1000 either side of half the limb's per-tick motion.
			Game.spawnSparks(20, hisX, hisY, halfDx-1000,halfDx+1000,halfDy-1000,halfDy+1000, sparkColor, true);
			hisX+=hisX>>1;
			hisY+=hisY>>1;
			Game.ringX = hisX;
			Game.ringY = hisY;
			Game.ringType = 17;
			takeDamage(dmg);
			opponent.flashTimer = 25;
			opponent.combo++;
			opponent.hitStreak ++;
			// Rage starts on the attacker's fourth consecutive hit, and only when the defender is
			// team 1, still alive, and no rage is running. rageTeam becomes the attacker's side,
			// so takeDamage boosts damage to the other side.
			if (opponent.hitStreak > 3 && this.team == 1 && health > 0 && Game.rageState == 0) {
				lockInput = Game.inputLocked = false;
				Game.rageTeam = opponent.team;
				Game.rageState = 2;
				Game.rageTimer = 40;
			}
			// Being hit wipes the defender's own streak and combo.
			hitStreak = combo = 0;
			if (!Game.roundOver) {
				Game.showMessage(new StringBuffer().append(opponent.hitStreak).append(Game.messages[8]).toString(), opponent.facing);
			}
			if (Game.hintShown==false) {
				Game.hintShown = true;
				Game.showMessage(Game.messages[7],opponent.facing);
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears attackType so that only opcodes 13 and 14 in the new script mark an attack. newState
	 * applies now when combo is nonzero or newState is 1; otherwise it waits in nextState until
	 * limb 0 finishes its tween. The new script runs immediately, so BINDSCRIPT recurses through
	 * here.
	 */
	public void setScript(int id,int newState,boolean force) {
		if (state == -100)
			return;
		attackType = 0;
		script = Game.scripts[id];
		scriptPos = 0;
		scriptLength = script.length;
		scriptStep = 0;
		animTick=0;
		scriptId = id;
		forceFrame = force;
		if (combo==0 && newState!=1) {
			nextState = newState;
		} else this.state = newState;

		this.runScript();
	}

	public void applyPendingState() {
		// -1 means no state is pending.
		if (nextState==-1) return;
		this.state = nextState;
		nextState = -1;
	}
	public void checkGuard()  {
		// Already guarding, so the guard command is not reissued.
		if (state==2) return;
		if ((keysDown[1] && opponent.attackType != 0) || keysDown[0] || keysDown[3]) {
			if (controlType==0) Game.runCommand(0,this);
			else if (team == 0) Game.runCommand(10,this);
			else Game.runCommand(11,this);

			state = 2;
		}
	}

	public void drawShadow(Graphics g) {
		int frontX = frontPoint.x + posX;
		int backX = backPoint.x + posX;
		int width,left;
		// Spans the front and back points plus 10 px on each side, then scales by 1.5. With front
		// 60 and back 40, width is 40 and left is 30, so the ellipse starts at x 45 and is 60
		// wide.
		if (frontX>backX) {
			width = frontX-backX+20;
			left = backX-10;
		} else {
			width = backX-frontX+20;
			left = frontX-10;
		}
		g.setColor(0x00111111);
		g.fillArc(left+(left>>1),shadowY-3,width+(width>>1),6,0,360);
	}

	public static final int[] palette = new int[] {0xFF0000,0xFF6600,0xFFFF00};

	public void paint(Graphics g) {
		// When the hit flash expires, the combo and streak counters reset.
		if (flashTimer>0) {
			flashTimer--;
			if (flashTimer==0) {
				combo = hitStreak = 0;
			}
		}

		if (Game.speedFactor!=1 && team==Game.rageTeam) {
			Game.spawnSparks(3,(handPoint.x+posX),(handPoint.y+posY),0,0,-3000,-2000,palette[Game.random(3)],false);
			Game.spawnSparks(3,(footPoint.x+posX),(footPoint.y+posY),0,0,-3000,-2000,palette[Game.random(3)],false);
		}
		if (movingX) {
			posXFixed += velX;
			// Clamped to 20..235. Facing 3 keeps this fighter at least 20 px left of the opponent,
			// and facing 2 keeps it at least 20 px right.
			posX = (posXFixed)>>8;
			if (posX<20) posX = 20;
			else if (posX>235) posX = 235;
			else {
				int otherX = opponent.posX;
				int gap;
				if (facing==3) gap = otherX-posX;
				else gap = posX-otherX;

				if (gap<20) posX = facing==3?opponent.posX-20:opponent.posX+20;
			}
			moveTimer++;
			Game.updateCamera();
			if (moveTimer==moveFrames) {movingX=false;}
		}
		if (movingY) {
			posYFixed += velY;
			posY = (posYFixed)>>8;
			moveTimerY++;
			if (moveTimerY==moveFramesY) movingY = false;
		}

		for (int i=partCount; --i>=0; ) {
			parts[i].advance();
		}

		// Hitboxes are drawn from the highest index down, so after sortHitboxes the largest depth
		// is painted first.
		for (int i=hitboxCount; --i>=0; ) {
			hitboxes[i].paint(g);
		}

		// The script resumes only once limb 0 has stopped tweening and the HOLD count has elapsed.
		if (parts[0].moving==0 && waitFrames(pendingAction)) {
            pendingAction=0;
			this.runScript();
        }
		this.animTick++;
	}
	public void parseKeys() {
		// Keys 4 and 6 swap between slots 1 and 2 depending on facing, as do keys 10 and 11 for
		// slot 3.
		boolean four = KeyInput.isPressed(4),six=KeyInput.isPressed(6);
		keysDown[0] = KeyInput.isPressed(0);
		keysDown[3] = (facing == 3 &&KeyInput.isPressed(10)) || (facing==2 && KeyInput.isPressed(11));
		keysDown[1] = (facing == 3 &&four) || (facing==2 && six);
		keysDown[2] = (facing == 3 &&six) || (facing==2 && four);
	}
	/**
	 * An amt of 0 passes at once; otherwise the method returns true on call amt+1 and then
	 * restarts, so amt 2 gives false, false, true.
	 */
	public boolean waitFrames(int amt) {
		if (amt==0)  {
			return true;
		}
		this.waitTimer++;

		if (waitTimer>amt) {
			waitTimer = 0;
			return true;
		}
		return false;
	}

	public void setFrame(int frame,int length) {

		// forceFrame makes only the next tween 3 ticks long. Lengths below 2 are raised to 2, then
		// scaled: 4 with speedFactor 2 gives 8 ticks.
		if (forceFrame) {
			length = 3;
			forceFrame = false;
		}
		if (length<2) length = 2;

		if (frame>=frameCount) {
			System.out.println("ERROR - FRAME SPECIFIED OUT OF BOUNDS ("+frame+")");
			return;
		}
		length*=Game.speedFactor;
		if (length==0) length = 1;
		for (int i=partCount; --i>=0; ) {
			parts[i].startTween(frame,length);
		}
	}

	/**
	 * dest is in pixels, mirrored for facing 2, and spread over length ticks in 8.8 fixed point.
	 * dest 10 over 5 ticks gives velX 512, or 2 px per tick.
	 */
	public void startMoveX(int dest,int length) {
                    
		length*=Game.speedFactor;
		if (length==0) length = 1;
		if (facing==2) dest = -dest;
		posXFixed = posX<<8;
		velX = dest<<8; velX/=(moveFrames = length);
		moveTimer = 0;
		movingX = true;
	}

	public void startMoveY(int dest,int length) {
            
		length*=Game.speedFactor;
		if (length==0) length = 1;
		posYFixed = posY<<8;
		velY = dest<<8; velY/=(moveFramesY = length);
		moveTimerY = 0;
		movingY = true;
	}
	public void resetParts(int frame) {
		for (int i=partCount; --i>=0; ) {
			parts[i].setFrame(frame);
			parts[i].moving = 0;
		}
	}
	public void load(DataInputStream dis) throws Exception {
		// frameCount must be set before the Limbs below, whose arrays it sizes.
		frameCount = dis.readInt()-1;
		for (int i=20; --i>=0; ) {
			parts[i] = new Limb(i,this);
		}

		limbA = parts[5];
		limbB = parts[2];
		limbC = parts[5];
		limbD = parts[2];

		frontPoint = parts[18];
		backPoint = parts[17];
		handPoint = parts[10];
		footPoint = parts[7];

		for (int i=0; i< Fighter.frameCount; i++) {
			readPart(dis,i);
		}
		resetParts(0);

		computeOffsets();

		sortHitboxes();
	}

	/**
	 * Bounds are stored at twice Limb's fixed-point scale, so halving them matches Limb.setFrame.
	 * The result puts the box's horizontal centre at x 0 and its bottom edge at y 0.
	 */
	public void computeOffsets() {
		offsetX = -(boundLeft>>1)-(boundWidth>>2);
		offsetY = -(boundTop>>1)-(boundHeight>>1);
	}

	/**
	 * Bubble sort by ascending depth.
	 */
	public void sortHitboxes() {
		Hitbox t;
		for (int i=0; i<hitboxCount-1; i++) {
			for (int ii=0; ii<hitboxCount-1-i; ii++) {
				if (hitboxes[ii+1].depth < hitboxes[ii].depth) {
					t = hitboxes[ii];
					hitboxes[ii] = hitboxes[ii+1];
					hitboxes[ii+1] = t;

				}
			}
		}
	}
	public void setSpawn(int x,int y) {
		spawnX = x; spawnY = y;
	}

	public void reset() {

		posX = this.spawnX;
		posY = this.spawnY;
		shadowY = this.spawnY;
		// The shadow line sits at 1.5 times the spawn height.
		shadowY+=shadowY>>1;
		movingY = false;
		movingX = false;
		pendingAction = 0;
		flashTimer = hitStreak = combo = 0;
		controlType = 0;
		health = 228;healthBar=0;
		active = true;
		resetParts(0);
		startScript(false);
		// Overrides whatever state startScript's setScript chose, then discards any deferred
		// state.
		state = 0;
		nextState = -1;
		phase = 0;
		// Clears the history shared by all fighters.
		historyEnd = historyStart = 0;

		// Each stat is one signed byte read in a fixed order; attackChance adds Game.aiBonus.
		int offset = Game.difficulty*levelCount*stride+slot*stride;
		attackChance = stats[offset++]+(Game.aiBonus);
		historySize = stats[offset++];
		guardDelay = stats[offset++];
		retreatChance = stats[offset++];
		idleChance = stats[offset++];
		counterChance = stats[offset++];
		blockChance = stats[offset++];
		tauntChance = stats[offset++];
		spellChance = stats[offset++];
	}
	public void copyFrom(Fighter copy) {
		hitboxCount = copy.hitboxCount;
		partCount = copy.partCount;
		// The array is resized to partCount, so the point references below need partCount of at
		// least 19.
		parts = new Limb[partCount];
		for (int i=partCount; --i>=0; ) {
			parts[i] = new Limb(i,this);
			parts[i].copyFrom(copy.parts[i]);
		}
		for (int i=hitboxCount; --i>=0; ) {
			hitboxes[i].copyFrom(copy.hitboxes[i]);
		}

		limbA = parts[5];
		limbB = parts[2];
		limbC = parts[5];
		limbD = parts[2];

		frontPoint = parts[18];
		backPoint = parts[17];
		handPoint = parts[10];
		footPoint = parts[7];
		offsetX = copy.offsetX-copy.boundLeft;
		offsetY = copy.offsetY;
	}

	public void mirror() {

		for (int c=partCount; --c>=0; ) {
			for (int c2 = Fighter.frameCount; --c2>=0; ) {
				// Limb reads these bytes as unsigned, so a stored 40 becomes 216, which is 256-40.
				parts[c].xs[c2] = (byte)-parts[c].xs[c2];
			}
		}
	}
	/**
	 * Layout per frame: on frame 0 one skipped byte, then a part count and an unsigned x,y byte
	 * pair per part. Frame 0 also carries a hitbox count and four bytes per hitbox: the two corner
	 * limb indices, type and depth. Bounds come only from frame 0: x 150 gives ax (150<<9)/3 =
	 * 25600.
	 */
	public void readPart(DataInputStream dis,int frame) throws Exception {
		int x,y,maxX,maxY;
		boolean firstTime = frame==0;
		if (firstTime) {
			dis.readByte();	//Read redundant root part 0
		}
		partCount = dis.readByte();
		maxX = maxY = 0;
		if (firstTime) {
			boundLeft = boundTop = 1000000;
		}
		for (int i=0; i<partCount; i++) {
			x = dis.readByte()&255;
			y = dis.readByte()&255;
			int ax=(((x<<8)<<1)/coordScale);
			int ay=(((y<<8)<<1)/coordScale);

			parts[i].setKeyframe(frame,((x<<1)/coordScale),((y<<1)/coordScale));

			if (firstTime) {
				if (ax>maxX) maxX = ax;
				if (ax<boundLeft) boundLeft = ax;
				if (ay>maxY) maxY = ay;
				if (ay<boundTop) boundTop = ay;
			}
		}
		if (firstTime) {
			boundWidth = maxX-boundLeft;
			boundHeight = maxY-boundTop;
			hitboxCount = dis.readByte();
			byte pA,pB,type,depth;
			for (int i=0; i<hitboxCount; i++) {
				pA = dis.readByte();
				pB = dis.readByte();
				type = dis.readByte();
				depth = dis.readByte();
				hitboxes[i].cornerA = parts[pA];
				hitboxes[i].cornerB = parts[pB];
				hitboxes[i].type = type;
				hitboxes[i].depth = depth;
			}
		}
	}

	public int offsetX;
	public int offsetY;
}
