package com.cyvalio.oveja;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SurfaceView whose drawing and animation run on a SurfaceThread. Subclasses override Draw,
 * Animate and TouchEvent. Touches are queued on the UI thread and replayed on the render thread.
 */
public class GraphicsSurface extends SurfaceView implements SurfaceHolder.Callback 
{
    protected SurfaceThread	mThread;
	/**
	 * Guards m_Events between onTouchEvent on the UI thread and DoEvents on the render thread.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	protected	int				m_iWidth;
	protected	int				m_iHeight;
	public Context				m_Context;
	private		SurfaceHolder 	mSurfaceHolder;
	private		long			m_GameElapsedTime;
	private 	long 			m_FpsElapsedTime;
	private		boolean			m_bHasSurface;
	private		boolean			m_bScreenReady;
	private		long			m_FpsUpdateTime;
	private		Paint			m_paintText;
	private		GraphicsSurface	mView;
	/**
	 * Minimum milliseconds between Animate calls, at most 40 per second.
	 */
	static final int			MaxFrameInterval	= 25;

	private static final long	MAX_FPS 			= 60;
	// maximum number of frames to be skipped
	private static final long	MAX_FRAME_SKIPS 	= 5;
	// the frame period
	private static final long	FRAME_PERIOD 		= 1000 / MAX_FPS;

	private List<EventCoord>	m_Events;
	/**
	 * Once 100 events are queued, later touches are dropped until the render thread drains the
	 * queue.
	 */
	private static final int	MaxEvents			= 100;
	
	public class EventCoord extends Coord
	{
		public	int	m_iAction;
		
		public EventCoord(float ax, float ay,int iAction)
		{
			super(ax, ay);
			m_iAction	= iAction;
		}
		
		public int getAction()
		{
			return(m_iAction);
		}
	}
	
	public GraphicsSurface(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
		m_Context		= context;
		Init();
	}

	public GraphicsSurface(Context context) 
	{
		this(context,null,0);
	}

	public GraphicsSurface(Context context, AttributeSet attrs) 
	{
		this(context,attrs,0);
	}

	protected void Init()
	{
		mView 						= this;
		m_bScreenReady				= false;
		m_bHasSurface				= false;
		m_Events					= new ArrayList<EventCoord>();
		m_iWidth					= 0;
		m_iHeight					= 0;
		// register our interest in hearing about changes to our surface
		mSurfaceHolder 	= getHolder();
		// surfaceCreated and surfaceDestroyed drive starting and stopping the render thread.
		mSurfaceHolder.addCallback(this);

		m_paintText 				= new Paint();
		m_paintText.setColor(Color.WHITE);
		m_paintText.setTextSize(15);
		
		Reset();

		setFocusable(true);        
    }

	@SuppressLint("NewApi")
	public void InitScreen()
	{
		// The context must be an Activity, or the cast throws.
		WindowManager w = ((Activity)m_Context).getWindowManager();
		Display d = w.getDefaultDisplay();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
		    Point size = new Point();
		    d.getSize(size);
		    m_iWidth = size.x;
		    m_iHeight = size.y;
		} 
		else 
		{
		    Rect rc = new Rect();
		    ((Activity)m_Context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
		    m_iWidth = rc.width();
		    m_iHeight = rc.height();
		}

		// Swap if necessary to guarantee landscape mode
		if(m_iWidth < m_iHeight)
		{
			int	iTmp	= m_iWidth;
			m_iWidth	= m_iHeight;
			m_iHeight	= iTmp;
		}
	}
	
	public void Reset()
	{
		m_GameElapsedTime 	= System.currentTimeMillis();
		m_FpsElapsedTime	= 0;
		m_FpsUpdateTime		= 0;
	}
	
	@Override
    public void onScreenStateChanged(int screenState) 
	{
        switch (screenState) 
        {
        case SCREEN_STATE_OFF:
            pause();
            break;
        case SCREEN_STATE_ON:
            break;
        }
    }
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Cleared while resizing; the catch-up loop in run only animates while this is true.
		m_bScreenReady	= false;
		super.onSizeChanged(w, h, oldw, oldh);
		m_bScreenReady	= true;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Both this and the render thread lock on the holder, so Draw never runs twice at once.
		synchronized (mSurfaceHolder) 
		{
			Draw(canvas);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) 
	{
		lock.lock();
		try
		{
			// Returning true consumes the gesture so the MOVE and UP events keep arriving.
			if(m_Events.size() < MaxEvents)
				m_Events.add(new EventCoord(event.getX(),event.getY(),event.getAction()));
		}
		finally
		{
			lock.unlock();
		}
        return true;
	}

	public void TouchEvent(EventCoord event)
	{
	}
	
	public void Draw(Canvas canvas)
	{
	}
	
	public void Animate()
	{
	}
	
	public Paint getSysPaint()
	{
		return(m_paintText);
	}
	
	public long getElapsedTime()
	{
		return(System.currentTimeMillis()-m_GameElapsedTime);
	}
	
