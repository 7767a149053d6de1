/*
 * Draws one bitmap centred on a point, optionally rotated, pulsing in size or alpha, or briefly
 * squeezed after a touch. Three ShrinkBloat animators hold the pulse values; Animate advances them
 * once per frame. Draw wraps rotation and scaling in a canvas save/restore and scales around a
 * stored origin. The origin is derived from the centre and the bitmap's top-left corner, so Set
 * must place the sprite before the origin is meaningful. A running touch pulse overrides the size
 * pulse in both Animate and Draw.
 */
package com.cyvalio.oveja;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Sprite {
	/**
	 * Selects the pivot for scaling; SetScaleOrigin leaves the previous pivot unchanged for any
	 * other value.
	 */
	static class ScaleOrigin {
		final static int CENTER = 0;
		final static int TOPLEFT = 1;
		final static int BOTTOMLEFT = 2;
		final static int TOPRIGHT = 3;
	};
	
	private Scene m_Scene;				// Scene object
	
	private Coord m_ptCtr;				// Centre of Bitmap
	private Coord m_ptBmp;				// Bitmap position
	private Coord m_ptScaleOrigin;		// Origin for scale transform
	private int m_iScaleOrigin;			// Origin designator for scale transform
	private float m_fAngle;				// Angle for rotate transform
	
	private RectF m_rc;					// Sprite bounding rectangle in world coordinates
	
	private Bitmap m_bmp;				// Enabled bitmap
	private Bitmap m_bmpDis;			// Disabled bitmap
	private boolean m_bEnabled;			// Enabled/disabled flag
	
	private Paint m_paint;
	
	private boolean m_bRotate;			// Rotation transform
	private float m_fAngleDelta;		// Angle delta for rotation transform
	
	private boolean m_bPulseSize;		// Expanding/shrinking using scale transform
	private ShrinkBloat m_sbPulseSize;	
	
	private boolean m_bPulseAlpha;		// Fade in/out on the paint's alpha channel
	private ShrinkBloat m_sbPulseAlpha;	
	
	private boolean m_bPulseTouch;		// Expanding/shrinking on touch on canvas
	private ShrinkBloat m_sbPulseTouch;	
	
	public Sprite(Scene pScene, float ax, float ay, Bitmap bmpEnabled, Bitmap bmpDisabled)
	{
		m_Scene = pScene;
		m_bmp = bmpEnabled;
		// Without a disabled image, the enabled bitmap is also drawn while the sprite is disabled.
		m_bmpDis = bmpDisabled == null ? bmpEnabled : bmpDisabled;
		m_bEnabled = true;
		
		m_bRotate = false;
		m_fAngleDelta = 0;
		
		m_bPulseSize = false;
		// Breathes between 0.97 and 1.03 in steps of 0.015, with no repeat cap.
		m_sbPulseSize = new ShrinkBloat(1, 1, 0.97f, 1.03f, 0.015f, 0.015f, -1, false);
		
		m_bPulseAlpha = false;
		// Holds alpha in 0–255 units once SetPulseAlpha supplies a range; with equal limits and
		// zero steps it stays at 1.
		m_sbPulseAlpha = new ShrinkBloat(1, 1, 1, 1, 0, 0, -1, false);
		
		m_bPulseTouch = false;
		// Shrinks by 0.05 per frame down to 0.9. That reversal uses up the single repeat, so the
		// next frame snaps back to 1 and stops.
		m_sbPulseTouch = new ShrinkBloat(1, 1, 0.9f, 1.0f, 0.05f, 0.2f, 1, false);
		
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setAlpha(255);
		
		m_ptScaleOrigin = new Coord();
		m_iScaleOrigin = ScaleOrigin.TOPLEFT;
		
		m_ptCtr = new Coord();
		m_ptBmp = new Coord();
		m_rc = new RectF(0, 0, 0, 0);
		
		Set(ax, ay);
		Reset();
	}
	
	public void Set(float ax, float ay) {
		m_ptCtr.Set(ax, ay);
		// The bitmap's top-left corner is the centre minus half its size; a 40x20 bitmap at
		// (100,50) draws from (80,40), with bounds (80,40)-(120,60).
		m_ptBmp.Set(ax - m_bmp.getWidth() / 2.0f, ay - m_bmp.getHeight() / 2.0f);
		m_rc.set(
				ax - m_bmp.getWidth() / 2.0f, ay - m_bmp.getHeight() / 2.0f,
				ax + m_bmp.getWidth() / 2.0f, ay + m_bmp.getHeight() / 2.0f
		);
		// The scale pivot depends on the new position, so it is recomputed with the current origin
		// choice.
		SetScaleOrigin(m_iScaleOrigin);
	}
	
	public void SetScaleOrigin(int iValue) {
		m_iScaleOrigin = iValue;
		switch(m_iScaleOrigin) {
			case ScaleOrigin.CENTER:
				m_ptScaleOrigin.Set(m_ptCtr.x, m_ptCtr.y);
				break;
			case ScaleOrigin.TOPLEFT:
				m_ptScaleOrigin.Set(m_ptBmp.x, m_ptBmp.y);
				break;
			case ScaleOrigin.BOTTOMLEFT:
				m_ptScaleOrigin.Set(m_ptBmp.x, m_ptBmp.y + m_bmp.getHeight());
				break;
			case ScaleOrigin.TOPRIGHT:
				m_ptScaleOrigin.Set(m_ptBmp.x + m_bmp.getWidth(), m_ptBmp.y);
				break;
		}
	}

	public void GetBounds(RectF rc) {
		rc.set(m_rc);
	}
	
	public float getTop() {
		return m_ptBmp.y;
	}
	
	/**
	 * Returns the internal Coord itself rather than a copy.
	 */
	public Coord getPos() {
		return m_ptBmp;
	}

	/**
	 * Restarts rotation and the size and touch pulses; the alpha pulse keeps its current state.
	 */
	public void Reset() {
		m_fAngle = 0;
		m_sbPulseSize.Reset();
		m_sbPulseTouch.Reset();
	}
	
	public void SetAlpha(int iValue) {
		m_paint.setAlpha(iValue);
	}
	
	public void SetPulseAlpha(boolean bValue) {
		m_bPulseAlpha = bValue;
	}
	
	public void SetPulseAlpha(boolean bValue, int iDefaultAlpha, int iMin, int iMax, int iDelta) {
		m_bPulseAlpha = bValue;
		SetAlpha(iDefaultAlpha);
		// Uses the same step in both directions and no repeat cap, so the alpha pulses
		// indefinitely within the given range.
		m_sbPulseAlpha.Set(iDefaultAlpha, iDefaultAlpha, iMin, iMax, iDelta, iDelta, -1, false);
	}
	
	public void SetPulseSize(boolean bValue) {
		m_bPulseSize = bValue;
		// Any call, enabling or disabling, restarts the pulse from its original scale in the
		// expanding direction.
		m_sbPulseSize.Reset();
	}
	
	public void SetPulseSize(boolean bValue, float fDefaultScale, float fOriginalScale, float fMinScale, float fMaxScale, float fDeltaShrink, float fDeltaBloat, int iMaxInterval, boolean bShrinkOnElapsed) {
		m_sbPulseSize.Set(fDefaultScale, fOriginalScale, fMinScale, fMaxScale, fDeltaShrink, fDeltaBloat, iMaxInterval, bShrinkOnElapsed);
		SetPulseSize(bValue);
	}
	
	public void PulseTouch() {
		m_bPulseTouch = true;
		m_sbPulseTouch.Reset();
		// The touch pulse begins by shrinking, whereas Reset starts it expanding; the device
		// vibrates for 20 ms.
		m_sbPulseTouch.SetExpanding(false);
		m_Scene.m_TouchProps.m_Vibrator.vibrate(20);
	}
	
	public float GetAngle() {
		return m_fAngle;
	}
	
	public void SetAngle(float fAngle) {
		// Wraps only once per call; for example, 365 becomes 5 and -10 becomes 350. This is enough
		// because rotation steps are limited to ±90.
		if(fAngle > 360) fAngle -= 360;
		m_fAngle = fAngle < 0 ? 360 + fAngle : fAngle;
	}
	
	public boolean SetEnabled(boolean bValue) {
		boolean bWasEnabled = m_bEnabled;
		m_bEnabled = bValue;
		// XOR is true only when the enabled state actually changed.
		return m_bEnabled ^ bWasEnabled;
	}
	
	public boolean GetEnabled() {
		return m_bEnabled;
	}
	
	public void SetRotate(boolean bValue)
	{
		m_bRotate = bValue;
	}
	
	public void SetRotateAngleDelta(float fValue)
	{
		// Rejects steps outside ±90, and NaN as well, since every comparison with NaN is false.
		if(!(90.0f >= fValue && fValue >= -90.0f)) return;
		m_fAngleDelta = fValue;
	}
	
	// Animate sprite based on transformation parameters
	public void Animate()
	{
		// A disabled sprite freezes all its animation but is still drawn by Draw.
		if(!m_bEnabled) return;
		
		if(m_bRotate) // Rotate transform
			SetAngle(m_fAngle + m_fAngleDelta);
		
		if(m_bPulseAlpha)
		{
			// The alpha is read before stepping, so the paint shows the previous frame's value,
			// truncated to an int.
			SetAlpha((int)m_sbPulseAlpha.GetScale());
			m_sbPulseAlpha.Animate();
		}
		
		// While a touch pulse runs, the size pulse is paused at its current value.
		if(m_bPulseTouch)
		{
			m_sbPulseTouch.Animate();
			if(m_sbPulseTouch.IsStopped()) m_bPulseTouch = false;
		}
		else if(m_bPulseSize)
		{
			m_sbPulseSize.Animate();
		}
	}
	
	public void Draw(Canvas canvas)
	{
		// The canvas is saved only when a transform will be applied, matching the conditional
		// restore below.
		if(m_bRotate || m_bPulseSize || m_bPulseTouch)
			canvas.save();
		
		if(m_bRotate)
			canvas.rotate(m_fAngle, m_ptCtr.x, m_ptCtr.y);
		
		if(m_bPulseTouch)
			canvas.scale(m_sbPulseTouch.GetScale(), m_sbPulseTouch.GetScale(), m_ptScaleOrigin.x, m_ptScaleOrigin.y);
		else if(m_bPulseSize)
			canvas.scale(m_sbPulseSize.GetScale(), m_sbPulseSize.GetScale(), m_ptScaleOrigin.x, m_ptScaleOrigin.y);

		if(m_bEnabled)
			canvas.drawBitmap(m_bmp, m_ptBmp.x, m_ptBmp.y, m_paint);
		else
			canvas.drawBitmap(m_bmpDis, m_ptBmp.x, m_ptBmp.y, m_paint);
		
		if(m_bRotate || m_bPulseSize || m_bPulseTouch)
			canvas.restore();
	}
}
