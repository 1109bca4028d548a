package com.fenvinix.title;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import unnamed.GameView;

/**
 * Full-screen game canvas that loads layout settings, restores the saved volume and hands drawing
 * to a ScreenRunner thread; key codes reaching screens are normalised by getKeyStates.
 */
public final class TitleCanvas extends GameCanvas
{
	/**
	 * Shared by every screen; kept in 0..100 by setVolume and by the range check on load.
	 */
	static int volume = 100;
	private int lastKey;
	private int repeatCounter = 0;
	private int keyLayout = 0;
	private static Display display;
	private Graphics graphics;
	
	//set by loadSettings();
	public static int gameWidth = 240;
	public static int gameHeight = 273;
	public String menuLabels[] = {"DEFAULT"};
	public String optionLabels[] = {"DEFAULT"};
	public int boxWidth = 162;
	public int boxHeight = 71;
	public int iconWidth = 16;
	public int iconHeight = 29;
	public int padding = 14;
	public int spacing = 6;
	public boolean compactMode = false;
	
	//for centering the game screen
	public static short offsetY;
	public static short offsetX;

	private static String recordStoreName = "sh_RMS";

	public TitleCanvas(Display display)
	{
		// false keeps keyPressed and keyRepeated events coming, which getKeyStates relies on.
		super(false);
		this.display = display;
		// Must run before the offsets below and before ScreenRunner starts, since both read
		// gameWidth, gameHeight and compactMode.
		this.loadSettings();
		this.display.setCurrent(this);
		
		// Full screen first: a host may replace the off-screen buffer when the canvas size
		// changes, and a Graphics taken before would draw into the old one.
		this.setFullScreenMode(true);
		this.graphics = this.getGraphics();

		RecordStore rs = null;
		try {
			rs = openRecordStore(recordStoreName);
			// Record 1 holds an int volume followed by a boolean; any missing store or short
			// record lands in the catch, which closes the store, and keeps volume at 100.
			byte[] data = rs.getRecord(1); // get data

			DataInputStream optionIn = new DataInputStream(
					new ByteArrayInputStream(data));

			volume = optionIn.readInt();
			if (volume > 100 || volume < 0)
				volume = 100;
			// The boolean is read to advance past it; its value is not used here.
			optionIn.readBoolean();
			optionIn.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		
		//run screen thread
		new ScreenRunner(this, this.graphics).start();
		
		//screen offsets
		this.offsetY = (short)((this.getHeight() - this.gameHeight) / 2);
		this.offsetX = (short)((this.getWidth() - this.gameWidth) / 2);
	}
	
	/**
	 * Reads the "/set" resource in a fixed field order; with no resource every field keeps its
	 * default. A read error part way leaves earlier fields changed and later ones at their
	 * defaults.
	 */
	private void loadSettings()
	{
	    InputStream in = GameView.openResource(getClass(), "/set");
	    if(in == null)
	    	return;
	    DataInputStream settings = new DataInputStream(in);
	    try
	    {
	    	this.compactMode = settings.readBoolean();
			this.keyLayout = settings.readInt();
			this.gameWidth = settings.readInt();
			this.gameHeight = settings.readInt();
			// Each label list is an int count followed by that many UTF strings; a count of 0
			// gives an empty array.
			int labels = settings.readInt(); //menu labels
			this.menuLabels = new String[labels];
			for(int i=0; i < labels; i++)
				menuLabels[i] = settings.readUTF();
			labels = settings.readInt(); //options labels
			this.optionLabels = new String[labels];
			for(int i=0; i < labels; i++)
				optionLabels[i] = settings.readUTF();
			this.boxWidth = settings.readInt();
			this.boxHeight = settings.readInt();
			this.iconWidth = settings.readInt();
			this.iconHeight = settings.readInt();
			this.padding = settings.readInt();
			this.spacing = settings.readInt();
			in.close();
			settings.close();
	    }
	    catch(IOException e) {
	    	System.err.println("read screen size error!!");
	    	e.printStackTrace();
	    }
	}
	
	protected final synchronized void keyPressed(int keyCode)
	{
        lastKey = keyCode;
	}

	protected final synchronized void keyRepeated(int keyCode) {
		lastKey = keyCode;
	}

	/**
	 * Returns one key per call and clears it, so a press is consumed by a single reader; the key
	 * methods share the lock, so a press that comes between the read and the clear is kept.
	 */
	public final synchronized int getKeyStates()
	{
		int keyCode = lastKey;
		lastKey = 0;
		
		boolean doRepeat = false;

		// The counter is post-incremented, so the very first call returns the raw code without
		// remapping; every later call remaps.
		if(repeatCounter++ > 0)
		{
			// lastKey was cleared above, so this test is never true.
			if(lastKey != 0)
				repeatCounter = 0;
			doRepeat = true;
		}

		if (doRepeat)
		{
			// keyLayout picks how this handset's codes map onto the common set: -7 left soft, -6
			// right soft, -5 select, -4 right, -3 left, -2 down, -1 up.
			if(this.keyLayout == 0)
			{
				switch (keyCode)
				{
					case -7:// LEFT_SOFT key
						return -7;
					case -6:// RIGHT_SOFT key
						return -6;
					case -5:// SELECT key
						return -5;
					case -4: // move right key
						return -4;
					case -3: // move left key
						return -3;
					case -2: // move down key
						return -2;
					case -1: // move up key
						return -1;
				}
			}
			else if(this.keyLayout == 1)
			{
				switch (keyCode)
				{
					case -22:// LEFT_SOFT key
						return -7;
					case -21:// RIGHT_SOFT key
						return -6;
					case -20:// SELECT key
						return -5;
					case -5: // move right key
						return -4;
					case -2: // move left key
						return -3;
					case -6: // move down key
						return -2;
					case -1: // move up key
						return -1;
				}
			}
			else if(this.keyLayout==2)
			{
				switch (keyCode)
				{
					case -22:// LEFT_SOFT key
						return -7;
					case -21:// RIGHT_SOFT key
						return -6;
					case -5:// SELECT key
						return -5;
					case -4: // move right key
						return -4;
					case -3: // move left key
						return -3;
					case -2: // move down key
						return -2;
					case -1: // move up key
						return -1;
				}
			}
			else if(this.keyLayout==3)
			{
				switch (keyCode)
				{
					case -7:// LEFT_SOFT key
						return -6;
					case -6:// RIGHT_SOFT key
						return -7;
					case -5:// SELECT key
						return -5;
					case -4: // move right key
						return -4;
					case -3: // move left key
						return -3;
					case -2: // move down key
						return -2;
					case -1: // move up key
						return -1;
				}
			}
			else if(this.keyLayout==4)
			{
				switch (keyCode)
				{
					case -11:// LEFT_SOFT key
						return -7;
					case -10:// RIGHT_SOFT key
						return -6;
					case -5:// SELECT key
						return -5;
					case -4: // move right key
						return -4;
					case -3: // move left key
						return -3;
					case -2: // move down key
						return -2;
					case -1: 
						return -1;
				}
			}
			// number, star and pound keys pass through unchanged
			switch (keyCode)
			{
				case 48 :
					return Canvas.KEY_NUM0;
				case 49 :
					return Canvas.KEY_NUM1;
				case 50 :
					return Canvas.KEY_NUM2;
				case 51 :
					return Canvas.KEY_NUM3;
				case 52 :
					return Canvas.KEY_NUM4;
				case 53 :
					return Canvas.KEY_NUM5;
				case 54 :
					return Canvas.KEY_NUM6;
				case 55 :
					return Canvas.KEY_NUM7;
				case 56 :
					return Canvas.KEY_NUM8;
				case 57 :
					return Canvas.KEY_NUM9;
				case 35 :
					return Canvas.KEY_POUND;
				case 42 :
					return Canvas.KEY_STAR;
			}
		}
		// Codes no layout matches are returned unchanged.
		return keyCode;
	}

	/**
	 * Set the volume level to anywhere from 0 to 100
	 * @param vol int
	 */
	public static boolean setVolume(int vol)
	{
		if(vol > 100 || vol < 0)
			return false;
		else
			TitleCanvas.volume = vol;
		
		return true;
	}
	
	public static int getVolume()
	{
		return TitleCanvas.volume;
	}
	
	
	/**
	 *
	 * @param stroreName
	 *            String
	 * @return RecordStore
	 */
	private static RecordStore openRecordStore(String stroreName) {
		RecordStore rs = null;
		// Names longer than 32 characters give null, as does an open failure, so callers must
		// handle null.
		if (stroreName.length() > 32) {
			return null;
		}
		try {
			rs = RecordStore.openRecordStore(stroreName, true);
		} catch (Exception e) {
			System.err.println("Open RMS error !");
		}
		return rs;
	}
	
	public static boolean recordStoreExists()
	{
		String[] recordStores = RecordStore.listRecordStores();
		if(recordStores == null)
			return false;
		
		for(int i=0; i < recordStores.length; i++)
			if(recordStores[i].equals(TitleCanvas.recordStoreName))
				return true;
		
		return false;
	}
}
