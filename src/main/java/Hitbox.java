import javax.microedition.lcdui.Graphics;

public class Hitbox {
	public int type,depth;
	public Limb cornerA,cornerB;
	public Fighter owner;

	// the player's colour, then one for each opponent slot
	public static final int[] colors = new int[] {0x4080FF,0xFF4040,0x40C840,0xFFA020,0xC840FF,0x40E0E0,0xFFFF60};

	public Hitbox(Fighter owner) {
		this.owner = owner;
	}

	public void copyFrom(Hitbox copy) {
		// Corners are matched by limb index into this owner's own parts.
		cornerA = owner.parts[copy.cornerA.index];
		cornerB = owner.parts[copy.cornerB.index];
		type = copy.type;
		depth = copy.depth;
	}

	// draws the body segment between the two corners, in screen pixels (world x1.5)
	public void paint(Graphics g) {
		int ax = cornerA.x+owner.posX, ay = cornerA.y+owner.posY;
		int bx = cornerB.x+owner.posX, by = cornerB.y+owner.posY;
		// World to screen pixels is x1.5, as in Game.spawnSparks.
		ax += ax>>1; ay += ay>>1;
		bx += bx>>1; by += by>>1;
		int c = colors[owner.team==0?0:1+owner.slot];
		// Halves each channel; the mask drops the bits shifted in from the next channel.
		if (depth>2) c = (c>>1)&0x7F7F7F;
		g.setColor(c);
		int w = Math.abs(bx-ax), h = Math.abs(by-ay);
		if (type==0 || type==5 || type==8) {
			//Head: a disc across the segment
			if (h>w) w = h;
			g.fillArc((ax+bx-w)>>1,(ay+by-w)>>1,w,w,0,360);
			return;
		}
		int r = (type==2 || type==3)?3:2;
		int ox = 0, oy = 0;
		// The width offset goes across the segment's longer axis, r pixels each way.
		if (w>h) oy = r; else ox = r;
		g.fillTriangle(ax-ox,ay-oy,bx-ox,by-oy,bx+ox,by+oy);
		g.fillTriangle(ax-ox,ay-oy,ax+ox,ay+oy,bx+ox,by+oy);
		g.fillArc(bx-r,by-r,r<<1,r<<1,0,360);
	}
}
