package com.selrolio;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void startsIntoMenu()
	{
		Play p = new Play();
		p.frames(1, 30);
		assertTrue(p.view.scene instanceof LogoScene);
		p.toMenu();
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
	}
}
