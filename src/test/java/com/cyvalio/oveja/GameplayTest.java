/*
 * Plays whole rounds through a Host as a player would: starting a game, dragging or tapping sheep
 * toward their barns, letting sheep collide, and losing lives until the game ends. Frames run at
 * the real frame interval, so loops that wait for a sheep or a state cap their frame count and
 * fail the assertion when they run out. Credits and best score are written to settings before a
 * Host is built, so Main reads them on launch.
 */
package com.cyvalio.oveja;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Jobs 3 to 7, played from Main as a player plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameplayTest {
	@Test
	public void newGameStartsPlayWithTwoBarnsApartAndAFirstSheep() {
		Host h = new Host();
		h.play();
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		assertEquals(0, h.scene.m_Stats.getScore());
		assertEquals("3", h.scene.m_Stats.m_sLives);
		// The first two list entries hold the two barns. They must differ in colour, lie inside
		// the 800 by 480 field, and be at least the minimum distance apart.
		Barn b0 = h.scene.m_Oveja.get(0).m_Barn, b1 = h.scene.m_Oveja.get(1).m_Barn;
		assertNotEquals(b0.GetColor(), b1.GetColor());
		for (Barn b : new Barn[] { b0, b1 }) {
			assertTrue(b.x > 0 && b.x < 800 && b.y > 0 && b.y < 480);
		}
		assertFalse(Barn.LessThanMinDistance(b0, b1));
		Oveja first = h.walkingSheep();
		assertEquals(1, h.scene.m_Stats.m_ActiveUnitsCount);
		assertTrue(first.x > 0 && first.x < 800 && first.y > 0 && first.y < 480);
		h.close();
	}

	@Test
	public void aSheepDraggedToItsBarnGoesHomeAndScores() {
		Host h = new Host();
		h.play();
		Oveja ov = h.walkingSheep();
		h.dragHome(ov);
		assertTrue(ov.GoingHome());
		Paint path = Host.get(ov.GetTrace(), "m_PaintTrace");
		// The paint's alpha is forced to full before comparing, so only its RGB must be green once
		// the path ends in the sheep's own barn.
		assertEquals(Color.GREEN, path.getColor() | 0xFF000000);
		assertTrue(h.untilGone(ov, 2000));
		assertEquals(1, h.scene.m_Stats.getScore());
		// Scoring one sheep stores 10 credits in settings and leaves one balloon on the scene.
		assertEquals(10, Host.settings().getLong("Credits", -1));
		assertEquals(1, h.scene.m_Baloon.size());
		h.close();
	}

	@Test
	public void aTappedSheepWithCreditsRunsHomeOnTurbo() {
		// With 100 credits a tap buys turbo for 70, leaving 30, and sets the trace speed to the
		// turbo speed. The sheep then gets home within 300 frames with no further charge.
		Host.settings().edit().putLong("Credits", 100).commit();
		Host h = new Host();
		h.play();
		Oveja ov = h.walkingSheep();
		h.tap(ov.x, ov.y);
		assertEquals(30, Host.settings().getLong("Credits", -1));
		assertEquals(Trace.World.MovingTurboSpeed, (float) Host.get(ov.GetTrace(), "m_fSpeed"), 0f);
		assertTrue(h.untilGone(ov, 300));
		assertEquals(1, h.scene.m_Stats.getScore());
		assertEquals(30, Host.settings().getLong("Credits", -1));
		h.close();
	}

	@Test
	public void aTappedSheepWithoutCreditsIsNotChargedAndGetsANewAutoPath() {
		// Sixty credits are below the 70 that turbo cost in the previous test, so a tap leaves
		// credits alone. It replaces the path with an automatic one that starts at the sheep's
		// spot.
		Host.settings().edit().putLong("Credits", 60).commit();
		Host h = new Host();
		h.play();
		Oveja ov = h.walkingSheep();
		Coord at = new Coord(ov);
		h.tap(ov.x, ov.y);
		assertEquals(60, Host.settings().getLong("Credits", -1));
		assertFalse((boolean) Host.get(ov, "m_bTurbo"));
		assertEquals(Oveja.State.USER, ov.GetState());
		assertFalse(ov.GetTrace().IsUserPath());
		assertTrue(ov.GetTrace().Get(0).Equals(at));
		h.close();
	}

	@Test
	public void twoSheepThatMeetCostALifeAndAreTakenOff() {
		Host h = new Host();
		h.play();
		h.dragHome(h.walkingSheep());
		h.untilGone(h.walkingSheep(), 2000);
		// wave 2 sends one sheep of each colour
		Oveja a = h.walkingSheep(), b = null;
		// Runs single frames until a sheep other than a is walking.
		while (b == null) {
			for (Oveja ov : h.scene.m_Oveja) if (ov != a && ov.GetState() == Oveja.State.USER) b = ov;
			h.frames(1);
		}
		assertNotEquals(a.GetColor(), b.GetColor());
		// the collision is set up at a known spot, above the barns
		walk(a, 300, 500);
		walk(b, 500, 300);
		for (int i = 0; i < 200 && a.GetState() != Oveja.State.COLLIDED; i++) h.frames(1);
		assertEquals(Oveja.State.COLLIDED, a.GetState());
		assertEquals(Oveja.State.COLLIDED, b.GetState());
		assertEquals("2", h.scene.m_Stats.m_sLives);
		// After the collision the unit manager's clock stays still for 60 frames while the pair
		// stays COLLIDED. Then both leave the field and play carries on with a new walking sheep.
		long clock = h.scene.m_UnitManager.m_tNow;
		h.frames(60);
		assertEquals(clock, h.scene.m_UnitManager.m_tNow);
		assertEquals(Oveja.State.COLLIDED, a.GetState());
		assertTrue(h.untilGone(a, 70));
		assertEquals(Oveja.State.UNUSED, b.GetState());
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		h.walkingSheep();
		h.close();
	}

	@Test
	public void aSheepTouchingAnotherIsCaughtThoughAThirdIsNear() {
		Host h = new Host();
		h.play();
		// in list order: one near the middle sheep, then the middle one, then one touching it
		float near = (Oveja.World.MAXRADIUS + Oveja.World.DangerDiameter) / 2;
		Oveja[] ov = { h.scene.m_Oveja.get(5), h.scene.m_Oveja.get(6), h.scene.m_Oveja.get(7) };
		float[] at = { 300, 300 + near, 301 + near };
		for (int i = 0; i < 3; i++) {
			ov[i].SetState(Oveja.State.USER);
			walk(ov[i], at[i], at[i] + 200);
		}
		h.frames(1);
		assertEquals(Oveja.State.USER, ov[0].GetState());
		assertEquals(Oveja.State.COLLIDED, ov[1].GetState());
		assertEquals(Oveja.State.COLLIDED, ov[2].GetState());
		assertEquals("2", h.scene.m_Stats.m_sLives);
		h.close();
	}

	/**
	 * Puts the sheep at (fromX, 40) and replaces its path with exactly two nodes, ending at (toX,
	 * 40).
	 */
	private static void walk(Oveja ov, float fromX, float toX) {
		ov.Set(fromX, 40);
		ov.GetTrace().Clear();
		ov.GetTrace().Add(new Coord(fromX, 40));
		ov.GetTrace().Add(new Coord(toX, 40));
	}

	@Test
	public void theLastLifeLostWithARecordEndsTheGameAndOffersSubmit() {
		Host h = new Host();
		h.play();
		Oveja ov = h.walkingSheep();
		h.dragHome(ov);
		h.untilGone(ov, 2000);
		// One scored sheep makes 1 a record. The first two losses keep play going, and the third
		// ends the game, saves 1 as best, offers Submit and shows a fact.
		h.loseLife(400, 40);
		h.loseLife(400, 40);
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		h.loseLife(400, 40);
		assertEquals(Scene.GameState.OVER, h.scene.m_GameState);
		assertEquals(1, Host.settings().getLong("Best.Score", -1));
		pnPause dlg = Host.get(h.scene, "m_pnDlg");
		assertNotNull(Host.get(dlg, "m_bnSubmit"));
		String fact = Host.get(dlg, "m_sFact");
		assertTrue(fact.startsWith("DID YOU KNOW?\n"));
		List<String> facts = Host.get(h.scene.m_Facts, "m_arFacts");
		// The fact starts with a 14-character heading, "DID YOU KNOW?" and a newline. The rest
		// must be one of the scene's facts.
		assertTrue(facts.contains(fact.substring(14)));
		h.close();
	}

	@Test
	public void theLastLifeLostWithoutARecordPulsesReplay() {
		// A stored best of 5 that this scoreless game cannot beat leaves Submit out of the panel
		// and sets Replay to pulse.
		Host.settings().edit().putLong("Best.Score", 5).commit();
		Host h = new Host();
		h.play();
		for (int i = 0; i < 3; i++) h.loseLife(400, 40);
		assertEquals(Scene.GameState.OVER, h.scene.m_GameState);
		assertEquals(5, Host.settings().getLong("Best.Score", -1));
		pnPause dlg = Host.get(h.scene, "m_pnDlg");
		assertNull(Host.get(dlg, "m_bnSubmit"));
		assertTrue((boolean) Host.get(Host.get(dlg, "m_bnReplay"), "m_bPulseSize"));
		h.close();
	}
}
