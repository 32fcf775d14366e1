/*
 * A particle that moves in 8.8 fixed point scaled down by Game.speedFactor, either falling under
 * capped gravity or drifting randomly in x, and setting posX to -1 once it expires or passes y
 * 118.
 */
import javax.microedition.lcdui.Graphics;

public class Spark {
	public int posX,posY,velX,velY,life,color;
	public boolean gravity;
	public Spark() {
		posX = -1;
	}
	public void drawSpark(Graphics g) {
		if (life>0) {
			life--;
			if (life==0) {posX = -1; return;}
		}
		int ax=(posX>>8),ay=(posY>>8);
		posX+=velX/Game.speedFactor;
		posY+=velY/Game.speedFactor;
		if (gravity) {
			velY+=800/Game.speedFactor;
			if (velY>2048) velY = 2048;
		} else posX+=(Game.random(1000)-1000)/Game.speedFactor;


		if (ay>118) {ay = 118; posX = -1;}
		g.setColor(color);
		g.drawRect(ax,ay,1,1);
	}
	public void spawn(int x,int y,int velX,int velY,int color,boolean gravity) {
		posX = x<<8;
		posY = y<<8;
		this.velX = velX;
		this.velY = velY;
		this.color = color;
		this.gravity = gravity;
		// Gravity sparks last 16 draws, others 5.
		if (gravity) {
			life = 16;
		} else life = 5;
	}
}
