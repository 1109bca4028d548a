package com.fenvinix.title;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameView;

/**
 * Starts the MIDlet headless in MicroEmulator behind the start-up check, as design.md says: the
 * splash's results are set here, the check itself still refuses.
 */
final class Harness
{
	static TitleCanvas canvas;

	/**
	 * Every static is set before Headless.main starts the MIDlet.
	 */
	static void start() throws Exception
	{
		// Java's first synthesizer on a machine writes its sound bank cache, which takes seconds:
		// done here, so the screens don't lose the keys sent meanwhile
		MidiSystem.getSynthesizer().getDefaultSoundbank();
		set(GameView.class, "started", new Integer(1));
		// Twenty entries of "0", so any text index from 0 to 19 finds a string.
		String[] texts = new String[20];
		for (int i = 0; i < texts.length; i++)
			texts[i] = "0";
		set(GameView.class, "textTable", texts);
		GameMidlet.startCount = 1;
		// The system class loader makes the game's statics the same ones the tests read and write.
		// The device is 240 by 320.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"com.fenvinix.title.GameMidlet" });
		GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		midlet.registerInstanceAgain();
		midlet.resumeDisplay();
		canvas = (TitleCanvas) get(midlet, GameMidlet.class, "canvas");
	}

	/** From the sound prompt (sound on or off) to a title menu that takes keys. */
	static void toTitleMenu(boolean soundOn) throws Exception
	{
		// Screen 1 is the sound prompt. Down moves to the second option, sound off.
		waitFor(() -> ScreenRunner.currentScreen == 1, 5);
		if (!soundOn)
			press(-2);
		press(-5);
		waitFor(() -> ScreenRunner.currentScreen == 2, 5);
		Thread.sleep(1000);
		press(-6); // ends the title's idle loop; the menu follows
		Thread.sleep(1000);
	}

	/** From the title menu through the five teach pages into a new game. */
	static void newGame() throws Exception
	{
		press(-5);
		for (int i = 0; i < 5; i++)
			press(-6);
		waitFor(() -> ScreenRunner.currentScreen == 3, 5);
		Thread.sleep(1000);
	}

	/** Opens the in-game menu and moves to an entry: 1 close, 2 save, 3 volume, 4 quit. */
	static void menu(int entry) throws Exception
	{
		// Each up press moves one entry on, so entry n takes n - 1 presses.
		press(-6);
		Thread.sleep(700);
		for (int i = 1; i < entry; i++)
			press(-1);
	}

	static void save() throws Exception
	{
		menu(2);
		press(-5);
		Thread.sleep(1500);
		press(-5); // closes the save dialog
		// Down moves from save back to entry 1.
		press(-2);
		press(-5); // back to entry 1: closes the menu
		Thread.sleep(700);
	}

	/** Quits through the in-game menu: its dialog starts on "no"; right, then select. */
	static void quit() throws Exception
	{
		menu(4);
		press(-5);
		Thread.sleep(700);
		press(-4);
		press(-5);
		assertTrue(waitFor(() -> ScreenRunner.currentScreen == 2, 5));
	}

	static void continueGame() throws Exception
	{
		Thread.sleep(1000);
		// As in toTitleMenu, -6 ends the title's idle loop. Down and select then pick the second
		// title entry.
		press(-6);
		Thread.sleep(1000);
		press(-2);
		press(-5);
		assertTrue(waitFor(() -> ScreenRunner.currentScreen == 3, 5));
		Thread.sleep(1000);
	}

	static void set(Class c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The null target means only static fields can be set this way.
		f.set(null, value);
	}

	static Object get(Object o, Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Presses a key and gives the screen loop time to read it. */
	static void press(int key) throws Exception
	{
		canvas.keyPressed(key);
		// 150 ms spans several 33 ms frames, so the screen loop reads the key before the next
		// press.
		Thread.sleep(150);
	}

	/** Waits until the condition holds, up to the given seconds. */
	static boolean waitFor(Condition c, int seconds) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end)
		{
			if (c.holds())
				return true;
			Thread.sleep(50);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		return c.holds();
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}
}
