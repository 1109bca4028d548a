/*
 * Shows the credits picture centred on a black full-screen canvas, redrawn about every 33 ms,
 * until a key read matches one of four codes. The constructor loads the image and sets full-screen
 * mode. runLoop then blocks its caller, and each pass polls keys, clears, draws and sleeps.
 */
package com.fenvinix.title;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the credits picture until select or a soft key is pressed; the title screen then goes on.
 */
public final class CreditsScreen
{
	private TitleCanvas canvas;
	private Graphics graphics;
	private Image picture;
	private long frameDelay;
	private boolean finished;

	public CreditsScreen(TitleCanvas canvas, Graphics graphics)
	{
		this.canvas = canvas;
		this.graphics = graphics;
		this.canvas.setFullScreenMode(true);
		this.frameDelay = 33;
		try
		{
			this.picture = Image.createImage("/images/credits.png");
		}
		catch (Exception e)
		{
			System.err.println("Failed loading images!");
		}
	}

	public final void runLoop()
	{
		while (!this.finished)
		{
			switch (this.canvas.getKeyStates())
			{
				// Only an exact match with one of these four values ends the loop, and the frame
				// is still drawn once more before it stops.
				case -5:
				case -6:
				case -7:
				case 53:
					this.finished = true;
				break;
			}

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
	}
}
