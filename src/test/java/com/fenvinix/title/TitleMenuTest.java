package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class TitleMenuTest
{
	/** A pixel of the volume bar's segment i, as drawn in the canvas's buffer. */
	private static int segment(int i) throws Exception
	{
		// offscreenBuffer is private to GameCanvas, so it is read through reflection.
		Image buffer = (Image) Harness.get(Harness.canvas, GameCanvas.class, "offscreenBuffer");
		int[] rgb = new int[1];
		// Segments lie 11 px apart from x 41 and are sampled 5 px in, so segment 3 is at x 79; y
		// is 212 below the centred game area's top.
		buffer.getRGB(rgb, 0, 1, 20 + 21 + i * 11 + 5, (Harness.canvas.getHeight() - TitleCanvas.gameHeight) / 2 + 212, 1, 1);
		return rgb[0];
	}

	@Test
	public void menusWrapVolumeStepsAndCreditsReturn() throws Exception
	{
		Harness.start();
		Harness.toTitleMenu(true);
		assertEquals(100, TitleCanvas.getVolume());

		Harness.press(-2);
		Harness.press(-2);
		Harness.press(-5); // entry 2: the options submenu
		Harness.press(-1); // wraps to its last entry
		Harness.press(-2); // and back round to the volume bar
		Harness.press(-5);
		// At the top level segments 3 and 4 are drawn alike.
		assertEquals(segment(3), segment(4));
		Harness.press(-3);
		assertEquals(60, TitleCanvas.getVolume()); // 100 shows as the top level, 80
		assertTrue(segment(3) != segment(4)); // the top segment is gone
		Harness.press(-4);
		assertEquals(80, TitleCanvas.getVolume());
		Harness.press(-4);
		assertEquals(80, TitleCanvas.getVolume());
		Harness.press(-5);

		Harness.press(-2);
		Harness.press(-2);
		Harness.press(-5); // credits
		Thread.sleep(300);
		Harness.press(-5); // back to the title
		Harness.press(-2);
		Harness.press(-5); // submenu entry 3 returns to the top menu, still at entry 2
		Harness.press(-1);
		Harness.press(-1);
		Harness.press(-1); // wraps from entry 0 to 4
		Harness.press(-2); // and from 4 back to 0: new game
		Harness.press(-5);
		assertEquals(1, Harness.get(null, TitleScreen.class, "sceneState"));
	}
}
