/*
 * Boots the MIDlet headless without packed data and, after 3 s, checks that the clock reads 0,
 * resources resolve to null, no instance remains, and the screen index stays 0.
 */
package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.app.Headless;

import unnamed.GameView;

public class StartupCheckTest
{
	@Test
	public void withoutPackedDataTheMidletIsDestroyedAtStart() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"com.fenvinix.title.GameMidlet" });
		Thread.sleep(3000);
		assertEquals(0L, GameView.now());
		assertNull(GameView.openResource(null, "/set"));
		assertNull(GameMidlet.instance);
		assertEquals(0, ScreenRunner.currentScreen);
	}
}
