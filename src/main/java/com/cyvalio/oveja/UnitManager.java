package com.cyvalio.oveja;

public class UnitManager {
	public int m_iWaveNumber;
	public int m_iWaveMaxUnitCount;
	public int m_iWaveProducedUnitCount;
	public long m_tNow;
	public long m_tCountdownEnd;
	
	static final int MaxActiveUnits = 20;
	static final int OneSecond = 1000;
	static final int NewbornDelay = 2 * OneSecond;
	
	private long m_iTotalUnitCount;
	private boolean m_bFirstUnitGone;
	private Scene m_Scene;
	
	public UnitManager(Scene pScene) {
		m_Scene = pScene;
		Reset();
	}
	
	public void Reset() {
		m_bFirstUnitGone = false;
		m_iTotalUnitCount = 0;
		m_iWaveNumber = 0;
		m_iWaveProducedUnitCount = 0;
		m_iWaveMaxUnitCount = 0;
		m_tCountdownEnd = 0;
	}

	public void ForgiveCollision()
	{
		// Takes two units back off both counters so they can be produced again.
		m_iWaveProducedUnitCount -= 2;
		m_iTotalUnitCount -= 2;
		
		// Units in state COLLIDED go back to state UNUSED
		for(Oveja ov : m_Scene.m_Oveja)
			if(ov.GetState() == Oveja.State.COLLIDED)
				ov.SetState(Oveja.State.UNUSED);
	}

	private void CalcWaveUnitCountdown() {
		// The next unit is due 400 to 2000 ms from now.
		m_tCountdownEnd = m_tNow + (long)Geo.rndf(200 * 2, 1000 * 2);
	}
	
	private int GetSheepRandomColor() {
		int iColor;
		// Gives roughly an even split between black and white.
		if(Geo.rndi(0, 100) > 50)
			iColor = Oveja.UnitColor.BLACK;
		else
			iColor = Oveja.UnitColor.WHITE;
		return iColor;
	}
	
	/**
	 * Launches idle (UNUSED) units of one colour until the wave quota or the active cap is hit.
	 * With bUpToMax false it launches only one. Each outer pass, up to MaxActiveUnits, redraws the
	 * colour.
	 */
	private void ProduceUnit(boolean bUpToMax, int iForceColor) {
		boolean bDone = false;
		int i = 0;
		int iColor;

		do
		{
			iColor = iForceColor == -1 ? GetSheepRandomColor() : iForceColor;
			for(Oveja ov : m_Scene.m_Oveja)
			{
				if(m_iWaveProducedUnitCount >= m_iWaveMaxUnitCount) 
				{
					bDone = true;
					break;
				}
				
				if(m_Scene.m_Stats.m_ActiveUnitsCount >= MaxActiveUnits)
				{
					bDone = true;
					break;
				}
				
				if(ov.GetState() != Oveja.State.UNUSED || ov.GetColor() != iColor) continue;
				if(! ov.BuildAutopath(false, false))
				{
					// Returns without restarting the countdown, so the next Animate can retry once
					// the countdown has passed.
					return;
				}
				
				ov.m_iWaveNumber = m_iWaveNumber;
				m_iWaveProducedUnitCount++;
				m_iTotalUnitCount++;
				
				if(!bUpToMax) { bDone = true; break; }
			}
			i++;
		} while(!bDone && i < MaxActiveUnits);
		
		CalcWaveUnitCountdown();
	}
	
	public void CalcNewWave() {
		// A new wave starts only when no units are active.
		if(m_Scene.m_Stats.m_ActiveUnitsCount > 0) return;

		Trace.World.Accel();
		m_iWaveNumber++;
		// After reaching 20, waves cycle back to 5.
		if(m_iWaveNumber >= MaxActiveUnits) m_iWaveNumber = 5;
		// The unit count is drawn between the wave number and one more, capped at MaxActiveUnits.
		m_iWaveMaxUnitCount = Geo.rndi(m_iWaveNumber, Math.min(m_iWaveNumber + 1, MaxActiveUnits));
		m_iWaveProducedUnitCount = 0;
		
		CalcWaveUnitCountdown();
	}
	
	public void Animate() {
		// At the cap, even the clock is not updated.
		if(m_Scene.m_Stats.m_ActiveUnitsCount >= MaxActiveUnits) return;
		
		m_tNow = System.currentTimeMillis();

		// Until the very first unit has left, only the first wave's single unit is produced.
		if(!m_bFirstUnitGone && 1 == m_iTotalUnitCount && m_Scene.m_Stats.m_ActiveUnitsCount == 0) {
			m_bFirstUnitGone = true;
		}
		
		if(0 == m_iTotalUnitCount)
		{
			CalcNewWave();
			ProduceUnit(false, -1);
		}
		else if(m_bFirstUnitGone && m_tNow > m_tCountdownEnd)
		{
			if(m_iWaveNumber > 2)
			{
				ProduceUnit(false, -1);
			}
			else
			{
				// Early waves force one white unit and then one black. The temporary
				// quotas of 1 and 2 cap each wave at those two.
				m_iWaveMaxUnitCount = 1;
				ProduceUnit(false, Oveja.UnitColor.WHITE);
				m_iWaveMaxUnitCount = 2;
				ProduceUnit(false, Oveja.UnitColor.BLACK);
			}
		}
	}
}
