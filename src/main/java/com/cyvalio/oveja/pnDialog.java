/*
 * Base for modal dialogs: one background sprite, placed at the scene's centre and scaled from its
 * centre, is animated and drawn beneath the base Panel's own drawing.
 */
package com.cyvalio.oveja;

// class:		pnDialog
// -----

public class pnDialog extends Panel {
    private Sprite m_sprBg;

    public pnDialog(Scene pScene, android.graphics.Bitmap bmpBg) {
        super(pScene);

        m_sprBg = new Sprite(pScene, pScene.m_iWidth / 2, pScene.m_iHeight / 2, bmpBg, null);
        m_sprBg.SetPulseSize(true, 1.0f, 0.1f, 0.1f, 1.0f, 0.0f, 0.1f, 1, false);
        m_sprBg.SetScaleOrigin(Sprite.ScaleOrigin.CENTER);
    }
    // -----
    public void Draw(android.graphics.Canvas canvas) {
        // Background goes first so the Panel's content paints over it.
        m_sprBg.Draw(canvas);
        super.Draw(canvas);
    }
    // -----
    public void Animate() {
        m_sprBg.Animate();
        super.Animate();
    }
}
