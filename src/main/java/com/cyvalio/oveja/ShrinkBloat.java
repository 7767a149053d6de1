/*
 * Moves one float value back and forth between a minimum and a maximum, one step per Animate call,
 * for use as a scale or alpha level. Set stores the limits and steps, and Reset restarts the value
 * at the original level in the expanding direction. Animate adds the bloat step until the value
 * passes the maximum, then clamps it and reverses; it then subtracts the shrink step until the
 * value drops below the minimum. Each reversal counts as a repeat when a positive cap is set. Once
 * the cap is reached, the value either shrinks to zero or snaps to the default, and the animator
 * stops.
 */
package com.cyvalio.oveja;

public class ShrinkBloat {
	private float m_fOriginalScale;
	private float m_fMinScale;
	private float m_fMaxScale;
	private float m_fDeltaShrink;
	private float m_fDeltaBloat;
	private float m_fScale;
	private boolean m_bScaleExpanding;
	private boolean m_bStopped;
	private int m_iRepeatCount;
	private float m_fDefaultScale;
	private boolean m_bShrinkOnElapsed;
	private int m_iMaxRepeatCount;
	
	public ShrinkBloat(float fDefaultScale, float fOriginalScale, float fMinScale, float fMaxScale, float fDeltaShrink, float fDeltaBloat, int iMaxRepeatCount, boolean bShrinkOnElapsed)
	{
		Set(fDefaultScale, fOriginalScale, fMinScale, fMaxScale, fDeltaShrink, fDeltaBloat, iMaxRepeatCount, bShrinkOnElapsed);
		Reset();
	}
	
	public void Set(float fDefaultScale, float fOriginalScale, float fMinScale, float fMaxScale, float fDeltaShrink, float fDeltaBloat, int iMaxRepeatCount, boolean bShrinkOnElapsed)
	{
		m_fDefaultScale = fDefaultScale;
		m_fOriginalScale = fOriginalScale;
		// A negative minimum becomes 0, so the oscillating phase can never push the value below
		// zero.
		m_fMinScale = fMinScale > 0 ? fMinScale : 0;
		m_fMaxScale = fMaxScale;
		m_fDeltaShrink = fDeltaShrink;
		m_fDeltaBloat = fDeltaBloat;
		m_iMaxRepeatCount = iMaxRepeatCount;
		m_bShrinkOnElapsed = bShrinkOnElapsed;
	}
	
	public void Reset() {
		m_fScale = m_fOriginalScale;
		this.SetExpanding(true);
		m_iRepeatCount = 0;
		m_bStopped = false;
	}
	
	public void SetExpanding(boolean bValue)
	{
		m_bScaleExpanding = bValue;
	}
	
	float GetScale()
	{
		return m_fScale;
	}
	
	float GetDefaultScale()
	{
		return m_fDefaultScale;
	}
	
	public boolean IsStopped() {
		return m_bStopped;
	}
	
	public boolean IsElapsed()
	{
		// A cap of zero or less means the animation never elapses; a cap of 1 elapses after the
		// first reversal.
		return m_iMaxRepeatCount > 0 && m_iRepeatCount >= m_iMaxRepeatCount;
	}
	
	private void Flip() {
		if(m_iMaxRepeatCount > 0)
			m_iRepeatCount++;
		m_bScaleExpanding = !m_bScaleExpanding;
	}
	
	/**
	 * Returns false only when the animator was already stopped on entry; the step that sets the
	 * stopped flag still returns true.
	 */
	public boolean Animate() {
		boolean bAnimated = true;
		
		if(m_bStopped) { // Already stopped
			bAnimated = false;
		} else if(IsElapsed()) {
			if(m_bShrinkOnElapsed) // Fade out
			{
				if(m_fScale > 0)
				{
					// Shrinks by one step per call; for example, 0.9 with a step of 0.05 takes
					// about 18 calls to reach 0 and stop.
					m_fScale -= m_fDeltaShrink;
					if(m_fScale <= 0) {
						m_fScale = 0;
						m_bStopped = true;
					}
				}
			}
			else
			{
				// Without the shrink option, the first elapsed step snaps the value to the default
				// and stops.
				m_fScale = m_fDefaultScale;
				m_bStopped = true;
			}
		} else if(m_bScaleExpanding) {
			m_fScale += m_fDeltaBloat;
			// Overshooting the maximum is clamped, so the value never exceeds the maximum and the
			// direction reverses on this same step.
			if(m_fScale > m_fMaxScale) {
				m_fScale = m_fMaxScale;
				Flip();
			}
		} else {
			m_fScale -= m_fDeltaShrink;
			if(m_fScale < m_fMinScale) {
				m_fScale = m_fMinScale;
				Flip();
			}
		}

		return bAnimated;
	}
}
