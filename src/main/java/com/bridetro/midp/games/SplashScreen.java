/*
 * Shows a queue of images one after another on a canvas, each revealed row by row through a 101x1
 * strip buffer filled by a background thread. The first startSplash queues the vendor, logo and
 * title images. Later calls replay the title if it is current, or queue it if not. run animates
 * the current image for 81 frames, then loads the next queued path, and paint draws either the
 * strip or the whole image. stop ends the loop, and a newer startSplash also retires any older
 * thread.
 */
package com.bridetro.midp.games;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable
{
	Image buffer, currentImage;
	int frame=-1, offsetY;
	boolean running, firstRun=true, started=false;
	String currentPath;
	Vector queue;
	Thread thread;
	Graphics graphics;
		
	public SplashScreen(MIDlet midlet)
	{
		super();
		firstRun = true;
		queue = new Vector();
	}
	
	public void loadImage(String name)
	{
		currentImage =null;
		currentPath = name;
		System.gc();
		try
		{
			currentImage = Image.createImage(name);
		}
		catch (Exception e) {}
		// On failure frame keeps its old value, so run moves on to the next queued path.
		if (currentImage==null) return;
		frame=0;
	}
	
	public void enqueue(String name)
	{
		queue.addElement(name);
	}
	
	public void startSplash()
	{
		buffer = Image.createImage(101, 1);
		graphics = buffer.getGraphics();
		running=true;
		thread = new Thread(this);
		thread.start();
		if (firstRun)
		{
			firstRun=false;
			enqueue("/img/vendor.png");
			enqueue("/img/logo.png");
			enqueue("/img/title.png");
		}
		else
		{
			if (currentPath.equals("/img/title.png")) frame=0;
			else enqueue("/img/title.png");
		}
		System.gc();
	}
	
	
	public void stop()
	{
		running=false;
		System.gc();
	}
	
	public void run()
	{
		// startSplash replaces thread, so an older loop sees it is no longer current and exits.
		while (running && thread == Thread.currentThread())
		{		
			if (frame>-1 && frame<81) 
			{
				// offsetY falls from 80 to 0 by frame 40, then rises from 1 at frame 41 to 79 at
				// frame 80.
				if (frame<=40) offsetY = 80-frame*2;
				if (frame>40) offsetY = frame*2-81;
				// The one-pixel strip takes row offsetY of the image, and paint draws it back at
				// that row. By frame 80, paint already draws the whole image.
				graphics.drawImage(currentImage, 0, -offsetY, 0);
				repaint();
				serviceRepaints();
				sleep(12);
				frame++;
			}
			else if (queue.size()>0)
			{
				loadImage((String)queue.elementAt(0));
				queue.removeElementAt(0);
			}
			else sleep(500);
		}
	}
	
	public void paint(Graphics g)
	{
		if (frame>-1 && frame<80) 
		{
			g.drawImage(buffer, 0, offsetY, 0);
		}
		else if(currentImage!=null) g.drawImage(currentImage, 0, 0, 0);
	}
	
	void sleep(int ms)
	{
		try {Thread.sleep(ms);} catch(Exception e){}
	}
}
