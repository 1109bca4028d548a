/*
 * Entry point: the first startApp call launches a GameView thread and bumps startCount, and each
 * later call builds the title canvas once and keeps it for further resumes.
 */
package com.fenvinix.title;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

public class GameMidlet extends MIDlet {
	private TitleCanvas canvas;
	/**
	 * TitleScreen exits and opens links through this, so registerInstance must run first.
	 */
	public static GameMidlet instance;
	public static int startCount = 0;

	public void startApp() {
		if (startCount == 0) {
			new GameView(this, 0, 0, 0).startThread();
			startCount++;
		} else {
			initDisplay();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void registerInstance() {
		instance = this;
	}

	public void initDisplay() {
		if (canvas == null) {
			canvas = new TitleCanvas(Display.getDisplay(this));
		}
	}

	public void registerInstanceAgain() {
		registerInstance();
	}

	public void resumeDisplay() {
		initDisplay();
	}
}
