/*
 * Holds the on-screen buttons and passes animation and drawing to each of them in the order they
 * were added. A touch goes to the buttons in that same order. The first button that accepts it
 * supplies its command, and if none does, the result is -1.
 */
package com.cyvalio.oveja;

import android.graphics.Canvas;

import java.util.ArrayList;

public class Panel {
	public Scene m_Scene;
	private ArrayList<Button> m_Buttons;
	private Coord m_ptCurTouch;
	public Panel(Scene pScene) { 
		m_Scene = pScene;
		m_Buttons = new ArrayList<Button>();
		m_ptCurTouch = new Coord(Coord.NOWHERE, Coord.NOWHERE);
	}
	public void AddButton(Button btn) { m_Buttons.add(btn); }
	public void RemoveButton(Button btn) { m_Buttons.remove(btn); }
	public void Animate() {
		for(Button tb : m_Buttons)	{
			tb.Animate();
		}
	}
	public void Draw(Canvas canvas)	{
		for(Button tb : m_Buttons)	{
			tb.Draw(canvas);
		}
	}
	public int TouchEvent(GraphicsSurface.EventCoord event) {
		m_ptCurTouch.Set(event.getX(), event.getY());
		int iTouchAction = event.getAction(); 
		// Later buttons never see a touch that an earlier button accepted.
		for(Button tb : m_Buttons)	{
			if(tb.TouchEvent(m_ptCurTouch, iTouchAction)) {
				return tb.GetCmd();
			}
		}
		return -1;
	}
}
