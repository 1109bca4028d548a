/*
 * Shows and edits the volume as five bar segments beside an icon, drawn through the shared
 * TitleCanvas and its Graphics. The constructor loads the icon and a five-frame bar strip, and
 * turns the stored 0–100 volume into a level from 0 to 4. runLoop then reads one key per frame and
 * steps the level, writes level*20 back to TitleCanvas and tells the listener. It keeps going
 * until select or 5 is pressed.
 */
package com.fenvinix.title;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.VolumeListener;

public final class VolumeBar
{
	private VolumeListener listener;
	private short level;
	private int mode; //selects where the icon is placed
	private Sprite iconSprite;
	private Sprite barSprite;

	private TitleCanvas canvas;
	private Graphics graphics;

	//frame rate control
	private long frameDelay;
	private boolean finished;

	public VolumeBar(TitleCanvas canvas, Graphics graphics, VolumeListener listener, int mode)
	{
		this.canvas = canvas;
		this.graphics = graphics;
		this.listener = listener;
		this.mode = mode;
		this.canvas.setFullScreenMode(true);

		//about 30 fps
		this.frameDelay = (long)(1000D/30.3D);

		try
		{
			Image img = Image.createImage("/images/volume.png");
			this.iconSprite = new Sprite(img);
			
			img = Image.createImage("/images/volume_bar.png");
			// The bar image is a strip of five equal-width frames, one per segment, so segment i
			// is drawn with frame i.
			this.barSprite = new Sprite(img, img.getWidth()/5, img.getHeight());
			
			System.gc();
		}
		catch (IOException e) {
			System.err.println("Failed loading images!");
		}

		// Each level spans 20 volume points: a stored 60 gives level 3, while 100 gives 5, which
		// is out of range and becomes 4.
		this.level = (short)(TitleCanvas.getVolume() / 20);
		if(this.level >= 5 || this.level < 0)
			this.level = 4;

		if(this.mode == 0)
			this.iconSprite.setPosition(20, (this.canvas.getHeight() - this.canvas.gameHeight) / 2 + 200);
		else
			this.iconSprite.setPosition(55, (this.canvas.getHeight() - this.canvas.gameHeight) / 2 + 148);
	}


	public final void runLoop()
	{
		while(!finished)
		{
			switch (this.canvas.getKeyStates())
			{
				case -3:
				case Canvas.KEY_NUM4:
					this.level--;
					if(level < 0)
						this.level = 0;
					TitleCanvas.setVolume(level * 20);
					this.listener.onVolumeChanged(TitleCanvas.getVolume());
				break;
				case -4:
				case Canvas.KEY_NUM6:
					this.level++;
					if(level > 4)
						this.level = 4;
					TitleCanvas.setVolume(level * 20);
					this.listener.onVolumeChanged(TitleCanvas.getVolume());
				break;
				case -5:
				case Canvas.KEY_NUM5:
					this.finished = true;
				break;
			}

			Graphics g = this.graphics;
			this.iconSprite.paint(g);

			// Clears all five segments' places first, so a lowered level drops its upper ones.
			g.setColor(0, 0, 0);
			g.fillRect(this.iconSprite.getX()+21, this.iconSprite.getY()+7, 5 * (this.barSprite.getWidth()+1), this.barSprite.getHeight());

			// Segments 0 through level are drawn, so level 0 still shows one segment and level 4
			// shows all five.
			for(int i=0; i <= this.level; i++)
			{
				this.barSprite.setFrame(i);
				this.barSprite.setPosition(this.iconSprite.getX()+21+(i * (this.barSprite.getWidth()+1)), this.iconSprite.getY()+7);
				this.barSprite.paint(g);
			}

			this.canvas.flushGraphics();
			
				try {
					Thread.sleep(this.frameDelay);
				}
				catch(InterruptedException exception) {
				}
		}
	}
}
