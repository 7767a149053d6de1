/*
 * Keeps the last few positions of a moving object and draws a cloud image at each, from faintest
 * for the oldest to most opaque for the newest. Add turns a centre point into the image's top-left
 * corner, ignores points closer to the previous one than MinDistance, and drops the oldest entry
 * once more than four are held. World.Update copies the hit-test radius into MinDistance, so it
 * should run before points are added.
 */
package com.cyvalio.oveja;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class TailTrail {
	static class World {
		static float MinDistance;
		static void Update() {
			MinDistance = Oveja.World.HitTestRadius;
		}
	}
	
	private Scene m_Scene;
	
	private final static int MaxElements = 4;
	/**
	 * Integer division gives 63, so the opacities are 63, 126, 189 and 252.
	 */
	private final static int OpacityStep = 255 / MaxElements;

	private List<Coord> m_Trace;
	private int m_iTraceSize;
	private float fHalfWidth;
	private int[] m_arOpacity;
	private Paint m_paint;
    
	public TailTrail(Scene pScene) {
		m_Scene = pScene;
		m_Trace = new ArrayList<Coord>();
		m_iTraceSize = 0;
		// Half the width is used for both axes, so the offset centres the image only if it is
		// square.
		fHalfWidth = m_Scene.m_Image.m_imgTurboCloud.getWidth() / 2.0f;
		
	     m_arOpacity = new int[MaxElements];
	     for(int i = 0; i < MaxElements; i++)
	     {
	    	 m_arOpacity[i] = (i + 1) * OpacityStep;
	     }
	     
	     m_paint = new Paint();
	}
	
	public void Animate() {
	}
	
	public void Draw(Canvas canvas) {
		int i = 0;
		for(Coord pt : m_Trace) {
			// The list never holds more than MaxElements points, so the index stays in range and
			// the oldest point gets the lowest opacity.
			m_paint.setAlpha(m_arOpacity[i++]);
			canvas.drawBitmap(m_Scene.m_Image.m_imgTurboCloud, pt.x, pt.y, m_paint);
		}
	}
	
	public void Add(float ax, float ay) {
		m_iTraceSize = m_Trace.size();
		
		float fx = ax - fHalfWidth;
		float fy = ay - fHalfWidth;
		
		if(m_iTraceSize > 0)
		{
			// Both points share the same offset, so this equals the distance between the original
			// centres.
			if(Geo.Distance(fx, fy, m_Trace.get(m_iTraceSize - 1)) < World.MinDistance)
				return;
		}
		
		m_Trace.add( new Coord(fx, fy) );
		
		// m_iTraceSize counts the points before this add; the fifth point gives 5 > 4, so the
		// oldest is dropped.
		if(m_iTraceSize + 1 > MaxElements)
		{
			m_Trace.remove(0);
			m_iTraceSize = MaxElements;
		}
	}
	
	public void Clear() {
		m_Trace.clear();
		m_iTraceSize = 0;
	}
}
