/*
 * A sheep unit that enters from beyond a screen edge, follows a traced path, and ends in its barn
 * or in a collision. Its states are UNUSED, NEWBORN, USER, BARN and COLLIDED. BuildAutopath places
 * a spawn and sets NEWBORN, and Animate moves it to USER once it has moved fully on screen.
 * Entering the barn rectangle moves it to BARN, and reaching the barn's final position returns it
 * to UNUSED. Touch input replaces the automatic path through OpenTrace, AddTouch and CloseTrace.
 * Every instance shares the World sizes and the scene's active-unit count.
 */
package com.cyvalio.oveja;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Oveja extends Coord {
	static class State  {
		static final int UNUSED = 0;
		static final int NEWBORN = 1;
		static final int USER = 2;
		static final int BARN = 3;
		static final int COLLIDED = 4;
	}
	static class UnitColor  {
		static final int BLACK = 0;
		static final int WHITE = 1;	
	}
	
	///////////////////////////////////////////////////////////
	static class World	{
		static float MAXRADIUS = 0;
		static float EDGEDISTANCE = 0;
		static float MAXPATHLENGTH = 0;
		static float DangerDiameter = 0;
		static float CollisionRadius = 0;
		static float CollisionRadiusTest = 0;
		static float OuterOffset = 0;
		static float InnerOffset = 0;
		static float DangerRadius = 0;
		static float HitTestRadius = 0;
		static float WIDTH = 0;
		static float HEIGHT = 0;
		static float NewbornMarkerMaxRadius = 0;
		static float NewbornMarkerRadiusDelta = 0;
		static int MaxNewbornMarkerRepeatCount = 3;
		static float NewbornMarkerMinRadius = 2.0f;
		/**
		 * Derives every size from the bitmap of sheep 0, and until this runs all of them except
		 * the marker limits are zero. For a 60-wide bitmap, MAXRADIUS is 30, DangerDiameter is 90,
		 * CollisionRadius is about 10.5 and CollisionRadiusTest is about 18.9. MAXPATHLENGTH is
		 * taken from the scene width, so Scene.World must be filled first.
		 */
		static void Update(Scene pScene)
		{
			WIDTH = pScene.m_Image.m_imgSheep[0].getWidth();
			HEIGHT = pScene.m_Image.m_imgSheep[0].getHeight();
			MAXRADIUS = WIDTH / 2;
			EDGEDISTANCE = HEIGHT / 3;
			MAXPATHLENGTH = Scene.World.WIDTH * 3;
			DangerDiameter = MAXRADIUS * 3;
			CollisionRadius = WIDTH / 5.7f; 
			CollisionRadiusTest = CollisionRadius * 1.8f;
			OuterOffset = WIDTH;
			InnerOffset = EDGEDISTANCE;
			DangerRadius = MAXRADIUS * 1.2f;	// size of the drawn danger mark
			HitTestRadius = MAXRADIUS * 1.2f;
			NewbornMarkerMaxRadius = HEIGHT / 1.5f;
			NewbornMarkerRadiusDelta = NewbornMarkerMaxRadius * 0.03f;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	private int m_Color;
	public int m_iWaveNumber;
	private int m_iSideB;
	public Scene m_Scene;
	public Barn m_Barn;
	private boolean m_bUnderTouch;
	private boolean m_bTurbo;
	private boolean m_bIgnoreCollision;
	private boolean m_bClosedUserPath;
	public long m_tUnusedSince;
	private int m_State;
	private boolean m_bDanger;
	private RectF m_rcHitTest;
	private RectF m_rcDrawDanger;
	private Coord[] m_HitBox;
	private ShrinkBloat m_sbSides;
	private TailTrail m_TailTrail;
	private List<Coord> m_arPathFinder;
	private Trace m_Tracer;
	private Coord m_ptEscape, m_ptDraw;
	private Coord m_ptNewbornMarker, m_ptNewbornMarkerDraw;
	private float m_fNewbornMarkerRadius;
	private int m_iNewbornMarkerCount;
	private Paint m_paintDanger;
	private Paint m_paintNewbornMarker;
	/**
	 * Moves the unit and refreshes the shapes derived from its position. The shapes are the screen
	 * draw origin (the bitmap's top-left, centred on the point), the hit-test and danger squares,
	 * and three hit-box points. The hit-box points are the centre and two points
	 * CollisionRadiusTest to either side, rotated by the trace angle plus 180. The holders are
	 * allocated lazily on the first call, and they are only updated once a scene is attached.
	 */
	public void Set(float x, float y)	{
		super.Set(x, y);
		if(null == m_rcHitTest)	{
			m_rcHitTest = new RectF();
		}
		if(null == m_rcDrawDanger)	{
			m_rcDrawDanger = new RectF();
		}
		if(null == m_HitBox)	{
			m_HitBox = new Coord[3];
			for(int i=0 ; i<3 ; i++)	{
				m_HitBox[i] = new Coord();
			}
		}
		if(null != m_Scene)	{
			m_Scene.m_TouchProps.WorldToScreen(x, y, m_ptDraw);
			m_ptDraw.Set(m_ptDraw.x - m_Scene.m_Image.m_imgSheep[m_Color].getWidth() / 2, m_ptDraw.y - m_Scene.m_Image.m_imgSheep[m_Color].getHeight() / 2);
			m_rcHitTest.set(x - World.HitTestRadius, y - World.HitTestRadius, x + World.HitTestRadius, y + World.HitTestRadius);
			m_rcDrawDanger.set(x - World.DangerRadius, y - World.DangerRadius, x + World.DangerRadius, y + World.DangerRadius);
			float r = World.CollisionRadiusTest;
			m_HitBox[0].Set(x,y);
			m_HitBox[1].Set(x - r, y);
			m_HitBox[2].Set(x + r, y);
			Geo.RotatePoint(m_HitBox[0], m_Tracer.GetAngle() + 180, m_HitBox[1]);	
			Geo.RotatePoint(m_HitBox[0], m_Tracer.GetAngle() + 180, m_HitBox[2]);
		}
	}
	public boolean IsUserPath()	{ return (!m_bClosedUserPath) && m_Tracer.IsUserPath(); }
	public int GetState()	{ return m_State; }
	public void SetState(int iState) 
	{ 
		// Keeps the scene's active-unit count in step. The count rises only on leaving UNUSED and
		// falls only on returning to it, and a count that drops to zero starts a new wave. Moves
		// between non-UNUSED states, and the constructor's UNUSED-to-UNUSED call, leave the count
		// unchanged.
		if(State.UNUSED != m_State && State.UNUSED == iState && m_Scene.m_Stats.m_ActiveUnitsCount > 0)	{
			m_Scene.m_Stats.m_ActiveUnitsCount--;
			if(0 == m_Scene.m_Stats.m_ActiveUnitsCount)	{
				m_Scene.m_UnitManager.CalcNewWave();
			}
		}
		else if(State.UNUSED == m_State && State.UNUSED != iState)	{
			m_Scene.m_Stats.m_ActiveUnitsCount++;
		}
		switch(iState)	{
			case State.UNUSED:
				Set(NOWHERE, NOWHERE);
				// The barn highlight is released before m_bUnderTouch is reset below, because the
				// check needs the old value.
				if(m_bUnderTouch)	{
					m_Barn.SetHightlight(false);
				}
				m_iWaveNumber = -1;
				m_iSideB = 0;
				m_bDanger = false;
				m_bUnderTouch = false;
				m_bClosedUserPath = true;
				m_bTurbo = false; 
				m_bIgnoreCollision = false;
				m_ptEscape.Set(0, 0);
				m_ptNewbornMarker.Set(0, 0);
				m_ptNewbornMarkerDraw.Set(0, 0);
				m_tUnusedSince = System.currentTimeMillis();
				m_Tracer.Clear();
				m_TailTrail.Clear();
				break;
			// Restarts the pulsing spawn marker that Animate grows before the sheep starts moving.
			case State.NEWBORN:
				m_iNewbornMarkerCount = 0;
				m_fNewbornMarkerRadius = World.NewbornMarkerMinRadius;
				m_sbSides.Reset();
				m_Scene.m_Sound.Sfx(Scene.Sound.Tag.NEWBORN);
				break;
		}
		m_State = iState; 
	}
	public Trace GetTrace() { return m_Tracer; }
	/**
	 * Refuses new points once the trace reaches MAXPATHLENGTH. An accepted point on an open user
	 * path switches the tracer out of auto mode.
	 */
	private boolean AddTrace(Coord pt)	{
		boolean b = false;
		if(m_Tracer.GetPathLength() < World.MAXPATHLENGTH)	{
			b = m_Tracer.Add(pt);
			if(b && IsUserPath())  {
				m_Tracer.SetAutoMode(false);
			}
		}
		return b;
	}
	/**
	 * Only a USER sheep that is not in turbo can be picked up by touch.
	 */
	public boolean HitTest(Coord pt) { return (!m_bTurbo) && (State.USER == m_State) && m_rcHitTest.contains(pt.x, pt.y); }
	public int GetColor() { return m_Color; }
	public boolean GoingHome() { return m_Tracer.GoingHome(); }
	/**
	 * The inequalities are strict, so a centre lying exactly on an edge counts as outside.
	 */
	private boolean InFullViewport() {
		return 	x > 0 && y > 0 && 
				 x < Scene.World.WIDTH && y < Scene.World.HEIGHT;
	}
	// Stage 1 draws markers, trails and paths; stage 2 draws the sheep itself
	public void Draw(Canvas canvas, int iStage) {
		// While the marker is still pulsing, only the marker is drawn in stage 1 and the sheep
		// bitmap is skipped in stage 2.
		if(State.NEWBORN == m_State && m_iNewbornMarkerCount < World.MaxNewbornMarkerRepeatCount)	{
			if(1 == iStage)	{
				canvas.drawCircle(m_ptNewbornMarkerDraw.x, m_ptNewbornMarkerDraw.y, m_fNewbornMarkerRadius, m_paintNewbornMarker);
			}
		}
		else if(1 == iStage)	{
			if(m_bTurbo)	
			{
				m_TailTrail.Draw(canvas);
			} 
			if(m_bDanger)	{
				canvas.drawOval(m_rcDrawDanger, m_paintDanger);
			}
			if(Scene.GameState.OVER != m_Scene.m_GameState)	{
				m_Tracer.Draw(canvas);
			}
		}
		else if(2 == iStage)	{
			canvas.save();
			canvas.rotate(m_Tracer.GetAngle(), x, y);
			// Squashes the bitmap vertically by the ShrinkBloat factor, about the bitmap's
			// top-left, which gives the walking wobble.
			canvas.scale(1,m_sbSides.GetScale(), m_ptDraw.x, m_ptDraw.y); 

			canvas.drawBitmap(m_Scene.m_Image.m_imgSheep[m_Color], m_ptDraw.x, m_ptDraw.y, null);

			canvas.restore();
		}
	}
	/**
	 * Does nothing unless the game is playing and the unit is in use. The spawn marker grows by 3%
	 * of its maximum radius each frame and restarts MaxNewbornMarkerRepeatCount times. For a
	 * maximum radius of 60, the step is 1.8, so one pulse from 2 takes about 33 frames. Only after
	 * the pulses end does the tracer move the sheep.
	 */
	public void Animate() {
		if(Scene.GameState.PLAYING == m_Scene.m_GameState && State.UNUSED != m_State)	{
			if(State.NEWBORN == m_State && m_iNewbornMarkerCount < World.MaxNewbornMarkerRepeatCount)	{
				if(m_fNewbornMarkerRadius < World.NewbornMarkerMaxRadius)	{
					m_fNewbornMarkerRadius += World.NewbornMarkerRadiusDelta;
				}
				else	{
					m_fNewbornMarkerRadius = World.NewbornMarkerMinRadius;
					m_iNewbornMarkerCount++;
				}
			}
			else 	{
				boolean bMoved = m_Tracer.Animate();
				Coord c = m_Tracer.GetCurrentPos();
				// The current position can be null, and then the sheep keeps its last position.
				if(null != c)	{
					Set(c.x, c.y);
					m_TailTrail.Add(c.x, c.y);
				}
				switch(m_State)	{
					case State.NEWBORN:
						// A newborn becomes controllable only after it has moved and its centre is
						// strictly inside the screen.
						if(bMoved && InFullViewport())  {
							SetState(State.USER);
						}
						break;
					case State.USER:
						if(InFullViewport()) {
							// Reaching the barn rectangle takes priority over moving. A USER sheep
							// that stopped, or that left the screen, gets a fresh automatic path
							// from where it is.
							if(null != c && m_Barn.GetRect().contains(c.x, c.y))
							{
								SetState(State.BARN);
							}
							else if(bMoved)  {
								m_sbSides.Animate();
								m_bDanger = false;
								// Clears the danger flag and tests against every sheep in the
								// scene, stopping at the first collision because that ends the
								// game.
								for(Oveja ov : m_Scene.m_Oveja)	{
									if(Collides(ov))	{
										break;
									}
								}
							}
							else {
								BuildAutopath(true, false);
							}
						}
						else  {
							BuildAutopath(true, false);
						}
						break;
					case State.BARN:
						// The sheep is retired once it is within RoamingDistance of the barn's
						// final position, or once the tracer has stopped with no position. A turbo
						// sheep earns no credits, since the turbo cost was already charged.
						if(	(bMoved && Geo.Distance(c, m_Barn.GetFinalPos()) < Barn.World.RoamingDistance) ||
							(!bMoved && null == c)	)	{
							m_Scene.m_Stats.IncCreds(this, m_bTurbo ? 0 : Scene.Cost.BARN);
							SetState(State.UNUSED);
						}
						break;
				}
			}
		}
	}
	/**
	 * Only another USER sheep can collide, and neither sheep may ignore collisions. The else
	 * belongs to the state check: a non-USER other sheep has its own danger flag cleared. Danger
	 * is flagged within DangerDiameter. The nine hit-box pairs are compared against
	 * CollisionRadiusTest only when the centres are within MAXRADIUS.
	 */
	private boolean Collides(Oveja ovTest) {
		boolean b = false;
		if(	this != ovTest && 
			! m_bIgnoreCollision && ! ovTest.m_bIgnoreCollision)
		if(	State.USER == ovTest.m_State)	{
			float d = Geo.Distance(this, ovTest);
			if(	d <= World.DangerDiameter	)  {
				m_bDanger = true;
				if(	! (d > World.MAXRADIUS) )	{
					Loop:for(int j = 0 ; j < 3 ; j++) {
						for(int i = 0 ; i < 3 ; i++) {
							if(Geo.LessThanMinDistance(m_HitBox[i], ovTest.m_HitBox[j], World.CollisionRadiusTest))
							{
								SetState(State.COLLIDED);
								ovTest.SetState(State.COLLIDED);
								m_Scene.m_Sound.Sfx(Scene.Sound.Tag.COLLIDE);
								// The game ends at the midpoint between the two sheep centres.
								m_Scene.GameOver((m_HitBox[0].x + ovTest.m_HitBox[0].x) / 2, (m_HitBox[0].y + ovTest.m_HitBox[0].y) / 2);
								b = true;
								break Loop;
							}
						}
					}
				}
			}
		} else {
			ovTest.m_bDanger = false;
		}
		return b;
	}
	private int GetScreenRandomSide() { return Geo.rndi(0, 3); }
	public boolean BuildAutopath(	boolean bStartFromCurrentPos, 
									boolean bGoHome	) {
		
		// Screen sides as {x1, y1, x2, y2}, indexed by Scene.Side: TOP at y = 0, RIGHT at x = WIDTH,
		// BOTTOM at y = HEIGHT, LEFT at x = 0
		float arSides[][] = {	{0,0,Scene.World.WIDTH,0},
								{Scene.World.WIDTH,0,Scene.World.WIDTH,Scene.World.HEIGHT},
								{0,Scene.World.HEIGHT,Scene.World.WIDTH,Scene.World.HEIGHT},
								{0,0,0,Scene.World.HEIGHT}	};
		// When continuing from the current position, the new entry side is the previous exit side.
		// The loop then draws exit sides until one differs from the entry.
		int iSideA;
		if(bStartFromCurrentPos)  {
			iSideA = m_iSideB;
		}
		else {
			iSideA = GetScreenRandomSide();
		}		
		do	{
			m_iSideB = GetScreenRandomSide();
		} while (iSideA == m_iSideB);

		if(!bStartFromCurrentPos)	{
			// This collects the positions of newborns waiting beyond this edge, plus 0 and the
			// side length, and sorts them. For a 480-wide side with newborns at 100 and 300, the
			// gaps are 100, 200 and 180. The widest gap larger than two danger diameters wins,
			// here 100 to 300.
			List<Float> arPos = new ArrayList<Float>();
			arPos.add(0f);
			for(Oveja ov : m_Scene.m_Oveja)	{
				if(State.NEWBORN == ov.m_State)	{
					if(0 == iSideA % 2)
					{
						if((Scene.Side.TOP == iSideA && ov.y < 0) || (Scene.Side.BOTTOM == iSideA && ov.y > Scene.World.HEIGHT))	{
							arPos.add(ov.x);
						}
					}
					else
					{
						if((Scene.Side.RIGHT == iSideA && ov.x > Scene.World.WIDTH) || (Scene.Side.LEFT == iSideA && ov.x < 0))	{
							arPos.add(ov.y);
						}
					}
				}
			}
			// Side length as the last bound, so the final gap runs from the last newborn to the
			// far corner.
			arPos.add(iSideA % 2 == 0 ? Scene.World.WIDTH : Scene.World.HEIGHT);
			Float[] arPosSort = arPos.toArray(new Float[0]);
			Arrays.sort(arPosSort);
			
			//
			// Now find largest spot
			//
			float fCurDist, fDist = 0;
			int ixDistPos = -1;
			int nPosSort = arPosSort.length;
			for(int i = 1 ; i < nPosSort ; i++)	{
				fCurDist = arPosSort[i] - arPosSort[i-1];
				// Only gaps wider than twice DangerDiameter qualify, so the spawn point can keep
				// DangerDiameter from both ends.
				if(fDist < fCurDist && fCurDist > 2 * World.DangerDiameter)	{
					fDist = fCurDist;
					ixDistPos = i-1;
				}
			}
			if(-1 == ixDistPos)	{
				return false; // no room for a newborn on this side
			}
			if(iSideA % 2 == 0)	{
				// The sheep spawns OuterOffset beyond the edge. Its path starts from the marker
				// point, InnerOffset inside the screen, and the pulse is drawn on the edge itself.
				x = Geo.rndf(arPosSort[ixDistPos] + World.DangerDiameter, arPosSort[ixDistPos + 1] - World.DangerDiameter);
				y = Scene.Side.TOP == iSideA ? -World.OuterOffset : Scene.World.HEIGHT + World.OuterOffset;	
				m_ptNewbornMarker.x = x;
				m_ptNewbornMarker.y = Scene.Side.TOP == iSideA ? World.InnerOffset : Scene.World.HEIGHT - World.InnerOffset;		
				m_ptNewbornMarkerDraw.Set(x, Scene.Side.TOP == iSideA ? 0f : Scene.World.HEIGHT);
			}
			else	{
				x = Scene.Side.LEFT == iSideA ? -World.OuterOffset : Scene.World.WIDTH + World.OuterOffset;
				y = Geo.rndf(arPosSort[ixDistPos] + World.DangerDiameter, arPosSort[ixDistPos + 1] - World.DangerDiameter);
				m_ptNewbornMarker.x = Scene.Side.LEFT == iSideA ? World.InnerOffset : Scene.World.WIDTH - World.InnerOffset;
				m_ptNewbornMarker.y = y;
				m_ptNewbornMarkerDraw.Set(Scene.Side.LEFT == iSideA ? 0f : Scene.World.WIDTH, y);
			}
		}
		// The exit point lies along the exit side at least InnerOffset from each corner and
		// MAXRADIUS inside the edge. Even sides run horizontally and odd sides vertically.
		if(m_iSideB % 2  == 0)	{
			m_ptEscape.x = Geo.rndf(arSides[m_iSideB][0] + World.InnerOffset, arSides[m_iSideB][2] - World.InnerOffset);
			if(Scene.Side.TOP == m_iSideB)	{
				m_ptEscape.y = arSides[m_iSideB][1] + World.MAXRADIUS;
			}
			else	{
				m_ptEscape.y = arSides[m_iSideB][3] - World.MAXRADIUS;
			}
		}
		else	{
			m_ptEscape.y = Geo.rndf(arSides[m_iSideB][1] + World.InnerOffset, arSides[m_iSideB][3] - World.InnerOffset);
			if(Scene.Side.RIGHT == m_iSideB)	{
				m_ptEscape.x = arSides[m_iSideB][0] - World.MAXRADIUS;
			}
			else	{
				m_ptEscape.x = arSides[m_iSideB][2] + World.MAXRADIUS;
			}
		}
		Set(x, y);
		// A spawn searches from the inside marker point, and the off-screen start is then
		// prepended as the first trace point.
		Coord ptCur = new Coord(bStartFromCurrentPos ? x : m_ptNewbornMarker.x, bStartFromCurrentPos ? y : m_ptNewbornMarker.y);		
		Geo.PathFinder(ptCur, m_ptEscape, m_Scene.arObstacles, World.MAXRADIUS, m_arPathFinder);
		if(m_arPathFinder.size() != 0)	{
			// OpenTrace sets USER, which counts the unit as active. A spawn is then set back to
			// NEWBORN, which leaves the count unchanged.
			OpenTrace(false);
			if(!bStartFromCurrentPos)	{
				AddTrace(new Coord(x,y));
			}
			for(Coord pt : m_arPathFinder) {
				// Returns false as soon as a point is refused, for example once the path reaches
				// MAXPATHLENGTH.
				if(!AddTrace(pt))	{
					return false;
				}
			}
			if(bStartFromCurrentPos) {
				SetState(State.USER);
			} else  {
				SetState(State.NEWBORN);
			}
			return true;
		}
		return false;
	}
	/**
	 * A user trace starts at the sheep's own position and disables auto mode. An automatic trace
	 * starts empty.
	 */
	public void OpenTrace(boolean bUserTrace)  {
		m_bUnderTouch = bUserTrace;
		m_bClosedUserPath = !bUserTrace;
		m_Tracer.Clear();
		m_Tracer.SetAutoMode(!m_bUnderTouch);
		if(bUserTrace)	{
			m_Tracer.Add(this);
		}
		SetState(State.USER);
	}
	/**
	 * On release, a sheep whose trace leads home walks there at the fixed homeward speed. A sheep
	 * with no usable user path gets an automatic one. The path is marked closed either way, so
	 * IsUserPath is false afterwards.
	 */
	public void CloseTrace() {
		if(m_bUnderTouch)	{
			SetUnderTouch(false);
			if(m_Tracer.GoingHome())	{
				m_Scene.m_Sound.Sfx(Scene.Sound.Tag.TOFARM);
				m_Tracer.SetAutoMode(false);
				m_Tracer.SetSpeed(Trace.World.MovingHomeNormalSpeed);
			}
			else if((!IsUserPath() || m_Tracer.IsEmptyPath())) {
				BuildAutopath(true, false);
			}
		}
		m_bClosedUserPath = true;
	}
	public void SetUnderTouch(boolean bValue) {
		m_bUnderTouch = bValue;
		m_Barn.SetHightlight(bValue);
		if(m_bUnderTouch)	{
			m_Scene.m_Sound.Sfx(Scene.Sound.Tag.TOUCH);
		}
	}
	/**
	 * Extends the drag path toward the touch, ignoring touches closer than the trace's minimum
	 * spacing to the last point. A touch inside an obstacle that encloses the barn rectangle
	 * routes to the door and then to the final position. A touch inside any other obstacle is
	 * ignored.
	 */
	public void AddTouch(float ax, float ay)	{
		int i1;
		if(0 == (i1 = m_Tracer.Size()))  {
			m_Tracer.SetAutoMode(false);
			return;
		}
		Coord ptPrev = m_Tracer.Get(i1-1);
		Coord ptNew = new Coord(ax, ay);
		if(Trace.LessThanMinDistance(ptPrev, ptNew))
		{
			return;
		}
		RectF rcOv = m_Barn.GetRect();
		Coord ptDst = m_Barn.GetDoorPos();
		Coord ptEnd = m_Barn.GetFinalPos();
		for(RectF rc : m_Scene.arObstacles)		{
			if(rc.contains(ax, ay))	{
				if(rc.contains(rcOv))	{  // route home
					Geo.PathFinder(ptPrev, ptDst, m_Scene.arObstacles, World.MAXRADIUS, m_arPathFinder);
					for(Coord pt : m_arPathFinder) {
						AddTrace(pt);
					}
					AddTrace(ptEnd);
				}			
				return;
			}
		}
		i1 = m_Tracer.Size()-1;
		// This removes the last two points when the trace ends at the final position, so the drag
		// can extend the path from the point before them.
		if((m_Tracer.Get(i1)).Equals(ptEnd))	{
			m_Tracer.Delete(i1);
			m_Tracer.Delete(i1-1);
			// For a trace of 5 points, indices 4 and 3 are deleted and index 2 becomes the new
			// start. With only two points, the trace empties and the old start is kept.
			if(i1 > 1) ptPrev = m_Tracer.Get(i1-2);
		}
		Geo.PathFinder(ptPrev, ptNew, m_Scene.arObstacles, World.MAXRADIUS, m_arPathFinder);
		for(Coord pt : m_arPathFinder) {
			AddTrace(pt);
		}		 
	}
	/**
	 * The powerup costs Scene.Cost.TURBO credits, taken only after the whole path is built. Any
	 * failure falls back to an autopath from the current position.
	 */
	public void ApplyPowerup(int iPowerupToUse)  {
		try {
			if(!m_Scene.m_Stats.CanSpendCreds(Scene.Cost.TURBO))	{
				throw new Exception("Cannot use powerup - out of money");
			}
			Coord ptCur = new Coord(x,y);
			Geo.PathFinder(ptCur, m_Barn.GetDoorPos(), m_Scene.arObstacles, World.MAXRADIUS, m_arPathFinder);
			if(0 == m_arPathFinder.size())	{
				throw new Exception("PathFinder returned empty path");
			}
			// The old trace is dropped only once a route to the door exists. The barn centre is
			// appended as the last point.
			m_Tracer.SetAutoMode(true);
			m_Tracer.Clear();
			for(Coord pt : m_arPathFinder) {
				if(!AddTrace(pt))	{
					throw new Exception("Cannot add a point to the path");
				}
			}
			AddTrace(new Coord(m_Barn.x, m_Barn.y));
			// Turbo sheep are skipped by every collision test and can no longer be picked up by
			// touch.
			m_bIgnoreCollision = true;
			m_bTurbo = true;
			m_Barn.SetHightlight(false);
			m_Tracer.SetSpeed(Trace.World.MovingTurboSpeed);
			m_Scene.m_Stats.DecCreds(this, Scene.Cost.TURBO);
			m_Scene.m_Sound.Sfx(Scene.Sound.Tag.TURBO);
		}
		catch(Exception e)	{
			BuildAutopath(true, false);
		}
	}
	
	/**
	 * The tracer, trail and point holders must exist before SetState(UNUSED), because that branch
	 * uses them. The state field starts at UNUSED, so this first call leaves the active count
	 * unchanged.
	 */
	public Oveja(Scene pScene, Barn pTargetBarn, int index)  { 
		m_Scene = pScene; 
		m_Barn = pTargetBarn;
		m_Color = m_Barn.GetColor(); 
		m_sbSides = new ShrinkBloat(1,1,1, 1.03f, 0.015f, 0.015f, -1, false);
		m_TailTrail = new TailTrail(pScene);
		m_arPathFinder = new ArrayList<Coord>();
		m_Tracer = new Trace(this);
		m_ptEscape = new Coord(0,0);
		m_ptDraw = new Coord(0,0);
		m_ptNewbornMarker = new Coord(0,0);
		m_fNewbornMarkerRadius = World.NewbornMarkerMinRadius;
		m_iNewbornMarkerCount = 0;
		m_ptNewbornMarkerDraw = new Coord();
		SetState(State.UNUSED);
		m_paintDanger = new Paint();
		m_paintDanger.setColor(Color.rgb(247, 70, 0));
		m_paintDanger.setAlpha(150);
		m_paintNewbornMarker = new Paint();
		m_paintNewbornMarker.setColor(0xFFFFFFFF);
		m_paintNewbornMarker.setAlpha(200);
		m_paintNewbornMarker.setStrokeWidth(5);
		m_paintNewbornMarker.setStyle(Paint.Style.STROKE);
		m_paintNewbornMarker.setAntiAlias(true);
	}
}
