package com.cyvalio.oveja;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class Trace {
	static class World {
		static float MinDistance;
		static float MovingSpeed;
		static float MovingHomeNormalSpeed;
		static float MovingTurboSpeed;
		
		static void Update(Scene pScene) {
			// Everything scales with world width. Example: WIDTH 480 gives MinDistance 120, speed
			// 14.4, turbo 93.6 and home 23.04.
			MinDistance = 0.25f * Oveja.World.WIDTH;
			MovingSpeed = 0.03f * Oveja.World.WIDTH;
			MovingTurboSpeed = 6.5f * MovingSpeed;
			MovingHomeNormalSpeed = 1.6f * MovingSpeed;
		}
		static void Accel() {
			// Compounds 0.5% per call. CalcNewWave calls it once per wave, so after 100 waves the
			// speed is about 1.65x.
			MovingSpeed *= 1.005f;
			MovingTurboSpeed = 6.5f * MovingSpeed;
			MovingHomeNormalSpeed = 1.6f * MovingSpeed;
		}
	}

	private Oveja m_Oveja;
	private float m_fAngle;					// Rotation angle when sheep is going along the path 
	private List<Coord> m_Trace;
	private int m_iPathLength;				// The summary length of the path
	private int m_iTraveledLength;			// The length of the part of path traveled by object Oveja
	private float m_fSpeed;				// The speed that Oveja should move along the path
	private int m_iNodeIndex;				// The index of the path node being visited now
	private Coord m_ptMoved;				// The screen position to which the Oveja should be moved at the next step.
	private Coord m_ptPosition;			// The current screen position of the Oveja.
	private boolean m_bAutoMode;			// Automatic path; the path is drawn only when this is false
	
	private Paint m_PaintTrace;
	private DashPathEffect m_PathEffect;
	private DashPathEffect m_PathEffectHome;
	
	public Trace(Oveja pOveja) {
		m_Oveja = pOveja;
		m_fAngle = 0.0f;
		m_Trace = new ArrayList<Coord>();
		m_ptPosition = new Coord();
		m_ptMoved = new Coord();
		Clear();
		
		m_PathEffect = new DashPathEffect(new float[] { 5, 5 }, 0);
		m_PathEffectHome = new DashPathEffect(new float[] { 10, 5 }, 0);
		m_PaintTrace = new Paint();
		m_PaintTrace.setStyle(Paint.Style.STROKE);
		m_PaintTrace.setAntiAlias(true);
		
		SetAutoMode(true);
	}
	
	public boolean GoingHome() {
		int n = m_Trace.size();
		// A path counts as heading home when its last node is the barn's final position.
		return n == 0 ? false : m_Trace.get(n - 1).Equals(m_Oveja.m_Barn.GetFinalPos());
	}

	// Measures the distance between the two screen point and tells if there is "neighborhood" or not
	static boolean LessThanMinDistance(Coord pt1, Coord pt2) {
		return Geo.LessThanMinDistance(pt1, pt2, World.MinDistance);
	}
	
	public void SetSpeed(float fSpeed) {
		m_fSpeed = fSpeed;
	}
	
	// Clear Trace
	public void Clear() {
		m_bAutoMode = true;
		m_iNodeIndex = 0;
		m_iPathLength = 0;
		m_iTraveledLength = 0;
		// NOWHERE marks "no position"; GetCurrentPos returns null for it.
		m_ptPosition.Set(Coord.NOWHERE, Coord.NOWHERE);
		m_ptMoved.Set(Coord.NOWHERE, Coord.NOWHERE);
		// Restores the current base speed, dropping any turbo or home speed set earlier.
		SetSpeed(Trace.World.MovingSpeed);
		m_Trace.clear();
	}
	
	public boolean IsUserPath() {
		return ! m_bAutoMode;
	}
	
	public boolean IsEmptyPath() {
		// A path no longer than MinDistance counts as empty.
		return m_iPathLength <= World.MinDistance;
	}
	
	public void SetAutoMode(boolean bAuto) {
		m_bAutoMode = bAuto;
		
		if(bAuto)
		{
			m_PaintTrace.setStrokeWidth(0.4f);
			m_PaintTrace.setColor(Color.WHITE);
			m_PaintTrace.setPathEffect(null);			
			m_PaintTrace.setAlpha(100);
		} else
		{
			// The style reflects the going-home state at this call only, and is not updated until
			// SetAutoMode runs again.
			if(m_Oveja.GoingHome())
			{
				m_PaintTrace.setStrokeWidth(3);
				m_PaintTrace.setColor(Color.GREEN);
				m_PaintTrace.setPathEffect(m_PathEffectHome);
			} else
			{
				m_PaintTrace.setStrokeWidth(2);
				m_PaintTrace.setColor(Color.WHITE);
				m_PaintTrace.setPathEffect(m_PathEffect);
			}
			
			m_PaintTrace.setAlpha(150);
		}
	}
	
	public int GetPathLength() {
		return m_iPathLength;
	}
	
	public Coord GetCurrentPos() {
		return m_ptPosition.x == Coord.NOWHERE ? null : m_ptPosition;
	}
	
	public float GetAngle()	{
		return m_fAngle;
	}
	
	// Provides access to trace's array 
	public Coord Get(int i) {
		return m_Trace.get(i);
	}
	
	public int Size() {
		return m_Trace.size();
	}	
	
	// Delete the trace's point
	public void Delete(int i) {
		m_Trace.remove(i);
	}
	
	// Add the trace's point
	public boolean Add(Coord pt) {
		int n = m_Trace.size();
		
		if(n == 0)
		{
			// The first node also becomes the current position. Later nodes within MinDistance of
			// the last one are rejected with false.
			m_ptPosition.Set(pt.x, pt.y);
		}
		else if(LessThanMinDistance(pt, m_Trace.get(n - 1)))
			return false;
		
		m_Trace.add(pt);
		
		// The whole length is recomputed on each add and truncated to int.
		m_iPathLength = (int)Geo.GetPathLength(m_Trace);
		
		return true;
	}

	// Move the point along the line (pt1, pt2) by the distance fDistance
	private void MovePointAlongLine(Coord ptCur, Coord pt1, Coord pt2, float fDistance, Coord ptOut) {
		// Also records the heading in degrees (-180..180), which GetAngle returns.
		float angle = (float)Math.atan2(pt2.y - pt1.y, pt2.x - pt1.x); // value is in radians = -Pi..Pi
		m_fAngle = (float)Math.toDegrees(angle);
		ptOut.Set(
				ptCur.x + Geo.cos(angle) * fDistance,
				ptCur.y + Geo.sin(angle) * fDistance
		);
	}

	// One step of movement along the trace's path by m_fSpeed
    public boolean Animate() {
		// Ends when the path is empty, fully traveled, or on its last node. Clear also switches
		// back to auto mode.
		if(m_iPathLength != 0 && m_iTraveledLength < m_iPathLength && m_iNodeIndex + 1 < m_Trace.size()) {
			// get two nodes defining the line where object Oveja is now
			Coord pt1 = m_Trace.get(m_iNodeIndex);
			Coord pt2 = m_Trace.get(m_iNodeIndex + 1);
			
			if(pt2.Equals(pt1)) {
				// skip equal points
				m_ptMoved.Set(pt2.x, pt2.y);
				m_iNodeIndex++;
			} else {
				// Move Oveja along the line defined by two points
				// in the trace in the direction of the second point
				// by m_fSpeed. The result is placed to m_ptMoved.
				MovePointAlongLine(m_ptPosition, pt1, pt2, m_fSpeed, m_ptMoved);
		
				// if the long Oveja movement left the line - reset the Oveja to
				// the beginning of the next segment
				if((pt1.x < pt2.x && m_ptMoved.x > pt2.x) ||
					(pt1.y < pt2.y && m_ptMoved.y > pt2.y) ||
					(pt1.x > pt2.x && m_ptMoved.x < pt2.x) ||
					(pt1.y > pt2.y && m_ptMoved.y < pt2.y)
				) {
					m_ptMoved.Set(pt2.x, pt2.y);
					m_iNodeIndex++; // go to the next segment
				}
			}
			
			// remember how long the Oveja moved along the trace
			float fLength = Geo.Distance(m_ptPosition.x, m_ptPosition.y, m_ptMoved.x, m_ptMoved.y);
			// Compound assignment to an int drops the fractional part each frame.
			m_iTraveledLength += fLength;
			
			m_ptPosition.Set(m_ptMoved.x, m_ptMoved.y);
		}
		else {
			Clear();
			return false;
		}
		
		return true;
    }
    
    public void Draw(Canvas canvas)
    {
    	if(!m_bAutoMode)
    	{
	    	int n = m_Trace.size();
	
			if(n > 0) {
				try {
					Coord ptA, ptB;
		    		// Lines run from the current position through the nodes not yet reached.
		    		ptA = GetCurrentPos();
		    		
					for(int i = m_iNodeIndex + 1; i < n; i++) {
						ptB = Get(i);
						canvas.drawLine(ptA.x, ptA.y, ptB.x, ptB.y, m_PaintTrace);
						ptA = ptB;
					}
				} catch (Exception e) {}
			}
    	}
    }
}