	public long getFPS() 
	{
		// Uses the full duration of the last loop including sleep, e.g. 20 ms gives 50. Returns 0
		// before the first frame.
		return(m_FpsElapsedTime != 0 ? 
				    1000 / m_FpsElapsedTime
				  : 0);
	}
	
	public SurfaceThread getThread()
	{
		return(mThread);
	}
	
	public void SetWidth(int iWidth)
	{
		m_iWidth	= iWidth;
	}
	
	public boolean getPaused()
	{
		return(mThread == null);
	}
	
    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
	@Override
    public void surfaceCreated(SurfaceHolder holder) 
	{
		// A thread made by resume before the surface existed is started here. pause drops the
		// reference, so each resume creates a fresh thread, since a Thread starts only once.
		m_bHasSurface = true;
		if(mThread != null)
			mThread.start();
    }

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		m_bHasSurface = false;
		// Joins the thread so it has stopped locking the canvas before the surface goes away.
		pause();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

    public void pause() 
	{
		if (mThread != null) 
		{
			mThread.requestExitAndWait();
			mThread = null;
		}
	}
    
    /**
     * Drops the reference without waiting; the thread ends its current iteration on its own.
     */
    public void ThreadedPause(boolean bValue)
    {
		if (mThread != null) 
		{
			mThread.SetDone(bValue);
			mThread = null;
			// don't wait for it to finish
		}
    }
    
	public void resume() 
	{
		if(mThread == null) 
		{
			mThread = new SurfaceThread();
			if(m_bHasSurface) 
			{
				mThread.start();
			}
		}
    }
	
	// ****************************************************************************
	/*
	 * Thread to run the game animation loop
	 */
	public class SurfaceThread extends Thread 
	{
		private boolean 	m_bDone;
		private long		m_LastTime;
		long 				beginTime;
		
		public SurfaceThread()
		{
			m_LastTime	= System.currentTimeMillis();
			SetDone(false);
		}
		
		public void SetDone(boolean bValue)
		{
			m_bDone = bValue;
		}
		
		private void DoEvents()
		{
			// tryLock keeps the render thread from blocking on touch input; if the lock is held,
			// events wait for the next frame.
			if(lock.tryLock())
			{
				try
				{
					for (EventCoord event : m_Events)
					{
						mView.TouchEvent(event);
					}
					m_Events.clear();
				}
				finally
				{
					lock.unlock();
				}
			}
		}
		
		private void DoAnimate()
		{
			// Separate from drawing to prioritize ideal frame rate
			if((beginTime - m_LastTime) >= MaxFrameInterval)
			{
				if((beginTime - m_FpsUpdateTime) > 500)
				{
					m_FpsUpdateTime		= beginTime;
				}
				mView.Animate();
				m_LastTime = beginTime;
			}
		}
		
		private void DoDraw(Canvas canvas)
		{
			mView.Draw(canvas);
		}

		public void requestExitAndWait() 
		{
			// signal the thread to stop by negating the running flag
			SetDone(true);
			try 
			{
				// Wait for thread to exit
				join();
			} 
			catch (InterruptedException ex) 
			{
			}
		}

	    @Override
		public void run() 
		{
	    	Canvas			c;
			long			sleepTime;
			int 			framesSkipped;
			long			iFpsStartTime;
			long			iTmpCurTime;
			long			timeDiff;
			
	        iFpsStartTime 	= System.currentTimeMillis();
			while (!m_bDone) 
			{
				DoEvents();
				
				DoAnimate();

				// Draw with separation from animation to prioritize ideal frame rate
				c = null;
				try 
				{
					// Set after DoAnimate, so DoAnimate always compares against the previous
					// iteration's start time.
					beginTime 		= System.currentTimeMillis();
					framesSkipped 	= 0;
					
					// Get a canvas to draw
					c = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) 
					{
						DoDraw(c);

						// calculate how long did the cycle take
						timeDiff 		= System.currentTimeMillis() - beginTime;
						// calculate sleep time
						sleepTime 		= FRAME_PERIOD - timeDiff;

						if (sleepTime > 0) 
						{
							// if sleepTime > 0 we're OK
							try 
							{
								// send the thread to sleep for a short period
								Thread.sleep(sleepTime);
							} 
							catch (InterruptedException e) 
							{
							}
						}
						
						// After a slow frame, calls DoAnimate up to MAX_FRAME_SKIPS more times,
						// each crediting one period. A 50 ms frame gives -34, then -18, then -2,
						// then 14: three passes.
						while (m_bScreenReady && sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) 
						{
							// we need to catch up
							// update without rendering
							DoAnimate();
							sleepTime += FRAME_PERIOD;
							framesSkipped++;
						}
					}
					
					// save total execution time
					iTmpCurTime 		= System.currentTimeMillis();
					// Includes sleep time and is read by getFPS.
					m_FpsElapsedTime 	= (iTmpCurTime - iFpsStartTime);
					iFpsStartTime 		= iTmpCurTime;
				}
				finally 
				{
					// in case of an exception the surface is not left in
					// an inconsistent state
					if (c != null) 
					{
						// Posts only if a canvas was obtained, even when drawing threw.
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
				// end loop
			}
		}
	}
}
