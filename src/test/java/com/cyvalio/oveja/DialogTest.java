/*
 * Drives the game's dialogs, online actions, ad banner, saved stats and activity lifecycle through
 * a Host, which launches Main under Robolectric and replays taps and frames on its scene. Helpers
 * read private fields by reflection (the music player, the banner and the pause panel), take the
 * network away, and play a game to its end with a chosen score. Each test builds its own Host and
 * closes it at the end, so focus loss, pause, stop and destroy run in that order. Several tests
 * assert on Robolectric's latest dialog or toast, which records only what the current test showed.
 */
package com.cyvalio.oveja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Jobs 2 and 8 to 14: dialogs, online, ads, persistence and lifecycle, used from Main. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DialogTest {
	/**
	 * Screen points on the 800 by 480 landscape layout set by the class's Config, where the pause
	 * and game-over panel draws its Home, Replay, Continue and Submit buttons; tap sends each as
	 * one down and one up at that spot.
	 */
	private static final float[] HOME = { 292, 292 }, REPLAY = { 388, 302 }, CONTINUE = { 484, 292 }, SUBMIT = { 400, 216 };

	/**
	 * Reflective readers for private members: the media player inside the scene's sound holder,
	 * the ad view inside its ads holder, and the scene's pause panel. Host.get walks up the
	 * superclasses and fails the test if no class declares the field.
	 */
	private static MediaPlayer music(Host h) { return Host.get(h.scene.m_Sound, "m_MediaPlayer"); }
	private static AdView banner(Host h) { return Host.get(h.scene.m_Ads, "m_AdView"); }
	private static pnPause dialog(Host h) { return Host.get(h.scene, "m_pnDlg"); }
	private static void tap(Host h, float[] at) { h.tap(at[0], at[1]); }

	/**
	 * Fails unless Robolectric saw a dialog that is still on screen, so a test that expects a
	 * prompt fails here rather than later on a null.
	 */
	private static AlertDialog shownDialog() {
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dlg);
		assertTrue(dlg.isShowing());
		return dlg;
	}

	/**
	 * Clears the active network on the application's connectivity manager, so any check for an
	 * active network finds none.
	 */
	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** A game played to its end with the given score. */
	private static Host over(int score) {
		Host h = new Host();
		h.play();
		// Each IncCreds call with 0 credits adds one point; elsewhere 400 calls give a score of
		// 400.
		for (int i = 0; i < score; i++) h.scene.m_Stats.IncCreds(new Coord(400, 240), 0);
		// Three lost lives end a game that starts with three, so the state must be OVER.
		// Host.loseLife runs 130 frames after each loss before the next one.
		for (int i = 0; i < 3; i++) h.loseLife(400, 40);
		assertEquals(Scene.GameState.OVER, h.scene.m_GameState);
		return h;
	}

	@Test
	public void infoShowsAboutWithVersionAndYearAndOkClosesIt() {
		Host h = new Host();
		// This point near the bottom left of the home screen opens the About dialog that the test
		// then expects.
		h.tap(24, 400);
		AlertDialog about = shownDialog();
		String text = shadowOf(about).getMessage().toString();
		assertTrue(text, text.contains("Version 1.0 rev.1"));
		assertTrue(text.contains("(c) " + Calendar.getInstance().get(Calendar.YEAR) + " "));
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper before checking that the dialog has closed.
		h.idle();
		assertFalse(about.isShowing());
		h.close();
	}

	@Test
	public void backPausesWithTheBannerAndContinueResumes() {
		Host h = new Host();
		h.play();
		// While a game is playing the banner is hidden. Back moves the game to PAUSED, stops the
		// music and shows the banner, and Continue reverses all three.
		assertEquals(View.GONE, banner(h).getVisibility());
		h.main.onBackPressed();
		h.idle();
		assertEquals(Scene.GameState.PAUSED, h.scene.m_GameState);
		assertFalse(music(h).isPlaying());
		assertEquals(View.VISIBLE, banner(h).getVisibility());
		tap(h, CONTINUE);
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		assertTrue(music(h).isPlaying());
		assertEquals(View.GONE, banner(h).getVisibility());
		h.close();
	}

	@Test
	public void replayAndHomeActAtOnceWithALowScore() {
		Host h = new Host();
		h.play();
		// With one point, Replay and Home act at once with no prompt, and Replay resets the score
		// to 0.
		h.scene.m_Stats.IncCreds(new Coord(400, 240), 0);
		h.main.onBackPressed();
		tap(h, REPLAY);
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		assertEquals(0, h.scene.m_Stats.getScore());
		h.main.onBackPressed();
		tap(h, HOME);
		assertEquals(Scene.GameState.HOME, h.scene.m_GameState);
		// Robolectric's latest-dialog record is empty, so no alert dialog was shown at any point
		// in this test.
		assertNull(ShadowAlertDialog.getLatestDialog());
		h.close();
	}

	@Test
	public void replayWithAHigherScoreAsksFirstNoStaysAndYesReplays() {
		Host h = new Host();
		h.play();
		// With four points, Replay shows the replay prompt instead of acting at once. No keeps the
		// game paused, and Yes restarts it with the score at 0.
		for (int i = 0; i < 4; i++) h.scene.m_Stats.IncCreds(new Coord(400, 240), 0);
		h.main.onBackPressed();
		tap(h, REPLAY);
		AlertDialog prompt = shownDialog();
		assertEquals(h.main.getString(R.string.sPromptReplay), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		h.idle();
		assertFalse(prompt.isShowing());
		assertEquals(Scene.GameState.PAUSED, h.scene.m_GameState);
		tap(h, REPLAY);
		// The second tap builds a new prompt, so the latest dialog is fetched again rather than
		// reusing the one already dismissed.
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.idle();
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		assertEquals(0, h.scene.m_Stats.getScore());
		h.close();
	}

	@Test
	public void backOnADialogAsksToGoHomeAndBackOnHomeLeaves() {
		Host h = new Host();
		h.play();
		h.main.onBackPressed();
		// A second Back while the pause panel is up asks whether to exit to the main menu instead
		// of resuming.
		h.main.onBackPressed();
		AlertDialog prompt = shownDialog();
		assertEquals(h.main.getString(R.string.sPromptExitToMainMenu), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.idle();
		assertEquals(Scene.GameState.HOME, h.scene.m_GameState);
		// Confirming the prompt must leave the activity running on HOME. Only a further Back on
		// HOME finishes it.
		assertFalse(h.main.isFinishing());
		h.main.onBackPressed();
		assertTrue(h.main.isFinishing());
		h.close();
	}

	@Test
	public void overAsksBeforeLeavingOnlyWithANewRecord() {
		// A game with a score of 0 sets no new record, so Replay acts at once. In the second game
		// 1 point beats that best, so Home stays on OVER and shows the exit prompt.
		Host h = over(0);
		tap(h, REPLAY);
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		h.close();
		h = over(1);
		tap(h, HOME);
		assertEquals(Scene.GameState.OVER, h.scene.m_GameState);
		assertEquals(h.main.getString(R.string.sPromptExitToMainMenu), shadowOf(shownDialog()).getMessage().toString());
		h.close();
	}

	@Test
	public void submitOfflineShowsTheErrorAndKeepsTheButton() {
		Host h = over(1);
		// Submit with no network shows a toast made of "Error." and the no-internet string, and
		// leaves the submit button in place and enabled so it can be tried again.
		offline();
		tap(h, SUBMIT);
		assertEquals("Error.\n" + h.main.getString(R.string.sErrNoInternet), ShadowToast.getTextOfLatestToast());
		Button submit = Host.get(dialog(h), "m_bnSubmit");
		assertTrue(submit.GetEnabled());
		h.close();
	}

	@Test
	public void submitOnlinePostsTheBestScoreAndShowsTheFact() {
		// A stored best of 2 makes a final score of 3 a record. Submitting it posts the score,
		// removes the button and clears the new-record flag.
		Host.settings().edit().putLong("Best.Score", 2).commit();
		Host h = over(3);
		tap(h, SUBMIT);
		assertEquals(h.main.getString(R.string.sSL_SuccessScorePosted), ShadowToast.getTextOfLatestToast());
		assertNull(Host.get(dialog(h), "m_bnSubmit"));
		assertFalse(h.scene.m_Stats.m_bNewRecord);
		// Builds the leaderboard screen separately and reads its first content view, which must
		// list the posted 3 as entry 1.
		ViewGroup content = Robolectric.buildActivity(LeaderboardsScreenActivity.class).setup().get().findViewById(android.R.id.content);
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("1. 3\n"));
		h.close();
	}

	@Test
	public void scoreButtonOfflineShowsTheErrorAndOnlineOpensTheLeaderboard() {
		Host h = new Host();
		offline();
		// The bottom-left point of the home screen is the score button. Offline it only shows the
		// error toast and starts no activity.
		h.tap(24, 460);
		assertEquals("Error.\n" + h.main.getString(R.string.sErrNoInternet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h.main).getNextStartedActivity());
		// Gives the activity's connectivity manager a connected Wi-Fi network, so the same tap now
		// starts the leaderboard activity.
		shadowOf((ConnectivityManager) h.main.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		h.tap(24, 460);
		assertEquals(LeaderboardsScreenActivity.class.getName(), shadowOf(h.main).getNextStartedActivity().getComponent().getClassName());
		h.close();
	}

	@Test
	public void theBannerSitsAtTheBottomOverTheFieldOnlyOnDialogs() {
		Host h = new Host();
		AdView ad = banner(h);
		assertEquals(View.GONE, ad.getVisibility());
		h.play();
		assertEquals(View.GONE, ad.getVisibility());
		h.main.onBackPressed();
		h.idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Advances the main looper clock by 100 ms so that posted work runs before positions are
		// read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		RelativeLayout layout = (RelativeLayout) ad.getParent();
		// The banner is the last child of the layout that holds the scene, so it draws over the
		// field. Its bottom matches the scene's bottom, it is 50 px tall, and it is centred on x =
		// 400 of the 800-wide screen.
		assertSame(layout, h.scene.getParent());
		assertSame(ad, layout.getChildAt(layout.getChildCount() - 1));
		assertEquals(h.scene.getBottom(), ad.getBottom());
		assertEquals(50, ad.getHeight());
		assertEquals(400, (ad.getLeft() + ad.getRight()) / 2);
		h.close();
		// The game-over screen shows the banner too, even after a score of 0.
		h = over(0);
		assertEquals(View.VISIBLE, banner(h).getVisibility());
		h.close();
	}

	@Test
	public void bestScoreAndCreditsOutliveTheLaunchAndDestroySavesAndReleases() {
		Host h = new Host();
		h.play();
		// Two increments of 10 credits each give a score of 2 and 20 credits. The three lost lives
		// then end the game so that the best score is saved.
		for (int i = 0; i < 2; i++) h.scene.m_Stats.IncCreds(new Coord(400, 240), 10);
		for (int i = 0; i < 3; i++) h.loseLife(400, 40);
		// The player and the ads holder are kept before closing, because after destroy the player
		// must be in END and the holder's ad view field must be cleared.
		ShadowMediaPlayer player = shadowOf(music(h));
		Object ads = h.scene.m_Ads;
		h.close();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertNull(Host.get(ads, "m_AdView"));
		// A new Host relaunches Main. The best score and the 20 credits must come back from
		// settings, and once play starts the best reads "best: 2".
		h = new Host();
		assertEquals(2, h.scene.m_Stats.m_iBestScore);
		assertTrue(h.scene.m_Stats.CanSpendCreds(20));
		assertFalse(h.scene.m_Stats.CanSpendCreds(21));
		h.play();
		assertEquals("best: 2", Host.get(h.scene.m_Stats, "m_sBestScore"));
		h.close();
	}

	@Test
	public void aRecreatedActivityBuildsItsSceneAgain() {
		Host h = new Host();
		// Recreating gives a new Main with its own Scene: 800 wide, holding stats, and back on
		// HOME.
		h.controller.recreate();
		Scene scene = h.controller.get().m_Scene;
		assertNotSame(h.scene, scene);
		assertEquals(800, scene.m_iWidth);
		assertNotNull(scene.m_Stats);
		assertEquals(Scene.GameState.HOME, scene.m_GameState);
		h.close();
	}

	@Test
	@Config(shadows = Start.BitmapSurfaceView.class)
	public void pausingStopsTheThreadAndMusicAndResumingKeepsTheGamePaused() throws Exception {
		Host h = new Host();
		h.play();
		((Start.BitmapHolder) h.scene.getHolder()).create();
		// Once the holder's surface is created, the scene's thread must be alive. Losing focus and
		// pausing must end that thread, mark the scene paused, stop the music and set the game to
		// PAUSED.
		Thread thread = h.scene.getThread();
		assertTrue(thread.isAlive());
		h.controller.windowFocusChanged(false).pause();
		assertFalse(thread.isAlive());
		assertTrue(h.scene.getPaused());
		assertFalse(music(h).isPlaying());
		assertEquals(Scene.GameState.PAUSED, h.scene.m_GameState);
		// Resuming with focus starts a live thread again but keeps the game paused and the music
		// off until Continue is tapped.
		h.controller.resume().windowFocusChanged(true);
		assertTrue(h.scene.getThread().isAlive());
		assertEquals(Scene.GameState.PAUSED, h.scene.m_GameState);
		assertFalse(music(h).isPlaying());
		Start.touch(h, MotionEvent.ACTION_DOWN, CONTINUE[0], CONTINUE[1]);
		Start.touch(h, MotionEvent.ACTION_UP, CONTINUE[0], CONTINUE[1]);
		// Polls up to 100 times at 20 ms each, about two seconds, because the test does not expect
		// the change to PLAYING at once while the thread runs.
		for (int i = 0; i < 100 && h.scene.m_GameState != Scene.GameState.PLAYING; i++) Thread.sleep(20);
		assertEquals(Scene.GameState.PLAYING, h.scene.m_GameState);
		assertTrue(music(h).isPlaying());
		h.close();
	}

	@Test
	public void aButtonFiresOnceOnUpAfterDownInsideAndNeverWhileDisabled() {
		Host h = new Host();
		Button b = new Button(h.scene, 100, 100, h.scene.m_Image.m_imgBnHome, 9);
		Coord in = new Coord(100, 100), out = new Coord(300, 300);
		// An up on its own does nothing. A down inside arms the button, and an up outside neither
		// fires nor disarms it. The next up inside fires once and disarms it, so a repeated up
		// returns false.
		assertFalse(b.TouchEvent(in, MotionEvent.ACTION_UP));
		assertFalse(b.TouchEvent(in, MotionEvent.ACTION_DOWN));
		assertFalse(b.TouchEvent(out, MotionEvent.ACTION_UP));
		assertTrue(b.TouchEvent(in, MotionEvent.ACTION_UP));
		assertFalse(b.TouchEvent(in, MotionEvent.ACTION_UP));
		// While disabled, the button ignores both down and up.
		b.SetEnabled(false);
		assertFalse(b.TouchEvent(in, MotionEvent.ACTION_DOWN));
		assertFalse(b.TouchEvent(in, MotionEvent.ACTION_UP));
		h.close();
	}

	@Test
	public void thePanelGivesTheTouchToTheFirstButtonThatClaimsIt() {
		Host h = new Host();
		Panel panel = new Panel(h.scene);
		panel.AddButton(new Button(h.scene, 100, 100, h.scene.m_Image.m_imgBnHome, 1));
		panel.AddButton(new Button(h.scene, 120, 100, h.scene.m_Image.m_imgBnHome, 2));
		// Both buttons cover x = 110, and the one added first takes the touch, so the down returns
		// -1 and the up returns its id 1. A touch at x = 160 reaches the second button, id 2. An
		// up that no button claims also gives -1.
		assertEquals(-1, panel.TouchEvent(h.scene.new EventCoord(110, 100, MotionEvent.ACTION_DOWN)));
		assertEquals(1, panel.TouchEvent(h.scene.new EventCoord(110, 100, MotionEvent.ACTION_UP)));
		panel.TouchEvent(h.scene.new EventCoord(160, 100, MotionEvent.ACTION_DOWN));
		assertEquals(2, panel.TouchEvent(h.scene.new EventCoord(160, 100, MotionEvent.ACTION_UP)));
		assertEquals(-1, panel.TouchEvent(h.scene.new EventCoord(500, 400, MotionEvent.ACTION_UP)));
		h.close();
	}

	@Test
	public void aFailedSubmitReenablesTheButtonWithTheErrorAndSuccessRemovesIt() {
		Host h = over(1);
		Button submit = Host.get(dialog(h), "m_bnSubmit");
		// Disables submit, then feeds the callback a failure. The button must come back enabled
		// and the toast must show "Error." followed by the exception's message.
		dialog(h).EnableSubmitButton(false);
		h.main.onScoreSubmit(0, new Exception("board closed"));
		assertTrue(submit.GetEnabled());
		assertEquals("Error.\nboard closed", ShadowToast.getTextOfLatestToast());
		// A callback with no exception counts as success: the posted toast shows and the panel no
		// longer holds a submit button.
		h.main.onScoreSubmit(1, null);
		assertEquals(h.main.getString(R.string.sSL_SuccessScorePosted), ShadowToast.getTextOfLatestToast());
		assertNull(Host.get(dialog(h), "m_bnSubmit"));
		h.close();
	}
}
