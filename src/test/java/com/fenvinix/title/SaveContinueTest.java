/*
 * Plays one game through the shared harness: it starts a new game, moves the cursor with the menu
 * open and closed, buys a building, and changes the volume from inside the game. It then sets
 * reserve and both unlocks, saves, and checks the "RMS" records. After quitting, it overwrites
 * records 5 to 8 and zeroes the live state, so only a continue can bring the values back. A final
 * save must then write records 5 to 8 back unchanged.
 */
package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.BuildingPlacer;
import unnamed.GameView;
import unnamed.MapData;

public class SaveContinueTest
{
	/**
	 * Opens "RMS" without creating it, so the store must already exist; it returns record id
	 * decoded as a string.
	 */
	private static String record(int id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("RMS", false);
		String value = new String(rs.getRecord(id));
		rs.closeRecordStore();
		return value;
	}

	@Test
	public void menuSavesQuitsAndContinueReadsItBack() throws Exception
	{
		Harness.start();
		Harness.toTitleMenu(true);
		Harness.newGame();

		// close: the menu holds the cursor until it is closed
		Harness.menu(1);
		Harness.press(-4);
		assertEquals(8, BuildingPlacer.gridX);
		Harness.press(-5);
		Thread.sleep(700);
		Harness.press(-3);
		assertEquals(4, BuildingPlacer.gridX);
		Harness.press(-2);
		BuildTest.buy(0, 0);
		assertEquals(100, MapData.tiles[6][6]);

		// volume: the bar runs inside the game
		Harness.menu(3);
		Harness.press(-5);
		Harness.press(-3);
		assertEquals(60, TitleCanvas.getVolume());
		Harness.press(-5);
		Harness.press(-2);
		Harness.press(-2);
		Harness.press(-5);
		Thread.sleep(700);

		// Distinct values here let the checks after the continue show that the save restored them
		// rather than left them alone.
		GameView.reserve = 43210;
		GameView.stageAUnlock = 3;
		GameView.stageBUnlock = 3;
		Harness.save();
		assertEquals("43210", record(2));
		assertEquals("1", record(9));

		Harness.quit();

		RecordStore rs = RecordStore.openRecordStore("RMS", false);
		String[] values = { "1234", "2345", "12", "3" };
		for (int i = 0; i < values.length; i++)
			rs.setRecord(5 + i, values[i].getBytes(), 0, values[i].length());
		rs.closeRecordStore();
		MapData.tiles[6][6] = 0;
		GameView.reserve = 0;
		GameView.stageAUnlock = 0;
		GameView.stageBUnlock = 0;

		Harness.continueGame();
		assertEquals(100, MapData.tiles[6][6]);
		assertNotNull(BuildingPlacer.buildingSprites[MapData.layout[6][6] % 100]);
		assertEquals(3, GameView.stageAUnlock);
		assertEquals(3, GameView.stageBUnlock);
		// The delta of 4321 lets the restored reserve drift up to a tenth of 43210 while the game
		// runs.
		assertEquals(43210, GameView.reserve, 43210 / 10);
		Harness.save();
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], record(5 + i));
	}
}
