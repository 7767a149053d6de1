/*
 * Launches Main through a Host and checks the first screen: the HOME state, a scene sized 800 by
 * 480 by the class's Config, music playing, and, after one frame, the expected colour in the
 * top-left pixel.
 */
package com.cyvalio.oveja;

import static org.junit.Assert.*;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LaunchTest {
	@Test
	public void launchShowsTheHomeScreenWithMusic() {
		Host h = new Host();
		assertEquals(Scene.GameState.HOME, h.scene.m_GameState);
		assertEquals(800, h.scene.m_iWidth);
		assertEquals(480, h.scene.m_iHeight);
		MediaPlayer music = Host.get(h.scene.m_Sound, "m_MediaPlayer");
		assertTrue(music.isPlaying());
		h.frames(1);
		// the home panel's sky at the top left, its Play button at the bottom right
		assertEquals(android.graphics.Color.rgb(45, 147, 172), h.screen.getPixel(0, 0) | 0xFF000000);
		h.close();
	}
}
