package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.BuildingPlacer;
import unnamed.GameView;
import unnamed.MapData;
import unnamed.ShortArrayCodec;

/**
 * Unlocks, sales, days, upkeep and an event, on games continued from saves this test writes.
 * Incomes are set to 0 so that reserve, money and gold change only through what is tested.
 */
public class TimeTest
{
	/**
	 * Record 1 is the 32 by 24 grid; the strings follow as records 2 onward, so the first is the
	 * reserve, the fourth and fifth money and gold, the sixth and seventh day and month.
	 */
	private static void writeSave(String... records) throws Exception
	{
		short[][] grid = new short[32][24];
		// -1 marks the four shops, -2 the cells the two stages lock, and 100 the two buildings.
		int[][] marks = { { 10, 18, -1 }, { 18, 18, -1 }, { 8, 0, -1 }, { 16, 0, -1 }, { 0, 8, -3 }, { 2, 10, -3 },
				{ 4, 4, -3 }, { 24, 8, -3 }, { 26, 10, -3 }, { 22, 14, -3 }, { 4, 12, -2 }, { 6, 14, -2 },
				{ 8, 16, -2 }, { 18, 2, -2 }, { 20, 4, -2 }, { 22, 6, -2 }, { 6, 6, 100 }, { 10, 2, 100 } };
		for (int i = 0; i < marks.length; i++)
			grid[marks[i][0]][marks[i][1]] = (short) marks[i][2];
		try
		{
			// Deleting fails when no store exists; a fresh store makes the grid's record id 1.
			RecordStore.deleteRecordStore("RMS");
		}
		catch (Exception e)
		{
		}
		RecordStore rs = RecordStore.openRecordStore("RMS", true);
		byte[] bytes = ShortArrayCodec.toBytes(grid);
		rs.addRecord(bytes, 0, bytes.length);
		for (int i = 0; i < records.length; i++)
			rs.addRecord(records[i].getBytes(), 0, records[i].length());
		rs.closeRecordStore();
	}

	private static int record(int id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("RMS", false);
		int value = Integer.parseInt(new String(rs.getRecord(id)));
		rs.closeRecordStore();
		return value;
	}

	/** Opens the pointer on the shop under the cursor and picks the sale entry. */
	private static void openSale() throws Exception
	{
		Harness.press(-5);
		Thread.sleep(400);
		Harness.press(-3);
		Harness.press(-3);
		Harness.press(-5);
		Thread.sleep(700);
	}

	private static void sale(int which, int cost) throws Exception
	{
		// With incomes at 0, only the sale's cost can change the reserve.
		int reserve = GameView.reserve;
		openSale();
		if (which > 0)
			Harness.press(-2);
		Harness.press(-5);
		Harness.press(-5);
		assertEquals(reserve - cost, GameView.reserve);
	}

