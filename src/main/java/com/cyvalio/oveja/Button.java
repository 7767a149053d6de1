/*
 * A sprite that works as a tappable button carrying a command number. Touches are tested against
 * bounds captured once at construction, and TouchEvent reports a press only when a release lands
 * inside after a press inside, while the button is enabled.
 */
package com.cyvalio.oveja;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;

public class Button extends Sprite {

    private RectF m_rc;
    private boolean m_bDown;
    private boolean m_bActive;
    private int m_iCmd;

    public Button(Scene pScene, float ax, float ay, Bitmap bmp, int iCmd) {
        super(pScene, ax, ay, bmp, null);
        m_iCmd = iCmd;
        m_rc = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        GetBounds(m_rc);
        Reset();
    }

    public void Reset() {
        super.Reset();
        m_bDown = false;
        m_bActive = false;
    }

    public int GetCmd() {
        return m_iCmd;
    }

    /**
     * Events outside the bounds or while disabled are ignored. A down inside arms the button and
     * pulses it, and the matching up inside returns true and disarms it through Reset.
     */
    public boolean TouchEvent(Coord pt, int iTouchAction) {
        if (GetEnabled() && m_rc.contains(pt.x, pt.y)) {
            switch (iTouchAction) {
                case MotionEvent.ACTION_DOWN:
                    m_bActive = true;
                    m_bDown = true;
                    PulseTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    if (m_bActive && m_bDown) {
                        Reset();
                        return true;
                    }
                    break;
                default:
            }
        }
        return false;
    }

}
