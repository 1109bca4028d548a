package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void introPromptTitleTeachIntoGame() throws Exception
	{
		Harness.start();
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 1, 5));
		Harness.press(-5);
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 2, 5));
		Thread.sleep(500);
		for (int i = 0; i < 10 && ScreenRunner.currentScreen == 2; i++)
			Harness.press(-5);
		Thread.sleep(1000);
		for (int i = 0; i < 10 && ScreenRunner.currentScreen == 2; i++)
			Harness.press(-4);
		assertTrue(Harness.waitFor(() -> ScreenRunner.currentScreen == 3, 5));
		Thread.sleep(2000);
		assertEquals(50000, unnamed.GameView.reserve);
	}
}
