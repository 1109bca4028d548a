package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import org.junit.Test;

public class DataTest
{
	@Test
	public void layoutHasEachSlotOnceOnItsFloorsDiagonal()
	{
		int[] seen = new int[25];
		for (int row = 0; row < MapData.layout.length; row++)
			for (int col = 0; col < MapData.layout[0].length; col++)
			{
				int cell = MapData.layout[row][col];
				if (cell == 0)
					continue;
				int floor = cell / 100;
				assertEquals(row + "," + col, new int[] { 8, 0, -8, -16 }[floor - 1], col - row);
				if (cell == 105 || cell == 212 || cell == 319 || cell == 424)
					continue;
				seen[cell % 100]++;
				assertEquals(cell % 100 < 12, floor <= 2);
			}
		for (int slot = 0; slot < 24; slot++)
			assertEquals("slot " + slot, 1, seen[slot]);
	}

	@Test
	public void itemTablesFitTheirReaders()
	{
		for (int side = 0; side < 2; side++)
		{
			for (int lv = 0; lv < 3; lv++)
				assertTrue(MapData.maxItemIndex[side][lv] < MapData.sizes[side].length);
			for (int item = 0; item < MapData.sizes[side].length; item++)
			{
				assertTrue(MapData.sizes[side][item] >= 1 && MapData.sizes[side][item] <= 3);
				assertTrue(MapData.incomeIntervalRange[side][item] > 0);
				assertTrue(MapData.incomeRange[0][side][item] > 0);
			}
		}
	}

	@Test
	public void gridCodecRoundTripsAndZeroFillsShortInput()
	{
		short[][] grid = { { 1, -2, 300 }, { -5, 0, 424 } };
		byte[] bytes = ShortArrayCodec.toBytes(grid);
		assertEquals(12, bytes.length);
		assertArrayEquals(grid[1], ShortArrayCodec.toShorts(bytes, 2, 3)[1]);
		short[][] part = ShortArrayCodec.toShorts(new byte[] { 0, 7, 1 }, 2, 2);
		assertEquals(7, part[0][0]);
		assertEquals(0, part[0][1]);
		assertEquals(0, part[1][1]);
	}

	@Test
	public void spriteWithAnEmptyFirstSequencePlaysEveryFrame()
	{
		// sprites/empty_sequence: 20 x 10, no tilesets or hit boxes, two blank frames, and one
		// sequence of length 0
		AnimatedSprite sprite = AnimatedSprite.load("empty_sequence", "/sprites/");
		assertArrayEquals(new short[] { 0, 1 }, sprite.sequence);
	}

	@Test
	public void crcMatchesTheStandardOne()
	{
		byte[] data = "PLTE\u0001\u0002\u0003".getBytes();
		CRC32 crc = new CRC32();
		crc.update(data, 1, 5);
		assertEquals((int) crc.getValue(), Crc32.compute(data, 1, 5));
	}

	@Test
	public void visitorPathsStartOnDrawnLanes()
	{
		int[] lanes = { 0, 13, 1, 14, 2, 15, 4, 19, 5, 20, 6, 21, 10, 23, 11, 24, 12, 25, 18, 27, 28, 29 };
		short[][][] paths = new GameData().paths;
		for (int i = 0; i < paths.length; i++)
		{
			boolean drawn = false;
			for (int j = 0; j < lanes.length; j++)
				drawn |= lanes[j] * 10 == paths[i][0][1];
			assertTrue("path " + i, drawn);
			assertTrue(paths[i][0][0] != paths[i][1][0]);
		}
	}
}
