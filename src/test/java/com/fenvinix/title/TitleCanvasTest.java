package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleCanvasTest
{
	/**
	 * The volume record is an int level then a boolean, written over record 1, which must already
	 * exist.
	 */
	private static void saveVolume(int volume) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(volume);
		out.writeBoolean(true);
		RecordStore rs = RecordStore.openRecordStore("sh_RMS", true);
		rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
	}

	@Test
	public void keyLayoutVolumeRestoreAndCompactMode() throws Exception
	{
		Harness.start();
		// key layout 1: -6 is down and -20 select
		java.lang.reflect.Field layout = TitleCanvas.class.getDeclaredField("keyLayout");
		layout.setAccessible(true);
		layout.setInt(Harness.canvas, 1);
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 1, 5));
		Harness.press(-6);
		Harness.press(-20);
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 2, 5));
		assertEquals(0, TitleCanvas.getVolume());

		// "off" keeps the level it restored: a new start that chooses "on" plays at it
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		ScreenRunner.currentScreen = 1;
		TitleCanvas again = new TitleCanvas(display);
		again.keyPressed(-5);
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 2, 5));
		assertEquals(100, TitleCanvas.getVolume());

		// a new canvas restores the saved volume, and 100 for one out of range
		saveVolume(60);
		new TitleCanvas(display);
		assertEquals(60, TitleCanvas.getVolume());
		// 150 lies outside 0 to 100, so the canvas falls back to 100.
		saveVolume(150);
		new TitleCanvas(display);
		assertEquals(100, TitleCanvas.getVolume());

		// compact mode goes straight to the title at volume 4
		Harness.canvas.compactMode = true;
		ScreenRunner.currentScreen = 0;
		// Building the runner with compact mode set moves the screen at once.
		new ScreenRunner(Harness.canvas, null);
		assertEquals(2, ScreenRunner.currentScreen);
		assertEquals(4, TitleCanvas.getVolume());
	}
}
