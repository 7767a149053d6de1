/*
 * Checks the game's rules one at a time: path finding around barn rectangles, spline smoothing,
 * random bounds, a sheep's trace, the pulsing scale, waves, spawning room, barn doors, stats,
 * regained lives, facts and the turbo trail. The geometry and animation tests call the classes
 * directly without a Host. The rest launch Main through a Host to get a scene and its objects, and
 * close it at the end. Settings are written before the Host is built so the stats read them on
 * launch.
 */
package com.cyvalio.oveja;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that jobs 3 to 7 rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RulesTest {
	/**
	 * One 80 by 80 barn centred on (400, 240), the middle of the screen.
	 */
	private static final RectF[] BARN = { new RectF(360, 200, 440, 280) };

	@Test
	public void pathFinderGoesStraightWhenClear() {
		List<Coord> path = new ArrayList<Coord>();
		Coord from = new Coord(100, 100), to = new Coord(700, 100);
		// With a clear straight line the path holds just the two given coordinate objects
		// themselves, checked by identity.
		Geo.PathFinder(from, to, BARN, 24, path);
		assertEquals(2, path.size());
		assertSame(from, path.get(0));
		assertSame(to, path.get(1));
	}

	@Test
	public void pathFinderGoesRoundABarnInTheWay() {
		List<Coord> path = new ArrayList<Coord>();
		// The line from (100, 240) to (700, 250) crosses the barn, so the path needs extra nodes.
		// Each leg is sampled in 1% steps to show that none of them enters the rectangle.
		Geo.PathFinder(new Coord(100, 240), new Coord(700, 250), BARN, 24, path);
		assertTrue(path.size() > 2);
		assertTrue(path.get(0).Equals(new Coord(100, 240)));
		assertTrue(path.get(path.size() - 1).Equals(new Coord(700, 250)));
		for (int i = 1; i < path.size(); i++) {
			Coord a = path.get(i - 1), b = path.get(i);
			for (float t = 0; t <= 1; t += 0.01f) assertFalse(BARN[0].contains(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t));
		}
	}

	@Test
	public void pathFinderFindsTheWayWhenTheFirstCornerTriedIsNotTheShortest() {
		// two barns: the search first turns a corner of one, then must re-route to the goal
		RectF[] barns = { new RectF(545, 140, 625, 220), new RectF(215, 113, 295, 193) };
		List<Coord> path = new ArrayList<Coord>();
		Geo.PathFinder(new Coord(733, 236), new Coord(131, 85), barns, 24, path);
		assertFalse(path.isEmpty());
		assertTrue(path.get(path.size() - 1).Equals(new Coord(131, 85)));
	}

	@Test
	public void pathFinderGivesNothingWhenThereIsNoWay() {
		List<Coord> path = new ArrayList<Coord>();
		// The list starts non-empty to show that PathFinder empties it when no route exists; here
		// the goal (400, 240) is the barn's centre.
		path.add(new Coord());
		Geo.PathFinder(new Coord(100, 240), new Coord(400, 240), BARN, 24, path);
		assertTrue(path.isEmpty());
	}

	@Test
	public void aSplineIsDrawnOnceAndAnUpdateDrawsOnlyTheNewCurve() {
		List<Coord> zigzag = Arrays.asList(new Coord(0, 0), new Coord(100, 50), new Coord(200, 0), new Coord(300, 50));
		// Smoothing the zigzag must keep x strictly increasing along the curve.
		List<Coord> curve = Geo.Bezierfy(zigzag);
		for (int i = 1; i < curve.size(); i++) assertTrue(curve.get(i).x > curve.get(i - 1).x);
		BSpline s = new BSpline(zigzag);
		// Every point Update returns for three points on y = 300 lies on that line, so it returns
		// only the new curve, not the zigzag built before.
		for (Coord pt : s.Update(Arrays.asList(new Coord(0, 300), new Coord(100, 300), new Coord(200, 300)))) {
			assertEquals(300, pt.y, 0.01f);
		}
	}

	@Test
	public void aRandomFloatStaysWithinItsBounds() {
		for (int i = 0; i < 1000; i++) {
			// rndf(0, 1) must stay in the half-open range from 0 up to but not including 1.
			float f = Geo.rndf(0, 1);
			assertTrue(f >= 0 && f < 1);
		}
	}

	@Test
	public void traceRefusesClosePointsMovesBySpeedAndKnowsHome() {
		Host h = new Host();
		Oveja ov = h.scene.m_Oveja.get(0);
		Trace t = ov.GetTrace();
		// A point closer than MinDistance to the last node is refused. One step from (100, 100)
		// toward (300, 100) moves MovingSpeed along x with angle 0.
		t.Clear();
		assertTrue(t.Add(new Coord(100, 100)));
		assertFalse(t.Add(new Coord(100 + Trace.World.MinDistance - 1, 100)));
		assertTrue(t.Add(new Coord(300, 100)));
		assertTrue(t.Add(new Coord(300, 300)));
		assertTrue(t.Animate());
		assertEquals(100 + Trace.World.MovingSpeed, t.GetCurrentPos().x, 0.01f);
		assertEquals(0f, t.GetAngle(), 0.01f);
		// a step past a node lands on it, then the walk turns to the next one
		t.SetSpeed(250);
		t.Animate();
		assertTrue(t.GetCurrentPos().Equals(new Coord(300, 100)));
		t.Animate();
		// Heading down the screen, towards increasing y, reads as 90 degrees.
		assertEquals(90f, t.GetAngle(), 0.01f);
		assertFalse(t.GoingHome());
		// Appending the barn's final position makes the trace count as going home.
		assertTrue(t.Add(new Coord(ov.m_Barn.GetFinalPos())));
		assertTrue(t.GoingHome());
		h.close();
	}

	@Test
	public void shrinkBloatBouncesBetweenItsLimitsAndStopsWhenElapsed() {
		// With these arguments the scale starts at 1 and moves by 0.25. It rises to 1.5, holds a
		// frame there, falls to 0.5 and holds again, eight frames in all. It is then elapsed: one
		// more Animate snaps it back to 1 and stops it, and any later Animate returns false.
		ShrinkBloat sb = new ShrinkBloat(1, 1, 0.5f, 1.5f, 0.25f, 0.25f, 2, false);
		float[] expected = { 1.25f, 1.5f, 1.5f, 1.25f, 1f, 0.75f, 0.5f, 0.5f };
		for (float e : expected) {
			assertTrue(sb.Animate());
			assertEquals(e, sb.GetScale(), 1e-6f);
		}
		assertTrue(sb.IsElapsed());
		assertTrue(sb.Animate());
		assertEquals(1f, sb.GetScale(), 0f);
		assertTrue(sb.IsStopped());
		assertFalse(sb.Animate());
	}

	@Test
	public void wavesSendOneSheepFirstThenOneOfEachColour() {
		Host h = new Host();
		h.play();
		Oveja first = h.walkingSheep();
		// The first wave has one sheep, still alone after 2500 ms. Once that sheep is home, wave 2
		// brings two sheep within the next 2500 ms.
		assertEquals(1, h.scene.m_UnitManager.m_iWaveNumber);
		assertEquals(1, runFor(h, 2500));
		h.dragHome(first);
		assertTrue(h.untilGone(first, 2000));
		assertEquals(2, runFor(h, 2500));
		assertEquals(2, h.scene.m_UnitManager.m_iWaveNumber);
		int colours = 0;
		// Sets one bit per colour for every sheep on the field, so 3 means colours 0 and 1 are
		// both out.
		for (Oveja ov : h.scene.m_Oveja) if (ov.GetState() != Oveja.State.UNUSED) colours |= 1 << ov.GetColor();
		assertEquals(3, colours);
		h.close();
	}

	@Test
	public void aNewbornFindsNoRoomWhereWaitingNewbornsStandCloserThanTwoDangerDiameters() {
		Host h = new Host();
		h.play();
		// Newborns wait 50 px outside every edge at steps of 1.9 danger diameters, closer than
		// two. Sheep 19 then finds no free spot and BuildAutopath returns false.
		float gap = 1.9f * Oveja.World.DangerDiameter, w = Scene.World.WIDTH, ht = Scene.World.HEIGHT;
		List<Coord> waiting = new ArrayList<Coord>();
		for (float p = gap; p < w; p += gap) {
			waiting.add(new Coord(p, -50));
			waiting.add(new Coord(p, ht + 50));
		}
		for (float p = gap; p < ht; p += gap) {
			waiting.add(new Coord(-50, p));
			waiting.add(new Coord(w + 50, p));
		}
		for (int i = 0; i < waiting.size(); i++) {
			Oveja ov = h.scene.m_Oveja.get(i);
			ov.SetState(Oveja.State.NEWBORN);
			ov.Set(waiting.get(i).x, waiting.get(i).y);
		}
		assertFalse(h.scene.m_Oveja.get(19).BuildAutopath(false, false));
		h.close();
	}

	@Test
	public void theTurboTrailDrawsItsNewestCloudBrightest() {
		Host h = new Host();
		// Four clouds at x = 100, 250, 400 and 550 on y = 240, added oldest first. The alpha read
		// at each must rise with the newer cloud.
		TailTrail trail = new TailTrail(h.scene);
		for (int i = 0; i < 4; i++) trail.Add(100 + 150 * i, 240);
		Bitmap bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		trail.Draw(new Canvas(bmp));
		assertTrue(Color.alpha(bmp.getPixel(550, 240)) > Color.alpha(bmp.getPixel(400, 240)));
		assertTrue(Color.alpha(bmp.getPixel(400, 240)) > Color.alpha(bmp.getPixel(100, 240)));
		h.close();
	}

	/** Runs frames for a while; returns how many sheep are out. */
	private static int runFor(Host h, int millis) {
		// Each frame sleeps one frame interval, so dividing the millis by that interval runs
		// frames for about that long.
		h.frames(millis / GraphicsSurface.MaxFrameInterval);
		return h.scene.m_Stats.m_ActiveUnitsCount;
	}

	@Test
	public void wavesGrowToTwentyThenCycleAndStopAtTheCap() {
		Host h = new Host();
		h.play();
		UnitManager um = h.scene.m_UnitManager;
		// From wave 18, the next wave has 19 or 20 units, and the wave after that sets the wave
		// number back to 5.
		um.m_iWaveNumber = 18;
		um.CalcNewWave();
		assertTrue(um.m_iWaveMaxUnitCount == 19 || um.m_iWaveMaxUnitCount == 20);
		um.CalcNewWave();
		assertEquals(5, um.m_iWaveNumber);
		// With the active count forced to the cap, five frames must spawn no sheep, so every sheep
		// stays UNUSED.
		h.scene.m_Stats.m_ActiveUnitsCount = UnitManager.MaxActiveUnits;
		h.frames(5);
		for (Oveja ov : h.scene.m_Oveja) assertEquals(Oveja.State.UNUSED, ov.GetState());
		h.close();
	}

	@Test
	public void barnDoorsFaceTheirSideAndTheFinalPointLiesOpposite() {
		Host h = new Host();
		Barn b = h.scene.m_Oveja.get(0).m_Barn;
		b.Set(400, 240);
		// Doors 0 to 3 sit DoorOffset above, right of, below and left of the centre. The final
		// point lies RoamingDistance on the opposite side, and no door lies inside the barn
		// rectangle.
		float d = Barn.World.DoorOffset, r = Barn.World.RoamingDistance;
		float[][] expected = { { 400, 240 - d, 400, 240 + r }, { 400 + d, 240, 400 - r, 240 },
				{ 400, 240 + d, 400, 240 - r }, { 400 - d, 240, 400 + r, 240 } };
		for (int door = 0; door < 4; door++) {
			b.SetDoor(door);
			float[] e = expected[door];
			assertTrue(b.GetDoorPos().Equals(new Coord(e[0], e[1])));
			assertTrue(b.GetFinalPos().Equals(new Coord(e[2], e[3])));
			assertFalse(b.GetRect().contains(b.GetDoorPos().x, b.GetDoorPos().y));
		}
		h.close();
	}

	@Test
	public void statsCountTurbosSpendOnlyWhatIsThereAndSaveOnlyAHigherBest() {
		// 145 credits count as 2 turbos and 69 as none, which fits the 70 a turbo tap charged in
		// GameplayTest. Spending 146 fails and changes nothing, while spending 76 leaves 69.
		// SaveBest keeps a stored 5 against 3 and writes 7.
		Host.settings().edit().putLong("Credits", 145).putLong("Best.Score", 5).commit();
		Host h = new Host();
		Scene.Stats stats = h.scene.m_Stats;
		assertEquals(2L, (long) Host.get(stats, "m_iTurbo"));
		assertTrue(stats.CanSpendCreds(145));
		assertFalse(stats.CanSpendCreds(146));
		assertFalse(stats.DecCreds(null, 146));
		assertTrue(stats.DecCreds(null, 76));
		assertEquals(0L, (long) Host.get(stats, "m_iTurbo"));
		assertEquals(69, Host.settings().getLong("Credits", -1));
		stats.m_iBestScore = 3;
		stats.SaveBest();
		assertEquals(5, Host.settings().getLong("Best.Score", -1));
		stats.m_iBestScore = 7;
		stats.SaveBest();
		assertEquals(7, Host.settings().getLong("Best.Score", -1));
		h.close();
	}

	@Test
	public void aLifeComesBackEveryTwoHundredPointsButNeverAboveThree() {
		Host h = new Host();
		h.play();
		Scene.Stats stats = h.scene.m_Stats;
		// Stats.GameOver by itself drops lives to 2. The 200th point brings back the third, and
		// 200 more points leave it at 3.
		stats.GameOver();
		assertEquals("2", stats.m_sLives);
		for (int i = 0; i < 199; i++) stats.IncCreds(new Coord(400, 240), 0);
		assertEquals("2", stats.m_sLives);
		stats.IncCreds(new Coord(400, 240), 0);
		assertEquals("3", stats.m_sLives);
		for (int i = 0; i < 200; i++) stats.IncCreds(new Coord(400, 240), 0);
		assertEquals(400, stats.getScore());
		assertEquals("3", stats.m_sLives);
		h.close();
	}

	@Test
	public void factsNeverRepeatOneOfTheLastFive() {
		Host h = new Host();
		List<String> shown = new ArrayList<String>();
		// Sixty draws, each checked against the five drawn just before it.
		for (int i = 0; i < 60; i++) {
			String fact = h.scene.m_Facts.GetRandomFact();
			assertFalse(shown.subList(Math.max(0, shown.size() - 5), shown.size()).contains(fact));
			shown.add(fact);
		}
		h.close();
	}
}
