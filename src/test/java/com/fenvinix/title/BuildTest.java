package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BuildingPlacer;
import unnamed.GameView;
import unnamed.MapData;

public class BuildTest
{
	private static int shown; // the item the purchase panel opens on: it keeps the last choice

	/**
	 * row * 100 + col folds the cell into one number for a readable failure message; this works
	 * because columns stay below 100.
	 */
	private static void at(int row, int col)
	{
		assertEquals(row + "," + col, row * 100 + col, BuildingPlacer.gridY * 100 + BuildingPlacer.gridX);
	}

	/** Opens the pointer on free land, picks the purchase entry and buys the item. */
	static void buy(int side, int item) throws Exception
	{
		// Select opens the pointer menu. The pause lets the menu appear before down moves to the
		// purchase entry.
		Harness.press(-5);
		Thread.sleep(400);
		Harness.press(-2);
		Harness.press(-5);
		assertTrue(BuildingPlacer.popupShown);
		// The panel needs time to open before it takes keys.
		Thread.sleep(700);
		// The right wing's panel is assumed to open on item 0. Down steps through three items and
		// wraps.
		int current = side == 0 ? shown : 0;
		for (; current != item; current = (current + 1) % 3)
			Harness.press(-2);
		if (side == 0)
			shown = item;
		Harness.press(-5);
	}

	@Test
	public void buyEachSizeBuildEarnSellAndVisitors() throws Exception
	{
		Harness.start();
		Harness.toTitleMenu(true);
		Harness.newGame();
		Harness.press(-3);
		Harness.press(-2);
		at(6, 6);

		int reserve = GameView.reserve;
		buy(0, 0);
		// The head of a size-1 building of item 0 reads 100.
		assertEquals(100, MapData.tiles[6][6]);
		assertEquals(reserve - MapData.prices[0][0], GameView.reserve);
		assertTrue(!BuildingPlacer.popupShown && !BuildingPlacer.selecting);

		Harness.press(-2);
		at(8, 8);
		buy(0, 1);
		assertEquals(201, MapData.tiles[8][8]);
		// A size-2 building marks the next diagonal cell, two rows and two columns on, with -5.
		assertEquals(-5, MapData.tiles[10][10]);

		Harness.press(-2);
		Harness.press(-2);
		at(12, 12);
		buy(0, 2);
		assertEquals(302, MapData.tiles[12][12]);
		assertEquals(-5, MapData.tiles[14][14]);
		// A size-3 building adds -6 on its third cell.
		assertEquals(-6, MapData.tiles[16][16]);
		reserve -= MapData.prices[0][0] + MapData.prices[0][1] + MapData.prices[0][2];
		assertEquals(reserve, GameView.reserve);

		// too little money: message 12, nothing bought
		Harness.press(-3);
		at(16, 8);
		// 100 is below every price, so this buy must fail.
		GameView.reserve = 100;
		buy(1, 0);
		assertEquals(12, GameView.popupCode);
		assertEquals(0, MapData.tiles[16][8]);
		Harness.press(-7);
		Harness.press(-7);
		GameView.reserve = reserve;
		buy(1, 0);
		// Cell 16,8 is on floor 3, the right wing, so side 1 prices apply.
		assertEquals(100, MapData.tiles[16][8]);
		reserve -= MapData.prices[1][0];

		// each building opens once built; the left wing counts in leftCount, the right in rightCount
		assertTrue(Harness.waitFor(() -> BuildingPlacer.leftCount == 3 && BuildingPlacer.rightCount == 1, 30));
		// visitors come once something stands, and leave at their target
		assertTrue(Harness.waitFor(() -> GameView.visitorCount > 0, 5));
		// An array, so the lambda can carry the previous count from one poll to the next.
		final int[] last = { GameView.visitorCount };
		assertTrue(Harness.waitFor(() -> {
			int now = GameView.visitorCount, was = last[0];
			last[0] = now;
			return now < was;
		}, 60));
		// open buildings earn
		int before = reserve;
		assertTrue(Harness.waitFor(() -> GameView.reserve > before, 20));

		// selling from the size-2 building's second cell refunds it and frees both cells
		Harness.press(-4);
		Harness.press(-1);
		at(10, 10);
		Harness.press(-5);
		Thread.sleep(400);
		Harness.press(-1); // the sell entry
		Harness.press(-5);
		Thread.sleep(700);
		int unsold = GameView.reserve;
		Harness.press(-5);
		assertEquals(0, MapData.tiles[8][8]);
		assertEquals(0, MapData.tiles[10][10]);
		assertEquals(2, BuildingPlacer.leftCount);
		// Checked with >= because income may arrive between reading unsold and the sale.
		assertTrue(GameView.reserve >= unsold + MapData.sellValues[0][1]);

		// the info panel opens on a building and closes back to the pointer menu
		Harness.press(-1);
		Harness.press(-1);
		at(6, 6);
		Harness.press(-5);
		Thread.sleep(400);
		Harness.press(-3); // the info entry
		Harness.press(-5);
		assertTrue(BuildingPlacer.popupShown);
		Thread.sleep(700);
		Harness.press(-5);
		assertTrue(!BuildingPlacer.popupShown && BuildingPlacer.selecting);
	}
}
