/**
 * Tweens one body point of a Fighter between keyframes stored as unsigned bytes. setFrame snaps to
 * a keyframe, startTween computes a per-tick 8.8 step, and advance applies it each tick, landing
 * exactly on the target. When limb 0 finishes, the owner's pending state is committed.
 */
public class Limb {
	public int moving,x,y, fixedX, fixedY, frame, index,targetX,targetY;
	public int keyFrame,keyLength,step;
	public int dx,dy;
	public byte[] xs;
	public byte[] ys;
	public Fighter owner;

	public Limb(int index,Fighter owner) {
		this.owner = owner;
		this.index = index;
		xs = new byte[Fighter.frameCount];
		ys = new byte[Fighter.frameCount];
	}

	public void setFrame(int f) {
		this.frame = f;
		fixedX = ((xs[f]&255)<<8>>1)+owner.offsetX;
		fixedY = ((ys[f]&255)<<8>>1)+owner.offsetY;
		this.x = (fixedX>>8);
		this.y = (fixedY>>8);
	}

	public void startTween(int frame,int length) {
		this.keyFrame = frame;
		keyLength = length;
		step = 0;

		// Each stored unit is worth 128 fixed units, so 100 becomes 12800 (50 px) before the
		// owner's offset.
		targetX = ((xs[frame]&255)<<8>>1)+owner.offsetX;
		targetY = ((ys[frame]&255)<<8>>1)+owner.offsetY;

		dx = targetX-fixedX;
		dy = targetY-fixedY;
		dx/=keyLength;
		dy/=keyLength;
		moving = 1;
	}

	public void setKeyframe(int frame,int px,int py) {
		xs[frame] = (byte)px;
		ys[frame] = (byte)py;
	}

	public void copyFrom(Limb copy) {
		for (int i=Fighter.frameCount; --i>=0; ) {
			xs[i] = copy.xs[i];
			ys[i] = copy.ys[i];
		}
	}

	public void advance() {
		if (moving==1) {
			fixedX+=dx;
			fixedY+=dy;
			x = (fixedX>>8);
			y = (fixedY>>8);
			step++;
			if (step==keyLength) {
				//Check in case of imperfect movement
				x = (fixedX = targetX)>>8;
				y = (fixedY = targetY)>>8;
				moving=0;
				if (index == 0) owner.applyPendingState();
			}

		}

	}
}
