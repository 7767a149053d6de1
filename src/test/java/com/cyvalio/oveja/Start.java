package com.cyvalio.oveja;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game in its host, Robolectric, as Android does: Main on an 800x480 landscape screen,
 * window focus, and a drawing surface handed to the Scene, so that its own SurfaceThread replays
 * touches, animates and draws. Taps come from -Dtaps="x,y;x,y"; after a few seconds the last
 * frame is written to target/screen.png and the state and score are printed.
 *
 *   mvn -B test -Dtest=Start -Dtaps="736,448"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Start.BitmapSurfaceView.class)
public class Start {
	static final String[] STATES = { "home", "playing", "paused", "over" };

	/** The device's surface: a canvas over a bitmap, and the frame it last showed. */
	static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final Bitmap back = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		final Bitmap shown = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

		@Override public Canvas lockCanvas() { return new Canvas(back); }

		@Override public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (shown) { new Canvas(shown).drawBitmap(back, 0, 0, null); }
		}

		void create() { for (SurfaceHolder.Callback cb : getCallbacks()) cb.surfaceCreated(this); }
	}

	@Implements(SurfaceView.class)
	public static class BitmapSurfaceView extends ShadowSurfaceView {
		private final BitmapHolder holder = new BitmapHolder();

		@Implementation @Override protected SurfaceHolder getHolder() { return holder; }
	}

	/** Runs the game with the given taps, then for runMillis more; the host's screen holds the last frame. */
	static Host play(String taps, long runMillis, File picture) throws Exception {
		Host h = new Host();
		BitmapHolder surface = (BitmapHolder) h.scene.getHolder();
		surface.create();
		for (String tap : taps.split(";")) {
			if (tap.trim().isEmpty()) continue;
			String[] xy = tap.split(",");
			float x = Float.parseFloat(xy[0].trim()), y = Float.parseFloat(xy[1].trim());
			touch(h, MotionEvent.ACTION_DOWN, x, y);
			touch(h, MotionEvent.ACTION_UP, x, y);
			run(h, 600);
		}
		run(h, runMillis);
		synchronized (surface.shown) {
			new Canvas(h.screen).drawBitmap(surface.shown, 0, 0, null);
			picture.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(picture)) {
				surface.shown.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("state: " + STATES[h.scene.m_GameState] + ", score: " + h.scene.m_Stats.getScore());
		return h;
	}

	/** One touchscreen event through Scene.onTouchEvent, with a short wait for the thread. */
	static void touch(Host h, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		h.scene.onTouchEvent(e);
		e.recycle();
		run(h, 50);
	}

	/** Lets the render thread run while the main looper runs what the game posts to it. */
	private static void run(Host h, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			h.idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	@Test
	public void start() throws Exception {
		play(System.getProperty("taps", ""), 3000, new File("target/screen.png")).close();
	}
}
