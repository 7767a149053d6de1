/*
 * Runs a game in which sheep are guided into two barns, drawn on a custom surface; Scene drives
 * one state machine (home, playing, paused, over) through the Animate, Draw and TouchEvent
 * callbacks of its GraphicsSurface base. InitScreen must run once the surface size is known,
 * because it creates the images, world sizes, units, ads and stats in an order where later parts
 * read earlier ones. Inner classes share the Scene's fields: Stats updates sprites in Image,
 * TouchProps steers Oveja units, and Ads, Sound and the dialogs are switched on and off by the
 * state changes. Dialogs, ads and score submission are posted to main-looper handlers rather than
 * run directly.
 */
package com.cyvalio.oveja;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Scene extends GraphicsSurface {

	/**
	 * Size of the game field in world units; InitScreen overwrites both with the surface's pixel
	 * size, so world and screen coordinates match.
	 */
	static class World { static float WIDTH = 1024, HEIGHT = 552; }

	/**
	 * Door sides of a barn; NewGame picks one of these four values at random with Geo.rndi(0, 3).
	 */
	static class Side {
		static final int TOP    = 0,
		                 RIGHT  = 1,
		                 BOTTOM = 2,
		                 LEFT   = 3;
	}

    /**
     * Command codes returned by the home and dialog panels' TouchEvent and dispatched in
     * Scene.TouchEvent.
     */
    static class Cmd {
    	static final int   HOME = 0,
    	                   PAUSE = 1, CONTINUE = 4,
    	                   PLAY = 2,
    	                   REPLAY = 3,
    	                   SUBMITSCORE = 6,
    	                   SCOREBOARD = 5,
    	                   ABOUT = 7;
    }

	/**
	 * Values of m_GameState; Animate, Draw, TouchEvent, onBackPressed and Sound.PauseApp all
	 * switch on them.
	 */
	static class GameState {
		static final int HOME = 0, PLAYING = 1, PAUSED = 2, OVER = 3;
	}

    /**
     * Credit prices; TURBO also divides the credit total into the turbo count shown on screen, so
     * 140 credits show 2.
     */
    static class Cost {
    	static final int BARN = 10,
    	                 TURBO = 70;
    }

    /**
     * Current GameState value; saved and restored through saveState and readState.
     */
    public int m_GameState;

    // game units
    public UnitManager m_UnitManager;
    /**
     * The 20 sheep built once in InitUnits and reused each game by resetting their state in
     * NewGame.
     */
    public List<Oveja> m_Oveja;
    private List<Barn> m_Barn;
    /**
     * One bounding rectangle per barn, in the same order as m_Barn, filled when NewGame places the
     * barns.
     */
    public RectF[] arObstacles;
    /**
     * Floating icons currently on screen; Animate drops one per frame once it finishes, and
     * NewGame clears them all.
     */
    public List<BaloonText> m_Baloon;

    public Stats m_Stats;
    public Image m_Image;
    public Facts m_Facts;
    public Sound m_Sound;
    public TouchProps m_TouchProps;

    // supplementary screens and parts of the UI
    public Ads m_Ads;
    private pnHome m_pnHome;
    private pnDialog m_pnDlg;
    /**
     * Handler and runnable pairs run the About and prompt dialogs on the main looper;
     * m_bPromptDlg_GotoMainMenu is read when the prompt runnable runs, so it must be set before
     * posting.
     */
    private Handler m_hAboutDlg;
    private Runnable m_rAboutDlg;
    private boolean m_bPromptDlg_GotoMainMenu;
    private Handler m_hPromptDlg;
    private Runnable m_rPromptDlg;

    /**
     * Reference to this Scene, set first in Init, used by inner classes as the Sprite owner and to
     * report score submission results.
     */
    private Scene m_Self;

    /**
     * Each time the score reaches a multiple of this value, one lost life is restored, up to the
     * maximum.
     */
    final int RestoreLifeScore = 200;
    // scores up to this value leave the game without a confirmation prompt
    private final int MINPROMPT = 3;

    /**
     * Stores only the game state and the Stats counters; units, barns and balloons are not written
     * to the bundle.
     */
    public void saveState(Bundle b){
    	b.putInt("GameState", m_GameState);
    	m_Stats.saveState(b);
    }

    /**
     * Keeps the current state when the bundle has no "GameState" key.
     */
    public void readState(Bundle b){
    	m_GameState = b.getInt("GameState", m_GameState);
    	m_Stats.readState(b);
    }

    /**
     * True only when a connectivity manager exists and reports an active, connected network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) && (cm.getActiveNetworkInfo() != null) && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Reads the debuggable flag of this app's own package; throws if the package info lookup
     * fails.
     */
    public boolean isDebugBuild() throws Exception {
        PackageManager pm = m_Context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(m_Context.getPackageName(), 0);
        return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Both overloads queue a new BaloonText; Scene.Animate advances it and Scene.Draw paints it
     * until it finishes.
     */
    public void PopBaloon(Coord pt, Bitmap bmp, boolean bFade) {
    	m_Baloon.add(new BaloonText(pt, bmp, bFade));
    }

    public void PopBaloon(float ax, float ay, Bitmap bmp, boolean bFade) {
    	m_Baloon.add(new BaloonText(ax, ay, bmp, bFade));
    }

    /**
     * An icon that drifts vertically over one fence length; a fading balloon rises from its point
     * and fades out, a non-fading one descends onto its point and fades in.
     */
    public class BaloonText {
    	/**
    	 * Travel distance, derived from the barn fence size.
    	 */
    	public float m_fLength; // height, for the sake of simplicity
    	/**
    	 * The first two thirds of the travel are drawn opaque, the last third fades: with a length
    	 * of 30, 20 is opaque and 10 fades.
    	 */
    	private float m_fNoFadeLength, m_fFadeLength;
    	private float m_y;
    	private Bitmap m_bmp;
        private Coord m_pt;
        private boolean m_bFade;
        private Paint m_paint;
        private ShrinkBloat m_sbMoving;
        public BaloonText(float ax, float ay, Bitmap bmp, boolean bFade)
        	{ Init(ax, ay, bmp, bFade); }

        public BaloonText(Coord pt, Bitmap bmp, boolean bFade)
        	{ Init(pt.x, pt.y, bmp, bFade); }

        /**
         * Barn.World must have been updated before this runs, since the length comes from its
         * fence size.
         */
        private void Init(float ax, float ay, Bitmap bmp, boolean bFade) {
        	m_fLength = Barn.World.FenceSize / 1.2f;
        	m_fNoFadeLength = m_fLength / 1.5f;
        	m_fFadeLength = m_fLength - m_fNoFadeLength;
            // A non-fading balloon starts one length above the given point, so its downward drift
            // ends at that point.
            m_pt = new Coord(ax, ay - (bFade ? 0f : m_fLength));
            m_y = ay;
            m_bmp = bmp;
            m_bFade = bFade;

            m_paint = new Paint();
            m_paint.setAlpha(255);

            // The ShrinkBloat scale sets how far the balloon has moved from m_pt.
            m_sbMoving = new ShrinkBloat(0,0,0, m_fLength, 0f, 0.02f * m_fLength, 1, false);
        }

        /**
         * Returns false once the ShrinkBloat animation ends, which is the signal for Scene.Animate
         * to remove the balloon.
         */
        public boolean Animate() {
        	boolean bAlive = true;

            if (!m_sbMoving.Animate()) bAlive = false;
            else {
            	float scale = m_sbMoving.GetScale();
            	// Fading balloons move up (smaller y), others move down.
            	m_y = m_pt.y + (m_bFade ? -scale : scale);

            	// transparency
            	if (m_bFade) {
            		// Example with length 30: at scale 25 the alpha is 255 * 5 / 10 = 127, and it
            		// reaches 0 at scale 30.
            		if (scale > m_fNoFadeLength) {
            			int alpha = (int)( 255f * (m_fLength - scale) / m_fFadeLength );
            			m_paint.setAlpha(alpha);
            		}
            	} else {
            		// Example with length 30 (fade part 10): at scale 5 the alpha is 255 - 127 =
            		// 128, and it reaches full opacity at scale 10.
            		if (scale <= m_fFadeLength) {
            			int alpha = 255 - (int)( 255f * (m_fFadeLength - scale) / m_fFadeLength );
            			m_paint.setAlpha(alpha);
            		}
            	}
            }

        	return bAlive;
        }

        /**
         * Draws the bitmap with its top-left corner at the current position; nothing is drawn
         * after the animation stops.
         */
        public void Draw(Canvas canvas) {
        	if (!m_sbMoving.IsStopped())
        		canvas.drawBitmap(m_bmp, m_pt.x, m_y, m_paint);
        }
    }


	/**
	 * Builds the banner ad view, moves the game surface into a new layout beside it, and shows or
	 * hides the banner.
	 */
	private class Ads {
		private AdView m_AdView = null;
		private RelativeLayout m_Layout = null;
		private AdRequest m_AdRequest = new AdRequest();
		private boolean m_bVisible;
	    private Handler m_hShow;
	    private Runnable m_rShow;

		/**
		 * In non-release builds the emulator and this device are registered as ad test devices
		 * before any request is sent.
		 */
		public Ads(boolean bReleaseBuild) {
			if (m_AdRequest != null) {
				if (!bReleaseBuild) {
					// Add TEST_EMULATOR to ads test device list
				    m_AdRequest.addTestDevice(AdRequest.TEST_EMULATOR);
				    // Register the hashed device id as a test device
				   	String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				    if (androidId != null) {
				    	String hashedId = null;
				    	try {
							// The device id is hashed and formatted as 32 uppercase hex digits,
							// with leading zeros kept by %032X.
							MessageDigest digest = MessageDigest.getInstance("MD5");
							digest.update(androidId.getBytes(), 0, androidId.length());
					    	hashedId = String.format("%032X", new BigInteger(1, digest.digest()));
						}
						catch (NoSuchAlgorithmException e) {
							hashedId = androidId.substring(0, 32);
						}
						m_AdRequest.addTestDevice(hashedId);
				    }
				}

			    // Create the advertising view and add it to the main layout
				m_AdView = new AdView((Activity)m_Context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				// Only when the activity's mainView layout is found is the view tree rebuilt;
				// otherwise the ad view gets no parent and SetVisible does nothing.
				LinearLayout lay = (LinearLayout) ((Activity)m_Context).findViewById(R.id.mainView);
				if (lay != null) {
					m_Layout = new RelativeLayout(m_Context);

					RelativeLayout.LayoutParams lpAd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpAd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lpAd.addRule(RelativeLayout.CENTER_HORIZONTAL);

					RelativeLayout.LayoutParams lpSV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					lpSV.addRule(RelativeLayout.BELOW, m_AdView.getId());

					// The game surface is detached from the original layout so that it can be
					// added to the new RelativeLayout.
					Scene laySV = (Scene) ((Activity)m_Context).findViewById(R.id.mainSurfaceView);
					lay.removeView(laySV);

					m_Layout.addView(m_AdView, lpAd);
					// The surface is laid out below the ad view's id, and the banner is brought to
					// the front, aligned to the bottom centre.
					m_Layout.addView(laySV, lpSV);
					m_AdView.bringToFront();

					// let the surface view respond to user events properly
					laySV.getParent().requestDisallowInterceptTouchEvent(true);
					// switch the window to a 32-bit pixel format
					((Activity)m_Context).getWindow().setFormat(PixelFormat.RGBA_8888);

					((Activity)m_Context).setContentView(m_Layout);
				}

				// the banner starts visible, so that SetVisible(false) below hides it
				m_bVisible = true;

			    // helper functions for threadsafe method invocation
				m_hShow = new Handler(m_Context.getMainLooper());
			    // The runnable applies m_bVisible as it stands when it runs, so several quick
			    // SetVisible calls end with the last value.
			    m_rShow = new Runnable(){
			    	public void run(){ RunnableSetVisible(); }
			    };

			    // hide the Ads until needed
			    SetVisible(false);
			}
		}

		/**
		 * Changes the view only when its visibility differs, and requests a fresh ad each time the
		 * banner becomes visible.
		 */
		private void RunnableSetVisible() {
		    int iVis = (m_bVisible) ? View.VISIBLE : View.GONE;
		    if (m_AdView.getVisibility() != iVis) {
		    	m_AdView.setVisibility(iVis);
				if (m_bVisible) m_AdView.loadAd(m_AdRequest);
			}
		}

		public void SetVisible(boolean bValue) {
			// An ad view that was never added to a layout is ignored.
			if (m_AdView.getParent() == null) return;
			// Repeated calls with the same value post nothing.
			if (bValue == m_bVisible) return;
			m_bVisible = bValue;
		    m_hShow.post(m_rShow);
		}

		/**
		 * Called from Stats.SaveSettings; clears the field so Release does nothing on a second
		 * call.
		 */
		public void Release() {
			if (m_AdView != null) {
				m_AdView.destroy();
				m_AdView = null;
			}
		}

	}

	/**
	 * Decodes every bitmap, builds the HUD sprites and font paints, and precomputes text
	 * positions; needs m_iWidth and m_iHeight from the surface.
	 */
	protected class Image {
		public DisplayMetrics m_Metrics = getResources().getDisplayMetrics();

		public Bitmap m_imgBnInfo, m_imgBnScore;
		public Bitmap m_imgBg;
		public Bitmap m_imgBgDlg;
		public Bitmap m_imgBnPlay, m_imgBnReplay, m_imgBnContinue,
		 m_imgBnHome, m_imgBnSubmit;
		public Bitmap m_imgDlgTxtPause, m_imgDlgTxtGameOver;
		private Bitmap m_imgIcoScore, m_imgIcoCreds, m_imgIcoTurbo;
		public Bitmap m_imgTurboCloud;
		private Sprite m_sprScore, m_sprTurbo;
		private Bitmap m_imgIcoHeart;
		private Sprite m_sprLives;
		/**
		 * First index selects the orientation (0 as decoded, 1 rotated 90 degrees by the shared
		 * matrix), second index the roof bitmap (0 from roofb, 1 from roofw).
		 */
		public Bitmap[][] m_imgBarnRoof;
		public Bitmap[] m_imgBarnChevron;
    	public Bitmap m_imgBarnRoad, m_imgBarnFence;
		public Bitmap[] m_imgSheep;
		private Bitmap[] m_imgWingedSheep;
    	public Bitmap m_imgHomeBarn, m_imgHomeTitle, m_imgHomeSheep;

    	// text
    	public Paint m_paintLargeFont, m_paintMedFont, m_paintSmallFont;
    	private float fScoreTextLeft, fScoreTextTop,
    	              fBestScoreTextLeft, fBestScoreTextTop,
    	              fLivesTextLeft, fLivesTextTop;

    	// game field
    	private Paint m_paintBg;

		private GameOverAnimation m_GameOverAnimation;

		/**
		 * Decoding with inScaled uses the density-scaled resources, in ARGB_8888.
		 */
		public Image() {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// rotation matrix to pre-rotate images
			Matrix matrix = new Matrix();

			// buttons
	    	m_imgBnInfo = BitmapFactory.decodeResource(getResources(), R.drawable.bn_info, opt);
	    	m_imgBnScore = BitmapFactory.decodeResource(getResources(), R.drawable.bn_score, opt);

	    	// home screen
			matrix.reset(); matrix.preRotate(90);
			// The background is decoded without the options and stretched to exactly the surface
			// size.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
			m_imgBg = Bitmap.createScaledBitmap(bmp, m_iWidth, m_iHeight, true);
			m_imgBgDlg = BitmapFactory.decodeResource(getResources(), R.drawable.dlg, opt);
			m_imgBnPlay = BitmapFactory.decodeResource(getResources(), R.drawable.bn_play, opt);
			m_imgBnReplay = BitmapFactory.decodeResource(getResources(), R.drawable.bn_replay, opt);
			m_imgBnContinue = BitmapFactory.decodeResource(getResources(), R.drawable.bn_continue, opt);
			m_imgBnHome = BitmapFactory.decodeResource(getResources(), R.drawable.bn_home, opt);
			m_imgBnSubmit = BitmapFactory.decodeResource(getResources(), R.drawable.bn_submit, opt);
			m_imgDlgTxtPause = BitmapFactory.decodeResource(getResources(), R.drawable.dlg_txt_pause, opt);
			m_imgDlgTxtGameOver = BitmapFactory.decodeResource(getResources(), R.drawable.dlg_txt_gameover, opt);
			m_imgIcoScore = BitmapFactory.decodeResource(getResources(), R.drawable.ico_score, opt);
			m_imgIcoCreds = BitmapFactory.decodeResource(getResources(), R.drawable.ico_credits, opt);
			m_imgIcoTurbo = BitmapFactory.decodeResource(getResources(), R.drawable.ico_turbo, opt);
			m_imgTurboCloud = BitmapFactory.decodeResource(getResources(), R.drawable.turbocloud, opt);

			// sprites
			m_sprScore = new Sprite(m_Self,        1f + m_imgIcoScore.getWidth() / 2f,      1f + m_imgIcoScore.getHeight() / 2f, m_imgIcoScore, null);
			// The score, turbo and lives sprites share the same pulse parameters; Stats calls
			// SetPulseSize(true) to pulse them when their values change.
			m_sprScore.SetPulseSize(false, 1f, 1f, 0.98f, 1.35f, 0.03f, 0.05f, 2, false);
			// The turbo icon sits at the top-right corner and scales from that corner; the lives
			// icon sits at the bottom-left and scales from there.
			m_sprTurbo = new Sprite(m_Self, m_iWidth - m_imgIcoTurbo.getWidth() / 2f, 2f + m_imgIcoTurbo.getHeight() / 2f, m_imgIcoTurbo, null);
			m_sprTurbo.SetPulseSize(false, 1f, 1f, 0.98f, 1.35f, 0.03f, 0.05f, 2, false);
			m_sprTurbo.SetScaleOrigin(Sprite.ScaleOrigin.TOPRIGHT);

			m_imgIcoHeart = BitmapFactory.decodeResource(getResources(), R.drawable.ico_heart, opt);
			m_sprLives = new Sprite(m_Self,     m_imgIcoHeart.getWidth() / 2f, m_iHeight - m_imgIcoHeart.getHeight() / 2f, m_imgIcoHeart, null);
			m_sprLives.SetPulseSize(false, 1f, 1f, 0.98f, 1.35f, 0.03f, 0.05f, 2, false);
			m_sprLives.SetScaleOrigin(Sprite.ScaleOrigin.BOTTOMLEFT);

			// barn
			m_imgBarnRoof = new Bitmap[2][2];
			m_imgBarnRoof[0][0] = BitmapFactory.decodeResource(getResources(), R.drawable.roofb, opt);
			int w = m_imgBarnRoof[0][0].getWidth();
			int h = m_imgBarnRoof[0][0].getHeight();
			// The rotated roofs reuse the first roof's width and height, so both roof bitmaps are
			// expected to share one size.
			m_imgBarnRoof[1][0] = Bitmap.createBitmap(m_imgBarnRoof[0][0], 0, 0, w, h, matrix, false);
			m_imgBarnRoof[0][1] = BitmapFactory.decodeResource(getResources(), R.drawable.roofw, opt);
			m_imgBarnRoof[1][1] = Bitmap.createBitmap(m_imgBarnRoof[0][1], 0, 0, w, h, matrix, false);

			m_imgBarnChevron = new Bitmap[2];
			m_imgBarnChevron[0] = BitmapFactory.decodeResource(getResources(), R.drawable.chevron1, opt);
			m_imgBarnChevron[1] = BitmapFactory.decodeResource(getResources(), R.drawable.chevron2, opt);
			m_imgBarnRoad = BitmapFactory.decodeResource(getResources(), R.drawable.entrancepath, opt);
	    	m_imgBarnFence = BitmapFactory.decodeResource(getResources(), R.drawable.fence, opt);

			// unit
	    	m_imgSheep = new Bitmap[2];
			m_imgSheep[0] = BitmapFactory.decodeResource(getResources(), R.drawable.sheepb, opt);
			m_imgSheep[1] = BitmapFactory.decodeResource(getResources(), R.drawable.sheepw, opt);
			m_imgWingedSheep = new Bitmap[2];
			m_imgWingedSheep[0] = BitmapFactory.decodeResource(getResources(), R.drawable.sheepwhw, opt);
			m_imgWingedSheep[1] = BitmapFactory.decodeResource(getResources(), R.drawable.sheepwhw2, opt);

			// home
			m_imgHomeBarn = BitmapFactory.decodeResource(getResources(), R.drawable.home_barn, opt);
			m_imgHomeTitle = BitmapFactory.decodeResource(getResources(), R.drawable.home_title, opt);
			m_imgHomeSheep = BitmapFactory.decodeResource(getResources(), R.drawable.home_sheep, opt);

			// font params
		    m_paintLargeFont = new Paint();
		    m_paintLargeFont.setColor(Color.WHITE);
		    // Font sizes follow icon heights, so text scales with the density-scaled icons.
		    m_paintLargeFont.setTextSize(m_imgIcoScore.getHeight() * 0.9f);
		    m_paintLargeFont.setAntiAlias(true);

		    m_paintMedFont = new Paint();
		    m_paintMedFont.setColor(Color.WHITE);
		    m_paintMedFont.setTextSize(m_imgIcoCreds.getHeight() * 0.85f);
		    m_paintMedFont.setAntiAlias(true);

		    m_paintSmallFont = new Paint();
		    m_paintSmallFont.setColor(Color.rgb(220, 220, 220));
		    m_paintSmallFont.setTextSize(m_imgIcoCreds.getHeight() * 0.6f);
		    m_paintSmallFont.setAntiAlias(true);

			// parameters for bg drawing
			m_paintBg = new Paint();
			m_paintBg.setAntiAlias(false);
			m_paintBg.setDither(false);
			m_paintBg.setXfermode(null);

			// Score text starts just right of the score icon; its baseline is one ascent plus a
			// fifth of the descent below the top edge, so the glyph tops touch the top of the
			// screen.
			fScoreTextLeft  =  1.1f * m_imgIcoScore.getWidth();
			fScoreTextTop   = -m_paintLargeFont.ascent() + 0.2f * m_paintLargeFont.descent();
			fBestScoreTextLeft = 5;
			// The best-score line is placed so its text ends near the bottom of the score icon,
			// below the score.
			fBestScoreTextTop  = fScoreTextTop + 1 + m_imgIcoScore.getHeight() - ( -m_paintSmallFont.ascent() + 0.2f * m_paintSmallFont.descent() );

			fLivesTextLeft = 1.1f * m_imgIcoHeart.getWidth();
			// The lives text baseline sits one descent above the bottom edge, next to the heart
			// icon.
			fLivesTextTop  = m_iHeight - m_paintMedFont.descent();

			// animations
			m_GameOverAnimation = new GameOverAnimation(this);
		}

		/**
		 * Spins five winged sheep around a point: each frame adds 6 degrees, a full turn takes 60
		 * frames, and after two turns (120 frames) the animation counts as elapsed.
		 */
		private class GameOverAnimation {
			private final int MaxTurn = 2; // let it spin twice

			/**
			 * Five sheep spaced 360 / 5 = 72 degrees apart.
			 */
			private final int MaxPts = 5;
			private final float AngleStep = 360f / MaxPts,
			                    AngleRotate = 6f;
			private Coord m_ptCenter = new Coord(),
			              m_ptOut = new Coord();
			private float m_Radius;

			/**
			 * m_TurnCount at MaxTurn means idle; Set restarts it from 0.
			 */
			private int m_TurnCount;
			private float fCurAngle;
			private int m_ImgIndex;
			private boolean m_bJustElapsed;

			/**
			 * The circle radius equals the width of the first winged-sheep bitmap.
			 */
			public GameOverAnimation(Image pImage) {
				m_Radius = pImage.m_imgWingedSheep[0].getWidth();
				Reset();
			}

			/**
			 * Leaves the animation idle by setting the turn count to MaxTurn, so Elapsed() is
			 * true.
			 */
			public void Reset() {
				m_TurnCount = MaxTurn;
				fCurAngle = 0;
				m_ImgIndex = 0;
				m_bJustElapsed = false;
			}

			/**
			 * Starts the spin at the given centre and arms the one-shot flag read by
			 * IsJustElapsed.
			 */
			public void Set(float ax, float ay) {
				m_ptCenter.Set(ax, ay);
				m_TurnCount = 0;
				fCurAngle = 0;
				m_ImgIndex = 0;
				m_bJustElapsed = true;
			}

			public boolean Elapsed() { return (MaxTurn <= m_TurnCount); }

			/**
			 * Returns true exactly once after a started spin ends; Scene.Animate uses it to call
			 * ForgiveCollision a single time.
			 */
			public boolean IsJustElapsed() {
				boolean bResult = false;

				if (Elapsed() && m_bJustElapsed) {
					m_bJustElapsed = false;
					bResult = true;
				}

				return bResult;
			}

			public boolean Animate() {
				boolean bAnimating = false;
				if (!Elapsed()) {
					// When the next step would reach 360 the angle wraps to 0 and a turn is
					// counted, so angles run 0, 6, ..., 354.
					if (fCurAngle + AngleRotate < 360f)
						fCurAngle += AngleRotate;
					else {
						fCurAngle = 0;
						++m_TurnCount;
					}
					// Switches between the two winged-sheep bitmaps every frame.
					m_ImgIndex = 1 - m_ImgIndex;
					bAnimating = true;
				}

				return bAnimating;
			}

			/**
			 * Returns false when idle, which lets Scene.Draw paint the game-over dialog instead.
			 */
			public boolean Draw(Canvas canvas) {
				if (!Elapsed()) {
					float a, cosa, sina, xnew, ynew;

					for (int i=0; i<MaxPts; ++i) {
						a = (float) Math.toRadians(fCurAngle + i * AngleStep);
						cosa = Geo.cos(a);
						sina = Geo.sin(a);

						// The point (radius, 0) relative to the centre is rotated by angle a with
						// the standard 2D rotation and moved back; the bitmap's top-left corner is
						// placed there.
						m_ptOut.Set( m_ptCenter.x + m_Radius, m_ptCenter.y );
						m_ptOut.x -= m_ptCenter.x; m_ptOut.y -= m_ptCenter.y;
						xnew = m_ptOut.x * cosa - m_ptOut.y * sina;
						ynew = m_ptOut.x * sina + m_ptOut.y * cosa;
						m_ptOut.x = m_ptCenter.x + xnew;
						m_ptOut.y = m_ptCenter.y + ynew;
						canvas.drawBitmap(m_imgWingedSheep[m_ImgIndex], m_ptOut.x, m_ptOut.y, null);
					}
					return true;
				}
				return false;
			}
		}
	}

	/**
	 * Holds lives, score, best score and credits, keeps their display strings current, and saves
	 * best score and credits to SharedPreferences.
	 */
	protected class Stats {
		// scores
		private int m_iLives;
		public String m_sLives;

		/**
		 * m_iTurbo is always m_iCreds / Cost.TURBO, recomputed in UpdateCreds.
		 */
		private long m_iCreds, m_iTurbo;
		private float fTurboTextLeft, fTurboTextTop;

	    public long m_iBestScore;
		private long m_iScore;
	    private String sScore, m_sBestScore, sTurbo;
	    public int m_ActiveUnitsCount;

	    public boolean m_bNewRecord;

	    // settings
        private final String PreferencesFilename = "Settings.dat";
        private final int MaxLives = 3;

        private Handler m_hSubmit;
        private Runnable m_rSubmit;

		/**
		 * Must be built after m_Image, because LoadSettings calls UpdateCreds, which measures text
		 * with Image paints and pulses the turbo sprite.
		 */
		public Stats() {
			LoadSettings();

			m_hSubmit = new Handler(m_Context.getMainLooper());
			m_rSubmit = new Runnable() {
		    	public void run() { SubmitScoreRunnable(); }
		    };
		}

		/**
		 * Writes under "Stats." keys so they do not clash with the Scene's own "GameState" key.
		 */
		public void saveState(Bundle b){
			b.putLong("Stats.Creds", m_iCreds);
			b.putLong("Stats.Score", m_iScore);
			b.putLong("Stats.BestScore", m_iBestScore);
			b.putInt("Stats.Lives", m_iLives);
		}

		/**
		 * Missing keys fall back to zero counters and full lives; the display strings and turbo
		 * position are then rebuilt from the restored values.
		 */
		public void readState(Bundle b){
			m_iCreds = b.getLong("Stats.Creds", 0);
			m_iScore = b.getLong("Stats.Score", 0);
			m_iBestScore = b.getLong("Stats.BestScore", 0);
			m_iLives = b.getInt("Stats.Lives", MaxLives);
			sScore = Long.toString(m_iScore); m_sLives = Integer.toString(m_iLives);
			UpdateBestScore(); UpdateCreds(0);
	    }

        /**
         * Resets lives, score and the record flag for a new round; credits and best score carry
         * over between games.
         */
        public void NewGame() {
            m_bNewRecord = false;

            m_iLives = MaxLives;
	        m_sLives = Integer.toString(m_iLives);

	        m_iScore = 0;
	        sScore = "0";

	        m_ActiveUnitsCount = 0;
	        UpdateBestScore();
        }

        /**
         * Takes one life per call (never below 0); on the last one, a score above the best becomes
         * the new record and is saved. Returns true when no lives remain.
         */
        public boolean GameOver() {
        	if (m_iLives > 0) { m_iLives--; m_sLives = Integer.toString(m_iLives); m_Image.m_sprLives.SetPulseSize(true); }
        	if (m_iLives == 0) {
        		if (m_iScore > m_iBestScore) {
        			m_bNewRecord = true;
        			m_iBestScore = m_iScore; UpdateBestScore(); SaveBest(); SaveCreds();
        		}
        	}

        	return (m_iLives == 0);
        }

        /**
         * Posted to the main looper so the terms-of-service prompt and toasts run on the UI
         * thread.
         */
        private void SubmitScore()
        	{ m_hSubmit.post(m_rSubmit); }

	    /**
	     * Results arrive through SubmitScoreResult: with no network, or when the terms are
	     * declined, an error is reported; on acceptance the submit button is disabled and the best
	     * score (not the current one) is sent.
	     */
	    private void SubmitScoreRunnable() {
	    	if (!isOnline()) {
	    		m_Self.SubmitScoreResult(false, m_Context.getString(R.string.sErrNoInternet));
	    		return;
	    	}

	    	// The callback treats a null Boolean like a refusal.
	    	ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService((Activity)m_Context, new Continuation<Boolean>() {
	    		@Override
	    		public void withValue(Boolean bAgreed, Exception e) {
	    			if ( (bAgreed != null) && (bAgreed == true) ) {
	    				((pnPause)m_pnDlg).EnableSubmitButton(false);
	    				ScoreloopManagerSingleton.get().onGamePlayEnded((double)m_iBestScore, null);
	    			} else {
	    				m_Self.SubmitScoreResult(false, m_Context.getString(R.string.sSL_AcceptTOS));
	    			}
	    		}
	    	});
	    }

	    /**
	     * Every call adds 1 to the score; credits, the balloon and the sound are applied only for
	     * a positive value.
	     */
	    public void IncCreds(Coord pt, int iValue) {
	    	if (iValue > 0) {
	    		PopBaloon(pt, m_Image.m_imgIcoCreds, true);
	    		UpdateCreds(iValue);
	    		m_Sound.Sfx(Sound.Tag.ENTERFARM);
	    	}

	        sScore = Long.toString(++m_iScore); m_Image.m_sprScore.SetPulseSize(true);
	        // Example: with 2 lives, the call that raises the score from 199 to 200 restores a
	        // life and drops a heart balloon onto the lives icon.
	        if (m_iScore % RestoreLifeScore == 0 && m_iLives < MaxLives) {
	        	++m_iLives; m_sLives = Integer.toString(m_iLives); m_Image.m_sprLives.SetPulseSize(true);
	        	PopBaloon(1.0f, m_Image.m_sprLives.getTop(), m_Image.m_imgIcoHeart, false);
	        }

	        UpdateBestScore();
	    }

	    /**
	     * Spends credits only when enough remain; returns whether it did. The point argument is
	     * not read.
	     */
	    public boolean DecCreds(Coord pt, int iValue) {
	    	boolean bSpent = false;

	    	if ( CanSpendCreds(iValue) ) {
	        	UpdateCreds(-iValue); bSpent = true;
	    	}

	    	return bSpent;
	    }

	    /**
	     * True while the balance after spending would stay at zero or above; 10 credits can pay a
	     * cost of 10.
	     */
	    public boolean CanSpendCreds(int iValue)   { return (m_iCreds - iValue >= 0); }

	    /**
	     * Negative values spend and positive values earn; every call also persists the credit
	     * total.
	     */
	    public void UpdateCreds(int iValue) {
			// Example: 65 + 10 credits moves 65 / 70 = 0 to 75 / 70 = 1, so the turbo icon pulses.
			boolean bPulse = iValue < 0 || m_iCreds / Cost.TURBO < (m_iCreds + iValue) / Cost.TURBO; // pulse when turbo increments, or as you dec creds
	        m_iCreds += iValue;
			m_iTurbo = m_iCreds / Cost.TURBO;

			// adjust alignment
			sTurbo = Long.toString(m_iTurbo);
			// The turbo count is right-aligned beside the turbo icon, so its x is recomputed from
			// the text width whenever the number changes.
			fTurboTextLeft = m_iWidth - (m_Image.m_imgIcoTurbo.getWidth() + 1.5f * m_Image.m_paintSmallFont.measureText(sTurbo));
			fTurboTextTop  = -m_Image.m_paintMedFont.ascent() + 0.4f * m_Image.m_paintMedFont.descent();

			m_Image.m_sprTurbo.SetPulseSize(bPulse);

			SaveCreds();
	    }

	    /**
	     * While the current score beats the best, the best label is emptied and Scene.Draw skips
	     * it; otherwise it shows "best: N" and asks SaveBest to persist.
	     */
	    private void UpdateBestScore() {
	        if (m_iBestScore >= m_iScore) {
	        	m_sBestScore = "best: " + Long.toString(m_iBestScore);
	        	SaveBest();
	        } else m_sBestScore = "";
	    }

	    public long getScore() { return m_iScore; }

	    /**
	     * Mode 0 opens the shared preferences file privately; missing keys give 0.
	     */
	    private void LoadSettings() {
			SharedPreferences settings = m_Context.getSharedPreferences(PreferencesFilename, 0);
	        m_iBestScore = settings.getLong("Best.Score", 0);
	        m_iCreds = settings.getLong("Credits", 0);
	        UpdateCreds(0);
		}

		/**
		 * Persists best score and credits, then releases the sound pool, media player and ad view.
		 */
		public void SaveSettings() {
			SaveBest(); SaveCreds();
			m_Sound.Release();
			m_Ads.Release();
		}

		public void SaveBest() {
			SharedPreferences settings = m_Context.getSharedPreferences(PreferencesFilename, 0);
			// Writes only when the best score exceeds the stored one, so repeated calls do not
			// touch storage.
			if (m_iBestScore > settings.getLong("Best.Score", 0)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("Best.Score", m_iBestScore);
				editor.commit();
			}
		}

		public void SaveCreds() {
			SharedPreferences settings = m_Context.getSharedPreferences(PreferencesFilename, 0);

			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("Credits", m_iCreds);
			editor.commit();
		}

	}

	/**
	 * Loads one fact per non-empty line of the raw facts resource and hands them out at random
	 * without repeating any of the last five.
	 */
	protected class Facts {
		private ArrayList<String> m_arFacts;
		private ArrayList<Integer> m_arLastFactIndex;

		public Facts() {
			InputStream inputStream = m_Context.getResources().openRawResource(R.raw.facts);
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			m_arFacts = new ArrayList<String>();
			m_arLastFactIndex = new ArrayList<Integer>();

			String line;
			try {
				// An IOException stops reading and keeps whatever lines were read before it.
				while ((line = buffreader.readLine()) != null) {
					if (line.length() > 0) m_arFacts.add(line);
				}
				buffreader.close();
			} catch (IOException e) { }
		}

		public String GetRandomFact() {
			int countFacts = m_arFacts.size();
			int index;

			// Redraws until the index is not in the recent-index list.
			do { index = Geo.rndi(0, countFacts - 1); } while (m_arLastFactIndex.contains(index));
			m_arLastFactIndex.add(Integer.valueOf(index));
			if (m_arLastFactIndex.size() > 5) m_arLastFactIndex.remove(0); // don't repeat
			return m_arFacts.get(index);
		}
	}

	/**
	 * Owns the looping background music and a pool of short effects keyed by the Tag values.
	 */
	protected class Sound {
		final class Tag {
	        static final int TOUCH = 0, TOFARM = 1, ENTERFARM = 2, NEWBORN = 3, TURBO = 4, COLLIDE = 5;
	    };

		private MediaPlayer m_MediaPlayer;
		private SoundPool m_SoundPool;

		private int[] m_sndTouch;
		private int m_sndToFarm;
		private int m_sndCollide;
		private int m_sndEnterFarm;
		private int m_sndNewborn;
		private int m_sndTurbo;

		public Sound() {
			m_MediaPlayer = MediaPlayer.create(m_Context, R.raw.music);
			m_MediaPlayer.setLooping(true);
			// Up to 10 effects can play at once, on the music audio stream.
			m_SoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			m_sndTouch = new int[2];

			m_sndTouch[0] = m_SoundPool.load(m_Context, R.raw.sheephasbeentouched, 1);
			m_sndTouch[1] = m_SoundPool.load(m_Context, R.raw.sheephasbeentouched2, 1);
			m_sndToFarm = m_SoundPool.load(m_Context, R.raw.sheepgotdirectiontofarm, 1);
			m_sndCollide = m_SoundPool.load(m_Context, R.raw.sheepcollide, 1);
			m_sndEnterFarm = m_SoundPool.load(m_Context, R.raw.sheepentersfarm, 1);
			m_sndNewborn = m_SoundPool.load(m_Context, R.raw.newsheep, 1);
			m_sndTurbo = m_SoundPool.load(m_Context, R.raw.turbo, 1);
		}
		/**
		 * Called from Stats.SaveSettings; both players are unusable afterwards.
		 */
		public void Release() { m_SoundPool.release(); m_MediaPlayer.release(); }
		public void Sfx(int iValue) {
			switch (iValue) {
        		// Only the first of the two touch samples is played, at 70% volume; unknown tags
        		// play nothing.
        		case Tag.TOUCH:      m_SoundPool.play(m_sndTouch[0], 0.7f, 0.7f, 0, 0, 1); break;
        		case Tag.TOFARM:     m_SoundPool.play(m_sndToFarm, 1, 1, 0, 0, 1); break;
        		case Tag.ENTERFARM:  m_SoundPool.play(m_sndEnterFarm, 1, 1, 0, 0, 1); break;
        		case Tag.NEWBORN:    m_SoundPool.play(m_sndNewborn, 1, 1, 0, 0, 1); break;
        		case Tag.TURBO:      m_SoundPool.play(m_sndTurbo, 1, 1, 0, 0, 1); break;
        		case Tag.COLLIDE:    m_SoundPool.play(m_sndCollide, 1, 1, 0, 0, 1); break;
        	}
		}
		public void Music(boolean bValue) {
			if (bValue) m_MediaPlayer.start(); else m_MediaPlayer.pause();
		}

		/**
		 * Acts only in HOME or PLAYING, so music paused by the pause or game-over dialog stays
		 * paused when the app resumes.
		 */
		public void PauseApp(boolean bValue) {
			if (Scene.this.m_GameState != GameState.HOME && Scene.this.m_GameState != GameState.PLAYING) return;
			// An IllegalStateException from a released or unprepared player is ignored.
			try {
		      if (bValue && m_MediaPlayer.isPlaying()) m_MediaPlayer.pause();
		      else if (!bValue && !m_MediaPlayer.isPlaying()) m_MediaPlayer.start();
			} catch (IllegalStateException e) { return; }
		}
	}

	/**
	 * Turns raw touches into sheep control: a touch picks a sheep, dragging past a threshold draws
	 * its path, and a tap without dragging fires its power-up.
	 */
	protected class TouchProps {
		private Oveja m_OvejaHitTest;
		private Coord m_ptFirstTouch, m_ptCurTouch;
		private boolean bTouchDrag;
		public Vibrator m_Vibrator;

		public TouchProps() {
		    m_Vibrator = (Vibrator) m_Context.getSystemService(Context.VIBRATOR_SERVICE);
		    m_ptFirstTouch = new Coord(); m_ptCurTouch = new Coord(0,0);
			Reset();
		}

	    /**
	     * Both conversions copy the coordinates unchanged, since world and screen sizes are equal.
	     */
	    public void ScreenToWorld(float ax, float ay, Coord ptOut)
                {  ptOut.Set(ax, ay); }
	    public void WorldToScreen(float ax, float ay, Coord ptOut)
                { ptOut.Set(ax, ay); }

		public void Reset() {
			bTouchDrag = false;
			m_OvejaHitTest = null;
			// NOWHERE marks the first touch as unset.
			m_ptFirstTouch.Set(Coord.NOWHERE, Coord.NOWHERE);
		}

	    public void SetCurTouch(EventCoord event) {
	    	ScreenToWorld(event.getX(), event.getY(), m_ptCurTouch);
	    	AdjustToGamefieldSize();
	    }

	    /**
	     * Only the right and bottom edges are clamped; a point closer than MAXRADIUS to them is
	     * pulled to EDGEDISTANCE from the edge.
	     */
	    private void AdjustToGamefieldSize() {
	    	// restrict touch coordinates to the gamefield
	    	if (m_ptCurTouch.x > World.WIDTH  - Oveja.World.MAXRADIUS) m_ptCurTouch.x = World.WIDTH  - Oveja.World.EDGEDISTANCE;
	    	if (m_ptCurTouch.y > World.HEIGHT - Oveja.World.MAXRADIUS) m_ptCurTouch.y = World.HEIGHT - Oveja.World.EDGEDISTANCE;
	    }

	    /**
	     * Records where the drag began and marks the sheep as held.
	     */
	    public void SetUnitTouched(Oveja ov) {
	    	m_ptFirstTouch.Set(m_ptCurTouch.x, m_ptCurTouch.y);
	    	m_OvejaHitTest = ov;
	    	m_OvejaHitTest.SetUnderTouch(true);
	    }

		/**
		 * When sheep overlap, the first one in m_Oveja that passes the hit test is taken.
		 */
		public void Down() {
			// hit-test units
			bTouchDrag = false;

			for (Oveja ov : m_Oveja)
			  if (ov.HitTest(m_ptCurTouch)) { SetUnitTouched(ov); break; }
		}

		/**
		 * Nothing happens until the finger has moved at least MAXRADIUS from the first touch;
		 * after that every move is handled as a drag.
		 */
		public void Move() {
			if (m_OvejaHitTest == null) return;

			// ignore negligent 'moves'
			float d;
			if (!bTouchDrag) {
				d = Geo.Distance(m_ptFirstTouch, m_ptCurTouch); if (d < Oveja.World.MAXRADIUS) return; else bTouchDrag = true;
			}

			// Points are added only while the sheep is on a user-drawn path; when the path reaches
			// home, the trace is closed and the sheep released so later moves ignore it.
			if (m_OvejaHitTest.IsUserPath()) {
			  m_OvejaHitTest.AddTouch(m_ptCurTouch.x, m_ptCurTouch.y);

			  if (m_OvejaHitTest.GoingHome()) {
			  	m_OvejaHitTest.CloseTrace();
			  	m_OvejaHitTest = null;
			  }
			} else if (bTouchDrag) { m_OvejaHitTest.OpenTrace(true); }
		}

		/**
		 * Releasing closes any open trace; a release without a drag counts as a tap and applies
		 * power-up 0.
		 */
		public void Up() {
			if (m_OvejaHitTest != null) {
				m_OvejaHitTest.CloseTrace();
				if (!bTouchDrag) m_OvejaHitTest.ApplyPowerup(0);
				Reset();
			}
		}
	}

	public Scene(Context context) { this(context, null, 0); }
	public Scene(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	/**
	 * All three constructors end here; setup happens later in Init and InitScreen.
	 */
	public Scene(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    // screen init
    protected void Init() {
	    // Set before the base Init runs, since inner classes created later use it.
	    m_Self = this;

		// call the base class
		super.Init();

	    // functions to call to show dialogs
	    m_hAboutDlg = new Handler(m_Context.getMainLooper());
	    m_rAboutDlg = new Runnable() { public void run() { ShowAboutDlg(); } };

	    // Defaults the prompt to the exit-to-main-menu variant.
	    m_bPromptDlg_GotoMainMenu = true;
	    m_hPromptDlg = new Handler(m_Context.getMainLooper());
	    m_rPromptDlg = new Runnable() { public void run() { ShowPromptDlg(m_bPromptDlg_GotoMainMenu); } };

	    m_Facts = new Facts();
	    m_Sound = new Sound();
    }

	/**
	 * Builds the game only on the first call (m_Image is still null); later calls, such as after a
	 * surface change, only run the base method.
	 */
	public void InitScreen() {
    	super.InitScreen();

    	// this is where we really start the game, having gotten width and height from the Graphics Surface
	    if (m_Image == null) {
	        // World size must be set before the per-type World.Update calls and before images are
	        // scaled.
	        World.WIDTH = m_iWidth; World.HEIGHT = m_iHeight;

	        m_Image = new Image();
			Oveja.World.Update(this);
	        TailTrail.World.Update();
	        Barn.World.Update(this);
	        Trace.World.Update(this);

	        m_pnHome = new pnHome(this);
		    m_TouchProps = new TouchProps();

		    // Units need the images and the updated world sizes; Ads and Stats follow, and Stats
		    // needs m_Image before it is created.
		    InitUnits();

		    // GUI
		    m_Ads = new Ads(true);

		    m_Stats = new Stats();

		    MainMenu();
		}
	}

	/**
	 * Creates the two barns (white, then black) and 20 sheep: even numbers go to the first barn,
	 * odd numbers to the second.
	 */
	private void InitUnits() {
	    m_Barn = new ArrayList<Barn>();
	    m_Oveja = new ArrayList<Oveja>();
	    m_Baloon = new ArrayList<BaloonText>();

	    m_Barn.add(new Barn(this, Oveja.UnitColor.WHITE));
	    m_Barn.add(new Barn(this, Oveja.UnitColor.BLACK));

	    // Filled when NewGame places the barns.
	    arObstacles = new RectF[m_Barn.size()];

	    // iteratively instantiate new sheep
    	for (int i=1; i<=20; i++)
    	  m_Oveja.add(new Oveja(this, (i%2==0) ? m_Barn.get(0) : m_Barn.get(1), i) );

    	m_UnitManager = new UnitManager(this);
	}


	/**
	 * Plays music, hides the banner and returns to the home panel; the current game's units are
	 * left as they are.
	 */
	private void MainMenu() {
		m_Sound.Music(true);

		m_Ads.SetVisible(false);

		m_GameState = GameState.HOME;
	}

	/**
	 * Has an effect only while playing: shows the pause dialog and banner and stops the music.
	 */
	public void PauseGame() {
		if (GameState.PLAYING == m_GameState) {
			// pause dlg
            m_pnDlg = new pnPause(this, pnPause.DialogType.PAUSE);

			m_GameState = GameState.PAUSED;

			m_Ads.SetVisible(true);

			m_Sound.Music(false);
		}
	}

	/**
	 * Called for each lost life: plays the spin at the given point and drops a heart from the
	 * lives icon; only the last life moves the game to OVER with the game-over dialog.
	 */
	public void GameOver(float ax, float ay) {
		m_Image.m_GameOverAnimation.Set(ax, ay);

		PopBaloon(m_Image.m_sprLives.getPos(), m_Image.m_imgIcoHeart, true);

        if ( m_Stats.GameOver() ) {
    		m_pnDlg = new pnPause(this, pnPause.DialogType.GAMEOVER);

        	m_GameState = GameState.OVER;

        	m_Ads.SetVisible(true);

        	m_Sound.Music(false);
        }
	}

	/**
	 * Has an effect only while paused; drops the dialog and returns to play.
	 */
	private void ContinueGame() {
		if (GameState.PAUSED == m_GameState) {
			m_Ads.SetVisible(false);

			m_Sound.Music(true);

			m_GameState = GameState.PLAYING;

			m_pnDlg = null;
		}
	}

	private void SubmitScore() { m_Stats.SubmitScore(); }
	/**
	 * Called from the Stats score submission path; on success the new-record flag is cleared so
	 * leaving no longer prompts. Both branches assume m_pnDlg is the pause/game-over panel.
	 */
	public void SubmitScoreResult(boolean bSuccess, String sErrMsg) {
    	if (bSuccess) {
    		m_Stats.m_bNewRecord = false;
    		Toast.makeText(m_Context, R.string.sSL_SuccessScorePosted, Toast.LENGTH_SHORT).show();
    		((pnPause)m_pnDlg).RemoveSubmitButton();
    	} else {
    		((pnPause)m_pnDlg).EnableSubmitButton(true);
    		Toast.makeText(m_Context, "Error.\n" + ((sErrMsg == null) ? "" : sErrMsg), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Resets stats, touch, animation, units and balloons, marks every sheep UNUSED, places the
	 * barns at random and resumes the surface loop.
	 */
	private void NewGame() {
		m_GameState = GameState.PLAYING;

		m_pnDlg = null;

        m_Ads.SetVisible(false);

        m_Baloon.clear();

        m_Stats.NewGame();
        m_TouchProps.Reset();
        m_Image.m_GameOverAnimation.Reset();
        Reset();
        m_UnitManager.Reset();

    	for (Oveja oveja : m_Oveja) oveja.SetState(Oveja.State.UNUSED);

	    int nCount = m_Barn.size();
	    Coord ptNew = new Coord();

	    boolean bStartOver;
	    int dstCount, nRetry;
	    // Barn placement runs as whole passes; a pass is dropped and redone when too many
	    // candidate spots are rejected.
	    do {
	    	dstCount = 0; nRetry = 0; bStartOver = false;
	    	// move all barns away, so that optimistically they don't intersect one another
		    for (Barn br : m_Barn) br.Set(Coord.NOWHERE, Coord.NOWHERE);
	    	// place all buildings respecting MinDistance
	    	placeBarns:
	    	for (int i=0; i<nCount; ++i) {
	    		// Each barn gets random positions inside the EdgeOffset margin until every other
	    		// placed barn is far enough away.
	    		Barn br = m_Barn.get(i);

		        do {
		        	ptNew.x = Geo.rndf(Barn.World.EdgeOffset, World.WIDTH - Barn.World.EdgeOffset);
		        	ptNew.y = Geo.rndf(Barn.World.EdgeOffset, World.HEIGHT - Barn.World.EdgeOffset);
		        	// A lone barn accepts its first candidate.
		        	if (1 == nCount) dstCount++;
		        	else {
		        		// Example with two barns: the first barn sees the second still at NOWHERE,
		        		// so both count and 2 == nCount accepts; the second barn is tested against
		        		// the first.
		        		dstCount = 0;
		        		// A barn still at the NOWHERE sentinel is not placed yet and is ignored, as
		        		// is the barn being placed itself.
		        		for (Barn brTest : m_Barn)
		        			if ((br == brTest) || (brTest.x == Coord.NOWHERE) || !Barn.LessThanMinDistance(ptNew, brTest)) dstCount++;
		        		    else {
		        		    	// if there are too many attempts, it's better to start over
		        		    	if (++nRetry > 10) { bStartOver = true; }
		        		    	// nRetry counts rejections across the whole pass, so more than 10
		        		    	// of them restart placement of all barns.
		        		    	break;
		        		    }
		        	}
		        } while ( !bStartOver && (dstCount != nCount) );

		        // after too many attempts, start over from scratch
		        if (bStartOver) break placeBarns;
		        else { br.Set(ptNew.x, ptNew.y); br.SetDoor(Geo.rndi(0, 3)); arObstacles[i] = br.GetRect(); }
		    }
	    } while (bStartOver);

	    // Restarts the surface loop and music for the new round.
	    resume();
	}

	/**
	 * Runs on the main looper: without a network it shows an error toast, otherwise it asks for
	 * the terms of service and opens the leaderboard screen once they are accepted.
	 */
	private void ShowScoreboard() {
		new Handler(m_Context.getMainLooper()).post(new Runnable() {
	        @Override
	          public void run() {
	        	if (!isOnline()) {
		    		Toast.makeText(m_Context, "Error.\n" + m_Context.getString(R.string.sErrNoInternet), Toast.LENGTH_LONG).show();
		    	} else {
		    		ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService((Activity)m_Context, new Continuation<Boolean>() {
		        		@Override
		        		public void withValue(Boolean bAgreed, Exception e) {
		        			if ( (bAgreed != null) && (bAgreed == true) ) {
		        				m_Context.startActivity(new Intent(m_Context, LeaderboardsScreenActivity.class));
		        			} else {
		        				// A refusal that carries an exception shows its message; a plain
		        				// refusal asks the user to accept the terms.
		        				if (e != null) Toast.makeText(m_Context, "Error.\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		        				else Toast.makeText(m_Context, R.string.sSL_AcceptTOS, Toast.LENGTH_LONG).show();
		        			}
		        		}
		        	});
		    	}
	       }
	    });
	}

    /**
     * Builds the About text from the raw about resource, used as a format string whose %s takes
     * the version and %d the current year.
     */
    private void ShowAboutDlg() {
    	String sVer = "not available";

        try {
            PackageInfo pi = m_Context.getPackageManager().getPackageInfo(m_Context.getPackageName(), 0);
            // Version text is "versionName rev.versionCode"; it stays "not available" when the
            // package lookup fails.
            sVer = pi.versionName + " rev." + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {};

    	InputStream inputStream = m_Context.getResources().openRawResource(R.raw.about);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(inputreader);

        StringBuilder sbText = new StringBuilder();
        String line;
        try {
			while (( line = buf.readLine()) != null) {
				sbText.append(line);
			    sbText.append("\n");
			}
			buf.close();
		} catch (IOException e) {
            // When the file cannot be read, a short fallback text with the same two placeholders
            // is used instead.
            sbText.append("Version %s\n");
            sbText.append("Copyright (c) %d Alex Sample\n\n");
            sbText.append("Oops... No additional information found - the app info file is missing :(");
		}

        // Web addresses in the message are turned into link spans.
        String sRawMsg = String.format(sbText.toString(), sVer, Calendar.getInstance().get(Calendar.YEAR));
        SpannableString sMsg = new SpannableString(sRawMsg);
        Linkify.addLinks(sMsg, Linkify.WEB_URLS);
        AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(m_Context, R.style.AppTheme)).create();
        alert.setTitle("About " + getResources().getString(R.string.app_name));
        alert.setMessage(sMsg);
        alert.setIcon(R.drawable.ic_launcher);
        alert.setCanceledOnTouchOutside(false);

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.sOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            }
        });

        // The message TextView exists only after show(), so the link movement method is set
        // afterwards.
        alert.show();

        // make the links in the message clickable
        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Asks for confirmation before leaving the current game: Yes goes to the main menu or starts a
     * new game, No just closes the dialog.
     */
    private void ShowPromptDlg(final boolean bGotoMainMenu) {
        AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(m_Context, R.style.AppTheme)).create();
        alert.setCanceledOnTouchOutside(false);

        alert.setMessage(bGotoMainMenu ? getResources().getString(R.string.sPromptExitToMainMenu) : getResources().getString(R.string.sPromptReplay));
        alert.setTitle(getResources().getString(R.string.app_name));
        alert.setIcon(R.drawable.ic_launcher);
        alert.setCanceledOnTouchOutside(false);

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.sYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        		if (bGotoMainMenu) MainMenu(); else NewGame();
        		dialog.dismiss();
            }
        });

        // Closing the dialog leaves the state unchanged.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.sNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });

        alert.show();
	}

	/**
	 * Sound changes come before the base pause and resume calls.
	 */
	public void pause()   { m_Sound.PauseApp(true);  super.pause(); }
    public void resume()  { m_Sound.PauseApp(false); super.resume(); }

    @Override
    public void Animate() {
    	// Advances one frame according to the game state.
    	switch (m_GameState) {
	    	case GameState.HOME:
	    		if (m_pnHome != null) m_pnHome.Animate();
	    		break;
	    	case GameState.PLAYING:
	    		// While the game-over spin runs, units and barns stand still; the frame it ends,
	    		// collision is forgiven once so play can go on.
	    		if ( !m_Image.m_GameOverAnimation.Animate() ) {
	    			m_UnitManager.Animate();
			    	for (Oveja ov : m_Oveja) ov.Animate();
			    	for (Barn br : m_Barn) br.Animate();
	    		} else if ( m_Image.m_GameOverAnimation.IsJustElapsed() ) {
	    			// game over animation just elapsed
	    			m_UnitManager.ForgiveCollision();
	    		}
	    		m_Image.m_sprScore.Animate(); m_Image.m_sprTurbo.Animate(); m_Image.m_sprLives.Animate();
			    // Removes at most one finished balloon per frame and leaves the loop right away,
			    // so the for-each iterator is not used after the list changes.
			    for (BaloonText bt : m_Baloon)
				   if (!bt.Animate()) { m_Baloon.remove(bt); break; }
			    break;
	    	case GameState.PAUSED:
	    		// animate the dialog over the (frozen) game field
	    		m_pnDlg.Animate();
	    		break;
	    	case GameState.OVER:
	    		// In OVER the dialog starts animating only after the spin has finished.
	    		if ( !m_Image.m_GameOverAnimation.Animate() ) {
	    			// animate the dialog over the (frozen) game field
	    			m_pnDlg.Animate();
	    		}
	    		break;
    	}
    }

    @Override
    public void Draw(Canvas canvas) {
    	// Layer order: background, barns layer 1, sheep layer 1, sheep layer 2, barns layer 2,
    	// balloons, then the score, turbo and lives display on top.
    	if (m_GameState == GameState.HOME) {
    	 if (m_pnHome != null) m_pnHome.Draw(canvas);
    	} else {
    	  // game background
    	  canvas.drawBitmap(m_Image.m_imgBg, 0, 0, m_Image.m_paintBg);
	      // barns
	      for (Barn br : m_Barn) br.Draw(canvas, 1);
	      for (Oveja ov : m_Oveja) ov.Draw(canvas, 1);
	      for (Oveja ov : m_Oveja) ov.Draw(canvas, 2);
	      for (Barn br : m_Barn) br.Draw(canvas, 2);
	      // baloons
	      for (BaloonText bt : m_Baloon) bt.Draw(canvas);

	      // score and other info
	      canvas.drawText(m_Stats.sScore, m_Image.fScoreTextLeft, m_Image.fScoreTextTop, m_Image.m_paintLargeFont);
	      // The best label is empty while the current score beats the best.
	      if (m_Stats.m_sBestScore.length() != 0) canvas.drawText(m_Stats.m_sBestScore, m_Image.fBestScoreTextLeft, m_Image.fBestScoreTextTop, m_Image.m_paintSmallFont);
	      m_Image.m_sprScore.Draw(canvas);

	      // The turbo count and icon are hidden until at least one turbo is affordable.
	      if (m_Stats.m_iCreds > 0 && m_Stats.m_iTurbo > 0) {
		      canvas.drawText(m_Stats.sTurbo, m_Stats.fTurboTextLeft, m_Stats.fTurboTextTop, m_Image.m_paintMedFont);
		      m_Image.m_sprTurbo.Draw(canvas);
	      }

	      canvas.drawText(m_Stats.m_sLives, m_Image.fLivesTextLeft, m_Image.fLivesTextTop, m_Image.m_paintMedFont);
	      m_Image.m_sprLives.Draw(canvas);

	      // dialog pause/continue/replay + optional submit for PAUSED state
	      if (GameState.PAUSED == m_GameState) {
	    	  m_pnDlg.Draw(canvas);
	      } else {
	      if (GameState.OVER == m_GameState) {
	    	  // In OVER the spin is drawn first and the dialog appears only when the spin no
	    	  // longer draws; in PLAYING the spin draws over the field and draws nothing when
	    	  // idle.
	    	  if ( !m_Image.m_GameOverAnimation.Draw(canvas) ) m_pnDlg.Draw(canvas);
	      } else m_Image.m_GameOverAnimation.Draw(canvas);
	      }

    	}
    }

    /**
     * While playing, Back pauses; in every other state, including home, it asks whether to go to
     * the main menu.
     */
    public void onBackPressed() {
    	switch (m_GameState) {
    	case GameState.PLAYING:
    		PauseGame(); break;
    	default:
    		ShowPromptDlg(true);
    	}
	}

    /**
     * Sends each touch to the panel or handler for the current state.
     */
    @Override
    public void TouchEvent(EventCoord event) {
    	switch (m_GameState) {
    	case GameState.HOME:
    	    int iCmd = m_pnHome.TouchEvent(event);
    	    switch (iCmd) {
    	    	case Cmd.PLAY: NewGame(); break;
    	    	case Cmd.SCOREBOARD: ShowScoreboard(); break;
    	    	// The About dialog is posted to the main looper instead of being built here.
    	    	case Cmd.ABOUT: m_hAboutDlg.post(m_rAboutDlg); break;
    	    }
    		break;
    	case GameState.PLAYING:
    		// game field accepts touches only after the game over animation has elapsed
    		if ( m_Image.m_GameOverAnimation.Elapsed() ) {
	    		// Touches are ignored while a game-over spin runs; each accepted event is clamped
	    		// to the field, then handled as down, up or move.
	    		m_TouchProps.SetCurTouch(event);
	    		int iTouchAction = event.getAction();

	    		switch (iTouchAction) {
	    		case MotionEvent.ACTION_DOWN: m_TouchProps.Down(); break;
	    		case MotionEvent.ACTION_UP:   m_TouchProps.Up(); break;
	    		case MotionEvent.ACTION_MOVE: m_TouchProps.Move(); break;
	    		}
	    	}
    		break;
    	case GameState.PAUSED:
    	case GameState.OVER:
    		// In OVER the dialog takes no touches until the spin has finished.
    		if ( (GameState.OVER == m_GameState) && !m_Image.m_GameOverAnimation.Elapsed() ) break;

    		iCmd = m_pnDlg.TouchEvent(event);
    	    switch (iCmd) {
				case Cmd.REPLAY: {
					// Replay starts at once when paused with a score of at most MINPROMPT, or
					// after a game over without a new record; otherwise it asks first. Example:
					// paused at 2 starts at once, paused at 4 prompts.
					if ( ((GameState.PAUSED == m_GameState) && m_Stats.getScore() <= MINPROMPT || (GameState.OVER == m_GameState) && !m_Stats.m_bNewRecord) ) { NewGame(); break; }
		    		m_bPromptDlg_GotoMainMenu = false; m_hPromptDlg.post(m_rPromptDlg);
		    		break;
				}
	    		case Cmd.CONTINUE: ContinueGame(); break;
	    		case Cmd.HOME: {
					// Same rule as replay, but the confirmed action is the main menu.
					if ( ((GameState.PAUSED == m_GameState) && m_Stats.getScore() <= MINPROMPT || (GameState.OVER == m_GameState) && !m_Stats.m_bNewRecord) ) { MainMenu(); break; }
					m_bPromptDlg_GotoMainMenu = true; m_hPromptDlg.post(m_rPromptDlg);
	    			break;
	    		}
    			// Submission runs through Stats, and its result comes back through
    			// SubmitScoreResult.
    			case Cmd.SUBMITSCORE: SubmitScore(); break;
    		}
    		break;
    	}
    }
}
