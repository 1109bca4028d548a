/*
 * Runs the screen sequence on its own thread: run loops forever, builds the screen that the static
 * currentScreen selects, and blocks in that screen's runLoop until it returns. Whatever
 * currentScreen holds at that point picks the next screen, and menuOption is passed on to the game
 * view.
 */
package com.fenvinix.title;

import javax.microedition.lcdui.Graphics;

import unnamed.GameView;

public final class ScreenRunner implements Runnable
{
	private boolean stopped;
	private TitleCanvas canvas;
	private Graphics graphics;
	
	public static int currentScreen;
	public static int menuOption = 0;
	
	
	public ScreenRunner(TitleCanvas c, Graphics g)
	{
		this.canvas = c;
		this.graphics = g;
		// In compact mode the first screen is the title screen (2) instead of the intro (0), and
		// the volume starts at 4.
		if(this.canvas.compactMode) {
			ScreenRunner.currentScreen = 2;
			TitleCanvas.volume = 4;
		}
	}
	
	public final void start()
	{
		this.stopped = false;
		
		new Thread(this).start();
	}
	
	public final void run()
	{
		while (true)
			{
			switch (this.currentScreen)
			{
				case 0: // intro screen
					new IntroScreen(this.canvas, this.graphics).runLoop();
				break;
				case 1: // options screen
					new OptionsScreen(this.canvas, this.graphics).runLoop();
				break;
				case 2: // title screen
					new TitleScreen(this.canvas, this.graphics).runLoop();
				break;
				case 3: // game view
					new GameView(this.canvas, this.graphics, this.menuOption).runLoop();
				break;
			}
			
			System.gc();
			
			try
			{
				Thread.sleep(0);
			}
			catch (InterruptedException ie)
			{
			}
		}
	}
}
