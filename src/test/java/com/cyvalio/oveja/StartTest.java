/*
 * Runs the game through Start.play on its own render thread, then checks the state and pixels of
 * the last frame copied into the host's screen: without taps the home screen stays, and a tap at
 * 736,448 starts play with the first two barns drawn.
 */
package com.cyvalio.oveja;

import static org.junit.Assert.*;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job 1 through the game's own render thread, started as the README's command starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Start.BitmapSurfaceView.class)
public class StartTest {
	/**
	 * Each test writes its PNG into a fresh temporary folder, so nothing is left in target.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void withoutTapsTheHomeScreenShows() throws Exception {
		File png = new File(dir.getRoot(), "screen.png");
		Host h = Start.play("", 1000, png);
		assertEquals(Scene.GameState.HOME, h.scene.m_GameState);
		assertTrue(png.length() > 0);
		// the sky at the top left, the Play button at the bottom right
		assertEquals(Color.rgb(45, 147, 172), h.screen.getPixel(0, 0));
		assertEquals(Color.rgb(46, 125, 50), h.screen.getPixel(680, 430));
		h.close();
	}

	@Test
	public void playTapStartsTheGameAndShowsTheBarns() throws Exception {
		File png = new File(dir.getRoot(), "screen.png");
		// The tap is followed by 600 ms, then 1000 ms more, before the frame is read.
		Host h = Start.play("736,448", 1000, png);
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		for (Oveja ov : h.scene.m_Oveja.subList(0, 2)) {
			// A black barn's roof is dark grey and any other light grey; the barn's x and y are
			// truncated to ints to pick the pixel.
			int roof = ov.m_Barn.GetColor() == Oveja.UnitColor.BLACK ? Color.rgb(43, 43, 43) : Color.rgb(238, 238, 238);
			assertEquals(roof, h.screen.getPixel((int) ov.m_Barn.x, (int) ov.m_Barn.y));
		}
		h.close();
	}
}
