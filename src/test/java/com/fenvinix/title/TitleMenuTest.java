package com.fenvinix.title;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest
{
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
		Harness.press(-3);
		assertEquals(60, TitleCanvas.getVolume()); // 100 shows as the top level, 80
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
