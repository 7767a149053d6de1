package com.cyvalio.oveja;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * The host's part, as a device plays it: it launches Main, gives the window focus, and hands
 * the scene touches and frames the way its SurfaceThread does.
 */
class Host {
	final ActivityController<Main> controller;
	final Main main;
	final Scene scene;
	final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

	Host() {
		// a new process: the activity's statics start cleared
		Main.m_bHasFocus = false;
		Main.m_bToBeResumed = false;
		// the device's media decoder: every sound is two seconds long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(Main.class).setup();
		controller.windowFocusChanged(true);
		main = controller.get();
		scene = main.m_Scene;
		idle();
	}

	/** Runs what the game posted to the main looper. */
	void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** One touch event, replayed as the SurfaceThread does. */
	void touch(int action, float x, float y) { scene.TouchEvent(scene.new EventCoord(x, y, action)); }

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Frames as the SurfaceThread runs them: animate, then draw. */
	void frames(int n) {
		Canvas canvas = new Canvas(screen);
		for (int i = 0; i < n; i++) { scene.Animate(); scene.Draw(canvas); }
		idle();
	}

	/** Leaves as a device does: focus goes, then the activity is paused, stopped, destroyed. */
	void close() { controller.windowFocusChanged(false).pause().stop().destroy(); }

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}
}
