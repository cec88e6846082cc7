/*
 * Models one enemy car. setup takes its image, start position and top speed from a BombCarCanvas,
 * and sizes its mass and health from the image area. Each tick, update moves the car in world and
 * screen space and returns false when it leaves play. checkHit tests another rectangle against the
 * car, while onImpact and the accelerate methods change its health and speed after contact. The
 * constructor reads four ints per car from a start stack.
 */
package com.bridetro.midp.games.bombcar;

import javax.microedition.lcdui.Image;

public class Car 
{
	Image image;
	
	/**
	 * Maps image index to kind: 3 gives 1, 5 gives 2, the rest 0; the index must be below 7.
	 */
	static final int KINDS[] = new int[]{0,0,0,1,0,2,0};
	public int kind=0, state;
	public int imageIndex, speed, startY, maxSpeed;
	public int x, mass, width, height;
	int health;
	public int screenY, worldY;
	public int xSpeed;
	public int explosionTicks;
	
	public int hitChecks=0;
	
	static final int HIT_GRAZE = 1;
	static final int HIT_DIRECT = 2;
	
	static final int STATE_ACTIVE = 10;
	static final int STATE_DONE = 11;
	
	public void setup (int type, int startY, int x, int maxSpeed, BombCarCanvas game)
	{
		this.imageIndex = type;
		this.startY = startY;
		this.x = x;
		this.maxSpeed = maxSpeed;
		this.worldY = startY;
		image = game.enemyImages[imageIndex];
		screenY = - image.getHeight() ;
		speed = maxSpeed;
		// Division happens before the last product: a 16x20 enemy against a 16x20 carImage gives
		// 16*20*8/20 = 128, times 16 = 2048, and health becomes 40960.
		mass = (image.getHeight()*image.getWidth()*8/game.carImage.getHeight())*game.carImage.getWidth();
		width = image.getWidth();
		height = image.getHeight();
		state=STATE_ACTIVE;
		health = mass*20;
		explosionTicks=0;
		kind=KINDS[imageIndex];
	}
	
	public Car(int [] startStack, int stackPos, BombCarCanvas game)
	{
		// The stack holds groups of image index, startY, x and maxSpeed, and stackPos+3 must lie
		// inside it. Past the end, setup is skipped and image stays null.
		if (stackPos>=startStack.length)
		{
			imageIndex = 0;
			startY = 999999999;
		}
		else setup(startStack[stackPos], startStack[stackPos+1], startStack[stackPos+2], startStack[stackPos+3], game);
	}
	
	public int checkHit(int hisX, int hisScreenY, int hisWidth, int hisHeight, int corridorRight)
	{
		if (hisX+hisWidth>=x && hisX<=x+width &&
			hisScreenY+hisHeight>=screenY && hisScreenY<=screenY+height)
		{
			hitChecks++;
			// A hit is direct only if the overlap holds with his rectangle shifted left by
			// corridorRight. Otherwise it is a graze.
			if (hisX+hisWidth-corridorRight>=x && hisX-corridorRight<=x+width) return HIT_DIRECT;
			return HIT_GRAZE;
		}
		return 0;
	}
	
	public boolean update(int time)
	{
		hitChecks=0;
		worldY+=speed;
		x+=xSpeed;
		if (xSpeed>0) xSpeed--;
		if (xSpeed<0) xSpeed++;
		if (maxSpeed<speed) speed--;
		// Example: time 1000 and worldY 500 give 50-20 = 30.
		screenY = (time-worldY)/10-20;
		if (state==STATE_DONE) 
		{
			explosionTicks++;
			// A finished car stays for three updates before it is dropped.
			if (explosionTicks==3) return false;
		}
		if (screenY>90+height) return false;
		return true;
	}
	
	public void accelerate(int acc)
	{
		// Speed moves toward acc*64, and a heavier car moves more slowly. With acc 1, speed 100
		// and mass 2048, (512+204800)/2056 gives 99.
		speed = ((acc<<9)+speed*mass)/(8+mass);
	}
	
	public void accelerateWithMass(int acc, int hisMass)
	{
		speed = ((acc<<9)+speed*mass)/(8+hisMass);
	}
	
	public void onImpact(int hisSpeed, int hisMass)
	{
		// hitChecks counts overlaps since the last update, so three or more end the car at once.
		if (hitChecks>2) state = STATE_DONE;
		
		int dif = (Math.abs(speed-hisSpeed)*hisMass);
		// Differences of 10 or less do no damage.
		if (dif>10) health -= dif;
		if (health<0) state = STATE_DONE;
	}
}
