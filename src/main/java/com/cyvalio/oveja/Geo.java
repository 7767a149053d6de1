/*
 * Provides table-based sine and cosine, random numbers, distances, point rotation, Bernstein
 * weights and a path finder that routes between two points around axis-aligned rectangles. The
 * static initializer fills the two 4096-entry lookup tables and the shared Random before any
 * method is used. PathFinder tests straight segments against every obstacle with LineIntersects,
 * uses the corners of each rectangle grown by a radius as waypoints, and writes the chosen route
 * into the caller's list. Bezierfy passes a route to BSpline only when the route has nonzero
 * length.
 */
package com.cyvalio.oveja;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Geo  {
	static final float FloatPI				= 3.14159265f;
	
    private static final int   SIN_BITS    = 12;
    /**
     * ~(-1 << 12) keeps the low 12 bits, so the mask is 4095 and the tables hold 4096 entries, one
     * per 2π/4096 ≈ 0.0015 rad.
     */
    private static final int   SIN_MASK    = ~(-1 << SIN_BITS);
    private static final int   SIN_COUNT   = SIN_MASK + 1;

    private static final float radFull     = (float) (Math.PI * 2.0);
    private static final float degFull     = 360.0f;
    private static final float radToIndex  = SIN_COUNT / radFull;
    private static final float degToIndex  = SIN_COUNT / degFull;
 
    private static final float sin[]       = new float[SIN_COUNT];
    private static final float cos[]       = new float[SIN_COUNT];
	
	static Random				m_Random;

    static 
    {
        int i;
     
        for (i=0; i<SIN_COUNT; i++) 
        {
            // Each entry is sampled at the middle of its bucket, so an angle truncated to that
            // index is off by at most half a bucket.
            sin[i] = (float) Math.sin((i + 0.5f) / SIN_COUNT * radFull);
            cos[i] = (float) Math.cos((i + 0.5f) / SIN_COUNT * radFull);
        }
     
        for (i=0; i<360; i+=90) 
        {
            // The indices for 0, 90, 180 and 270 degrees (0, 1024, 2048 and 3072) are overwritten
            // with values at the exact angle, so for example sinDeg(90) returns exactly 1.
            sin[(int)(i * degToIndex) & SIN_MASK] = (float) Math.sin((i) * Math.PI / 180.0);
            cos[(int)(i * degToIndex) & SIN_MASK] = (float) Math.cos((i) * Math.PI / 180.0);
        }
        
        m_Random = new Random();
    }
	
	public static final float sin(float rad) 
	{
	    // The & mask wraps any index into 0..4095, so negative and out-of-range angles still work.
	    // For example, -1 rad gives -651 & 4095 = 3445, which is about 2π - 1.
	    return sin[(int)(rad * radToIndex) & SIN_MASK];
	}
	 
	public static final float cos(float rad) 
	{
	    return cos[(int)(rad * radToIndex) & SIN_MASK];
	}
	 
	public static final float sinDeg(float deg) 
	{
	    return sin[(int)(deg * degToIndex) & SIN_MASK];
	}
	 
	public static final float cosDeg(float deg) 
	{
	    return cos[(int)(deg * degToIndex) & SIN_MASK];
	}
	
	static float rndf(float Min,float Max)
	{
		float	tmp;
		if(Min > Max) { tmp = Min; Min = Max; Max = tmp; }
		// nextFloat lies in [0,1), so the result lies in [Min, Max) whichever order the bounds are
		// passed in.
		return( m_Random.nextFloat() * (Max-Min) + Min);
	}
	
	static int rndi(int Min,int Max)
	{
		int	tmp;
		if(Min > Max) { tmp = Min; Min = Max; Max = tmp; }
		// Both bounds are inclusive. For rndi(1,3), nextFloat*3 truncates to 0..2, and adding 1
		// gives 1..3.
		return( (int)(m_Random.nextFloat() * (Max-Min+1)) + Min);
	}
	
	static float Distance(float x1,float y1,float x2,float y2)
	{
		float	xd,yd;
		xd = x1 - x2;
		yd = y1 - y2;
		return((float)Math.sqrt((xd*xd) + (yd*yd)));
	}
	
	static float Distance(Coord pt1,Coord pt2)
	{
		return(Distance(pt1.x,pt1.y,pt2.x,pt2.y));
	}
	
	static float Distance(float x1,float y1,Coord pt2)
	{
		return(Distance(x1,y1,pt2.x,pt2.y));
	}
	
	static boolean LessThanMinDistance(Coord pt1,Coord pt2,float fMinDistance)
	{
		return(Distance(pt1,pt2) < fMinDistance);
	}
	
	/**
	 * Rotates ptOut in place about the pivot by an angle in degrees. The angle goes through the
	 * lookup tables, so it is quantized to about 0.09 degrees.
	 */
	static void RotatePoint(Coord ptPivot,float fAngle,Coord ptOut)
	{
		float fRadians 	= (float)Math.toRadians(fAngle);
		float fCos		= Geo.cos(fRadians);
		float fSin		= Geo.sin(fRadians);

		// Rotate
		ptOut.x			-= ptPivot.x;
		ptOut.y			-= ptPivot.y;
		float xnew	= ((ptOut.x * fCos) - (ptOut.y * fSin));
		float ynew	= ((ptOut.x * fSin) + (ptOut.y * fCos));
		ptOut.x			= (ptPivot.x + xnew);
		ptOut.y			= (ptPivot.y + ynew);
	}

	/**
	 * Clips the segment's x span to the rectangle, evaluates the line's y at the clipped ends,
	 * then clips that y span. For rectangle 0..10 × 0..10 and segment (-5,5)-(5,5), x becomes 0..5
	 * and y stays 5..5, so the result is true. Touching an edge also counts.
	 */
	private static boolean RectToSegmentIntersection(RectF rc,Coord ptA,Coord ptB)
	{
		float	minX;
		float 	maxX;
		float 	minY;
		float 	maxY;
		boolean	bIntersects;

		bIntersects = false;

		minX =  ptA.x;
		maxX =  ptB.x;
		if (ptA.x > ptB.x)			{minX = ptB.x; maxX = ptA.x;}

		if(maxX > rc.right)			maxX = rc.right;
		if(minX < rc.left)			minX = rc.left;
		if (minX > maxX)			return bIntersects;

		minY =  ptA.y;
		maxY =  ptB.y;

		float dx = ptB.x - ptA.x;
		// For a near-vertical segment the slope is not computed, and the endpoint y values are
		// used as they stand.
		if (Math.abs(dx) > 0.0000001)
		{
			float fSlope = (ptB.y - ptA.y) / dx;
			float fIntercept = ptA.y - (ptA.x * fSlope);
			minY =  fSlope * minX + fIntercept;
			maxY =  fSlope * maxX + fIntercept;
		}

		if (minY > maxY)
		{
			float tmp = maxY;
			maxY = minY;
			minY = tmp;
		}

		if(maxY > rc.bottom)		maxY = rc.bottom;
		if(minY < rc.top)			minY = rc.top;
		if(minY > maxY)				return bIntersects;
		
		bIntersects = true;
		
		return(bIntersects);
	}

	/**
	 * Stops at the first rectangle hit. An empty array gives false.
	 */
	private static boolean LineIntersects(Coord ptOrg,Coord ptDst,RectF[] arObstacles)
	{
		boolean	bIntersects = false;

		for(RectF rc : arObstacles)
		{
			if(bIntersects = RectToSegmentIntersection(rc,ptOrg,ptDst))
			{
				break;
			}
		}
		
		return(bIntersects);
	}
	
	static float GetPathLength(List<Coord> Pts)
	{
		Coord		ptPrev;
		Coord		ptCur;
		int			n 				= Pts.size();
		int			i;
		float		fPathLength;

		// With zero or one point the length is 0.
		if(n == 0)
		{
			fPathLength = 0;
		}
		else
		{
			fPathLength 	= 0;
			ptPrev			= Pts.get(0);
			for(i=1;i<n;i++)
			{
				ptCur			= Pts.get(i);
				fPathLength		+= Geo.Distance(ptPrev.x,ptPrev.y,ptCur.x,ptCur.y);
				ptPrev			= ptCur;
			}
		}
		
		return(fPathLength);
	}
	
	/**
	 * Returns 1 for n < 1. The product stays exact in a long only up to n = 20.
	 */
	static long factorial(int n)
	{
		long 	prod = 1;
		long	k;
		
		for(k = 1; k <= n; k++)
		{
			prod *= k;
		}
		
		return(prod);
	}
	
	static float GetBernsteinBasis(int n,int k,float t)
	{
		// Computes C(n,k) * t^k * (1-t)^(n-k). For n=3, k=1, t=0.5 this is 3 * 0.5 * 0.25 = 0.375.
		long	nk				= factorial(n) / (factorial(n-k) * factorial(k));
		return((float)nk * (float)(Math.pow(t,k) * Math.pow((1-t),n-k)));
	}
	
	static List<Coord> Bezierfy(List<Coord> Pts)
	{
		List<Coord>		arBezier;
		
		// A route that is empty, has one point or has only coincident points gives null, so
		// callers must handle null.
		if(GetPathLength(Pts) == 0)
		{
			arBezier = null;
		}
		else
		{
			BSpline		s = new BSpline(Pts);
			arBezier = s.Calc();
		}
		
		return(arBezier);		
	}
	
	static void PathFinder(Coord ptOrg,Coord ptDst, RectF[] arObstacles,float fRadius,List<Coord> arOutPath)
	{
		final class Where
		{
			static final int NOWHERE 	= 0;
			static final int OPEN 		= 1;
			static final int CLOSED 	= 2;
		}
		
		class PathCoord extends Coord
		{
			PathCoord			pParent		= null;
			float				fDist		= Float.POSITIVE_INFINITY;
			/**
			 * A node starts unvisited, becomes OPEN once reached from the current node, and
			 * becomes CLOSED once it has been the current node.
			 */
			int					iWhere 		= Where.NOWHERE;		// 0=unknown; 1=open; 2=closed
			
			public PathCoord(float ax, float ay)
			{
				super(ax,ay);
			}
			
			public PathCoord(Coord pt)
			{
				super(pt);
			}
			
			/**
			 * Sums segment lengths back along the parent chain on every call, so the cost grows
			 * with the chain length.
			 */
			public float DistanceFromOrg()
			{
				float			G;
				PathCoord		ptTest;
				
				G			= 0;
				ptTest		= this;
				while(ptTest.pParent != null)
				{
					G += Distance(ptTest,ptTest.pParent);
					ptTest			= ptTest.pParent;
				}
				return(G);
			}
		};

		List<PathCoord>	arPts;
		
		arPts = new ArrayList<PathCoord>();

		// The caller's list is emptied first, so earlier content never survives.
		arOutPath.clear();
		
		boolean bIntersection 			= LineIntersects(ptOrg,ptDst,arObstacles);

		if(bIntersection)
		{
			PathCoord	ptA;
			PathCoord	ptBest;
			float		fBestDist;
			int 		length = arObstacles.length;
			float		G;
			float		H;
			float		F;
			float		G2;
			
			ptA = new PathCoord(ptOrg);
			ptA.fDist			= 0;
			ptA.iWhere			= Where.OPEN;
			arPts.add(ptA);
			
			for (int i=0; i<length; i++) 
			{
				RectF rc 			= arObstacles[i];
				
				arPts.add(new PathCoord(rc.left-fRadius,rc.top-fRadius));
				arPts.add(new PathCoord(rc.right+fRadius,rc.top-fRadius));
				arPts.add(new PathCoord(rc.right+fRadius,rc.bottom+fRadius));
				arPts.add(new PathCoord(rc.left-fRadius,rc.bottom+fRadius));
			}
			arPts.add(new PathCoord(ptDst));
			
			// Each step closes the current node and then moves to the lowest-estimate node that is
			// visible from it.
			while(ptA != null)
			{
				ptA.iWhere				= Where.CLOSED;

				// The walk ends when it reaches a node with the destination's coordinates.
				if(ptA.x == ptDst.x && ptA.y == ptDst.y)
				{
					break;
				}
				else
				{
					ptBest 	= null;
					fBestDist = Float.POSITIVE_INFINITY;
					for(PathCoord ptJ: arPts)
					{
						// Only nodes whose straight segment from ptA misses every obstacle are
						// candidates.
						if(Where.CLOSED != ptJ.iWhere && !LineIntersects(ptA,ptJ,arObstacles))
						{
							G = Float.POSITIVE_INFINITY;
							if(Where.OPEN != ptJ.iWhere)
							{
								ptJ.iWhere	= Where.OPEN;
								ptJ.pParent = ptA;
							
								G			= ptJ.DistanceFromOrg();
								H			= Distance(ptJ,ptDst);
								F			= G + H;
								ptJ.fDist	= F;
							}
							else if(ptJ.pParent != ptA.pParent)
							{
								// Compare the path to this node via ptA (G) with its own (G2). A node whose own path
								// is shorter goes to ptA at the longer cost, so the walk is less drawn back to it.
								G  = ptA.DistanceFromOrg() + Distance(ptA,ptJ);
								G2 = ptJ.DistanceFromOrg();
								if(G2 < G)
								{
									ptJ.pParent 				= ptA;
									
									H							= Distance(ptJ,ptDst);
									F							= G + H;
									ptJ.fDist					= F;							
								}
							}
							
							if(fBestDist > ptJ.fDist)
							{
								fBestDist 		= (ptBest = ptJ).fDist;
							}
						}							
					}

					// Move on to best point available
					ptA = ptBest;
				}
			}

			// Follow parents to reverse path
			while(ptA != null)
			{
				// Inserting each parent at index 0 puts the copies in order from origin to
				// destination.
				arOutPath.add(0,new Coord(ptA));
				ptA = ptA.pParent;
			}
		}
		else
		{
			// A clear direct line yields the two caller objects themselves, not copies.
			arOutPath.add(ptOrg);			
			arOutPath.add(ptDst);			
		}
	}
}
