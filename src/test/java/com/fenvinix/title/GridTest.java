package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import unnamed.BuildingPlacer;
import unnamed.GameView;
import unnamed.MapData;

public class GridTest
{
	private static boolean onCell()
	{
		// A gridX below 0 fails at once; otherwise the cell must be a building cell in layout.
		return BuildingPlacer.gridX >= 0 && MapData.layout[BuildingPlacer.gridY][BuildingPlacer.gridX] != 0;
	}

	@Test
	public void cursorMovesOnCellsPointerShowsMessages() throws Exception
	{
		Harness.start();
		Harness.toTitleMenu(false);
		assertEquals(0, TitleCanvas.getVolume());
		Harness.newGame();

		// a fresh grid: only the shops and the locked cells are marked
		assertEquals(-1, MapData.tiles[10][18]);
		assertEquals(-2, MapData.tiles[4][12]);
		assertEquals(-3, MapData.tiles[0][8]);
		assertEquals(0, MapData.tiles[6][6]);
		// The cursor starts on floor 1's first cell, row 0, column 8.
		assertEquals(8, BuildingPlacer.gridX);
		assertEquals(0, BuildingPlacer.gridY);

		// every move lands on one of the 28 cells, and all four directions move
		Harness.press(-3);
		// Left from 0,8 jumps to the nearest cell, 4,4, rather than moving by one column.
		assertEquals(4, BuildingPlacer.gridX);
		assertEquals(4, BuildingPlacer.gridY);
		Harness.press(-2);
		assertEquals(6, BuildingPlacer.gridX);
		assertEquals(6, BuildingPlacer.gridY);

		// free land opens the pointer menu; an entry that is not for free land shows its message
		Harness.press(-5);
		assertTrue(BuildingPlacer.selecting);
		Thread.sleep(400);
		Harness.press(-3);
		Harness.press(-5);
		assertEquals(6, GameView.popupCode);
		Harness.press(-7); // back closes the menu
		assertTrue(!BuildingPlacer.selecting);
		// a locked cell shows message 0
		Harness.press(-1);
		assertEquals(4, BuildingPlacer.gridX);
		Harness.press(-5);
		assertEquals(0, GameView.popupCode);
		assertTrue(!BuildingPlacer.selecting);
		Harness.press(-4);
		assertEquals(8, BuildingPlacer.gridX);
		assertEquals(0, BuildingPlacer.gridY);
		int[] keys = { -1, -2, -3, -4 };
		// A fixed seed keeps the 80 random moves the same on every run.
		Random random = new Random(7);
		for (int i = 0; i < 80; i++)
		{
			Harness.canvas.keyPressed(keys[random.nextInt(4)]);
			// keyPressed is called directly, so this pause does the job of press's wait.
			Thread.sleep(60);
			assertTrue(BuildingPlacer.gridY + "," + BuildingPlacer.gridX, onCell());
		}

	}
}
