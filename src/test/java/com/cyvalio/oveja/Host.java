package com.cyvalio.oveja;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

	/** Frames as the SurfaceThread runs them, 40 a second on the real clock: animate, then draw. */
	void frames(int n) {
		Canvas canvas = new Canvas(screen);
		for (int i = 0; i < n; i++) {
			try { Thread.sleep(GraphicsSurface.MaxFrameInterval); } catch (InterruptedException e) { return; }
			scene.Animate();
			scene.Draw(canvas);
		}
		idle();
	}

	/** Leaves as a device does: focus goes, then the activity is paused, stopped, destroyed, each in its turn. */
	void close() {
		controller.windowFocusChanged(false).pause();
		idle();
		controller.stop();
		idle();
		controller.destroy();
	}

	/** Starts a game from the home screen's Play button. */
	void play() { tap(736, 448); }

	/** Runs frames until a sheep walks the field, and returns it. */
	Oveja walkingSheep() {
		for (int i = 0; i < 2000; i++) {
			for (Oveja ov : scene.m_Oveja) if (ov.GetState() == Oveja.State.USER) return ov;
			frames(1);
		}
		throw new AssertionError("no sheep walked in");
	}

	/** Drags a path from the sheep into its own barn, as a player does. */
	void dragHome(Oveja ov) {
		Barn barn = ov.m_Barn;
		touch(MotionEvent.ACTION_DOWN, ov.x, ov.y);
		touch(MotionEvent.ACTION_MOVE, (ov.x + barn.x) / 2, (ov.y + barn.y) / 2);
		touch(MotionEvent.ACTION_MOVE, barn.x, barn.y);
		touch(MotionEvent.ACTION_UP, barn.x, barn.y);
	}

	/** Runs frames until the sheep has left the field; false if it is still there. */
	boolean untilGone(Oveja ov, int maxFrames) {
		for (int i = 0; i < maxFrames && ov.GetState() != Oveja.State.UNUSED; i++) frames(1);
		return ov.GetState() == Oveja.State.UNUSED;
	}

	/** Loses a life the way a collision does at (x, y), and lets the winged sheep circle. */
	void loseLife(float x, float y) {
		scene.GameOver(x, y);
		frames(130);
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Settings.dat", 0);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
		}
		throw new AssertionError("no field " + name);
	}
}
