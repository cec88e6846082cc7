/*
 * Loads raw bytes from resources bundled with the MIDlet's class and turns them into Siemens
 * ExtendedImage pictures, one bit per pixel. loadImage wraps createExtendedImage, which wraps
 * loadRaw. Open and read errors are only printed, so the caller still gets a buffer, possibly left
 * zero-filled.
 */
package com.bridetro.midp.games;

import com.siemens.mp.game.ExtendedImage;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ResourceLoader 
{
	public static byte [] loadRaw(MIDlet midlet, String name, int size)
	{
		InputStream i = midlet.getClass().getResourceAsStream(name);
		byte b[] = new byte[size];
		// One read call may fill fewer bytes than the array holds, and the rest stay zero. A
		// missing resource gives a null stream, and the exception that causes is caught here.
		try {i.read(b); i.close();}
		catch (Exception e) { System.out.println("loadRAW :"+e); }
		return b;
	}
	public static void loadRawInto(MIDlet midlet, String name, byte b[])
	{
		InputStream i = midlet.getClass().getResourceAsStream(name);
		try {i.read(b); i.close();}
		catch (Exception e) { System.out.println("loadRAW :"+e); }
	}
	
	public static ExtendedImage createExtendedImage(MIDlet midlet, String name, int w, int h)
	{
		ExtendedImage img = new ExtendedImage(Image.createImage(w, h));
		// The size is w*h/8 bytes, one bit per pixel, so a 96x64 image reads 768 bytes.
		img.setPixels(loadRaw(midlet, name, w*h/8), 0, 0, w, h);
		return img;
	}
	
	public static Image loadImage(MIDlet midlet, String name, int w, int h)
	{
		return createExtendedImage(midlet, name, w, h).getImage();
	}
}
