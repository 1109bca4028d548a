/*
 * Drives the MIDlet from start-up through the intro, the sound prompt with sound on and the title
 * menu into a new game. It checks the saved sound record, and checks that the new game resets
 * state the test changed beforehand.
 */
package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameView;
import unnamed.MapData;

public class NewGameTest
{
	@Test
	public void introPromptTitleTeachPagesIntoAFreshGame() throws Exception
	{
		Harness.start();
		assertEquals(0, ScreenRunner.currentScreen);
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 1, 5));
		Harness.toTitleMenu(true);
		RecordStore rs = RecordStore.openRecordStore("sh_RMS", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		assertEquals(100, in.readInt());
		assertTrue(in.readBoolean());

		// These are set on purpose, so that once the new game starts, the cell must read 0 again
		// and the reserve must read 50000.
		MapData.tiles[6][6] = 100;
		GameView.reserve = 7;
		Harness.press(-5);
		for (int i = 0; i < 4; i++)
			Harness.press(-4);
		assertEquals(2, ScreenRunner.currentScreen); // still on the last teach page
		// The fifth press leaves the teach pages.
		Harness.press(-4);
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 3, 5));
		Thread.sleep(1000);
		assertEquals(0, ScreenRunner.menuOption);
		assertEquals(0, MapData.tiles[6][6]);
		assertEquals(50000, GameView.reserve);
	}
}