	@Test
	public void unlocksSalesDaysUpkeepAndAnEvent() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			Arrays.fill(MapData.reserveRate[i], 0);
			for (int mode = 0; mode < 4; mode++)
			{
				Arrays.fill(MapData.incomeRange[mode][i], 1); // a sale's roll needs a range above 0
				Arrays.fill(MapData.incomeMin[mode][i], 0);
			}
		}
		Harness.start();
		Harness.toTitleMenu(true);
		writeSave("50000", "0", "0", "50000", "50000", "30", "12", "1", "0");
		// The day check waits until 32 s after loading, just past one 30 s day.
		long loaded = System.currentTimeMillis();
		Harness.continueGame();
		assertTrue(Harness.waitFor(() -> BuildingPlacer.leftCount + BuildingPlacer.rightCount == 2, 3));

		// the money stage opens first; its panel closes on a key, then the gold stage opens
		assertTrue(Harness.waitFor(() -> GameView.stageAUnlock == 1, 2));
		assertEquals(0, MapData.tiles[4][12]);
		assertEquals(0, MapData.tiles[8][16]);
		assertEquals(0, GameView.stageBUnlock);
		Thread.sleep(300);
		Harness.press(-2);
		assertTrue(Harness.waitFor(() -> GameView.stageBUnlock == 1, 2));
		assertEquals(0, MapData.tiles[18][2]);
		Thread.sleep(300);
		Harness.press(-2);
		assertEquals(8, BuildingPlacer.gridX); // the keys only closed the panels

		// the stage popup opens and closes on the left soft key, and holds the cursor meanwhile
		Thread.sleep(300);
		Harness.press(-7);
		Harness.press(-4);
		assertEquals(8, BuildingPlacer.gridX);
		Harness.press(-7);
		Harness.press(-2);
		assertEquals(10, BuildingPlacer.gridX);

		// a sale on all four shops costs its price and ends after 150 s
		for (int i = 0; i < 4; i++)
			Harness.press(-2);
		assertEquals(18, BuildingPlacer.gridX);
		assertEquals(10, BuildingPlacer.gridY);
		sale(0, MapData.saleCosts[0][0]);
		assertEquals(401, MapData.tiles[10][18]);
		assertEquals(401, MapData.tiles[16][0]);
		// Timestamps count seconds, so moving this one back 150 ends the sale without waiting.
		BuildingPlacer.timestamps[0] -= 150;
		assertTrue(Harness.waitFor(() -> MapData.tiles[16][0] == -1, 2));
		assertEquals(-1, MapData.tiles[10][18]);
		assertTrue(Harness.waitFor(() -> GameView.salesEnded, 2)); // set after a System.gc() in the game thread

		// its message holds the next select, which only dismisses it
		Thread.sleep(200);
		Harness.press(-5);
		assertTrue(!GameView.salesEnded && !BuildingPlacer.selecting);

		// a sale on one shop
		sale(1, MapData.saleCosts[1][0]);
		assertEquals(404, MapData.tiles[10][18]);
		assertEquals(-1, MapData.tiles[18][18]);
		BuildingPlacer.timestamps[1] -= 150;
		assertTrue(Harness.waitFor(() -> MapData.tiles[10][18] == -1, 2));
		assertTrue(Harness.waitFor(() -> GameView.salesEnded, 2));

		// 30 s make a day; day 30 of month 12 rolls over to 1/1
		Thread.sleep(Math.max(0, loaded + 32000 - System.currentTimeMillis()));
		Harness.save();
		assertEquals(1, record(7));
		assertEquals(1, record(8));

		// quit; a new game locks the money stage's cells again
		for (int i = 0; i < 2; i++)
			for (int mode = 0; mode < 4; mode++)
				Arrays.fill(MapData.incomeRange[mode][i], 0);
		Harness.quit();
		Thread.sleep(1000);
		Harness.press(-6);
		Thread.sleep(1000);
		Harness.newGame();
		assertEquals(0, GameView.stageAUnlock);
		assertEquals(-2, MapData.tiles[4][12]);
		assertEquals(-2, MapData.tiles[6][14]);
		assertEquals(-2, MapData.tiles[8][16]);
		assertEquals(0, MapData.tiles[4][14]);

		// quit, and continue a game on day 6 with no incomes at all, and visitors only out of day
		// phase 2, the one a game starts in
		Harness.quit();
		writeSave("40000", "1", "1", "1234", "2345", "6", "1", "1", "0");
		// Phase 2 then sends no visitors, so the count stays 0 until the phase changes.
		for (int level = 0; level < 8; level++)
			MapData.visitorCounts[level][2] = 0;
		Harness.continueGame();
		long continued = System.currentTimeMillis();

		// the volume screen holds the game past the phase's 10 s; the phase still moves on after it
		Harness.menu(3);
		Harness.press(-5);
		// 12.5 s after continuing is past the 10 s phase while the volume screen is still open.
		Thread.sleep(Math.max(0, continued + 12500 - System.currentTimeMillis()));
		assertEquals(0, GameView.visitorCount);
		Harness.press(-5);
		Harness.press(-2);
		Harness.press(-2);
		Harness.press(-5);
		assertTrue(Harness.waitFor(() -> GameView.visitorCount > 0, 5));

		// day 7 ends the week: once its message is gone, each building's upkeep is charged
		assertTrue(Harness.waitFor(() -> GameView.weekPassed, 35));
		int reserve = GameView.reserve;
		// Clearing the flag ends the week's message; upkeep for the one building on each side
		// follows.
		GameView.weekPassed = false;
		Thread.sleep(300);
		assertEquals(reserve - MapData.upkeepCost[0][0] - MapData.upkeepCost[1][0], GameView.reserve);

		// an event comes 60 s after the start; answer 1 is chosen, shown, then applied
		final int[] ticks = { GameView.actionTicks };
		assertTrue(Harness.waitFor(() -> {
			int now = GameView.actionTicks, was = ticks[0];
			ticks[0] = now;
			return now < was;
		}, 60));
		Thread.sleep(1000);
		Harness.press(-2);
		Harness.press(-5);
		Thread.sleep(300);
		reserve = GameView.reserve;
		Harness.press(-5);
		int change = GameView.reserve - reserve;
		Thread.sleep(1000);
		Harness.save();
		// Changes against the saved 1234 and 2345.
		int money = record(5) - 1234, gold = record(6) - 2345;
		boolean matched = false;
		// Answer 1 fits if one of its 32 entries gives this reserve change and the money or gold
		// change.
		for (int e = 0; e < 32; e++)
			matched |= MapData.eventTable[0][1][e] == change
					&& (money == MapData.eventTable[1][1][e] || gold == MapData.eventTable[1][1][e]);
		assertTrue("reserve " + change + ", money " + money + ", gold " + gold, matched);
	}
}
