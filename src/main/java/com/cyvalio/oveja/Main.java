package com.cyvalio.oveja;

import android.app.Activity;
import android.os.Bundle;

import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

/*
 * This is the entry activity for the game application.
 */
public class Main extends Activity implements OnScoreSubmitObserver
{
	/**
	 * Static, so these values are shared by every instance and survive activity recreation within
	 * the process.
	 */
	public static boolean	m_bHasFocus			= false;
	public static boolean	m_bToBeResumed		= false;
	public Scene			m_Scene;

	// Game about to launch
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        m_Scene					= (Scene) findViewById(R.id.mainSurfaceView);

		// init ScoreloopManager with the game secret
		ScoreloopManagerSingleton.init(this, "YOUR_SCORELOOP_GAME_SECRET");
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
    }

    /**
     * Runs from onPause, onStop and onDestroy, so it can repeat. After the first call pause finds
     * no thread and does nothing.
     */
    private void afk()
    {
		if (m_Scene != null)
		{
			m_Scene.pause();
			m_Scene.PauseGame();
			if(m_Scene.m_Stats != null)
			{
				m_Scene.m_Stats.SaveCreds();
			}
		}    
	}

    private void noafk()
    {
		if (m_Scene != null)
		{
			m_Scene.resume();
		}
	}

    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }
    
	/*
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Without window focus, resuming waits for onWindowFocusChanged(true), which re-reads the
		// screen size first.
		m_bToBeResumed			= !m_bHasFocus;
		if(m_bHasFocus)
		{
			m_Scene.InitScreen();
			noafk();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
		m_bHasFocus			= hasFocus;
		
		if(m_Scene != null && m_bToBeResumed)
		{
			if(hasFocus)
			{
				m_bToBeResumed = false;
				m_Scene.InitScreen();
				noafk();
			}
		}
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Set to true so the next onResume resumes at once unless a focus loss is reported in
		// between.
		m_bHasFocus = true;
		
		afk();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// save all creds
		afk();
	}

	@Override
	protected void onDestroy()
	{
		afk();
		// save best score and credits, and release sound and ads, once for good
		if(m_Scene != null && m_Scene.m_Stats != null)
		{
			m_Scene.m_Stats.SaveSettings();
		}
		m_Scene				= null;
		ScoreloopManagerSingleton.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		switch(m_Scene.m_GameState)
		{
		// the home screen leaves the activity; any other state is handled by the scene
		case Scene.GameState.HOME:
			super.onBackPressed();
			break;
			
		default:
			m_Scene.onBackPressed();
			break;
		}
	}

	@Override
	public void onScoreSubmit(int status, Exception error) 
	{
		// Success is judged only by error being null; a message is passed only on failure.
		final boolean success = (error == null);
		
		// notify scene
		m_Scene.SubmitScoreResult(success, success ? null : error.getMessage());
	}
 }
