/*
 * Keeps the intro picture centred on a black full-screen canvas for up to two seconds, redrawn
 * about every 33 ms, and stops early on any nonzero key state. Either way, runLoop then sets
 * ScreenRunner.currentScreen to 1, which is the value the tests wait for before the sound prompt.
 */
package com.fenvinix.title;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the intro picture for about two seconds, or until a key is pressed, then hands over to
 * the sound prompt.
 */
public final class IntroScreen
{
	private TitleCanvas canvas;
	private Graphics graphics;
	private Image picture;
	private long frameDelay;

	public IntroScreen(TitleCanvas canvas, Graphics graphics)
	{
		this.canvas = canvas;
		this.graphics = graphics;
		this.canvas.setFullScreenMode(true);
		this.frameDelay = 33;
		try
		{
			this.picture = Image.createImage("/images/intro.png");
		}
		catch (Exception e)
		{
			System.err.println("Failed loading images!");
		}
	}

	public final void runLoop()
	{
		// The deadline is fixed once, so slow frames mean fewer frames rather than a longer wait:
		// 2000 ms at 33 ms per pass is at most about 60 frames.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end)
		{
			if (this.canvas.getKeyStates() != 0)
				break;

			this.graphics.setColor(0, 0, 0);
			this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
			if (this.picture != null)
				this.graphics.drawImage(this.picture, this.canvas.getWidth() / 2, this.canvas.getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			this.canvas.flushGraphics();

			try
			{
				Thread.sleep(this.frameDelay);
			}
			catch (InterruptedException exception)
			{
			}
		}
		ScreenRunner.currentScreen = 1;
	}
}
