/*
 * Pause or game-over dialog built on the dialog background. The constructor lays out a row of
 * buttons by moving the shared point ptOut right one home-button width at a time. It then reuses
 * that same point as the position of the heading bitmap. On game over it adds a pulsing submit
 * button when a new record is set; otherwise it makes replay pulse and prepares a random fact as
 * wrapped text. That text appears only once no submit button remains.
 */
package com.cyvalio.oveja;

//Class:		pnPause
//------

public class pnPause extends pnDialog {
    /**
     * Values accepted by the constructor's iDialogType. Any value other than GAMEOVER gets no fact
     * text. PAUSE alone adds the continue button and the pause heading.
     */
    static class DialogType {
        static final int PAUSE = 0;
        static final int GAMEOVER = 1;
    }

    private android.graphics.Bitmap m_bmpText;
    private android.text.StaticLayout m_sLayout;
    private Coord m_ptLayout;
    private Button m_bnSubmit, m_bnReplay;
    /**
     * Holds the button-row cursor during construction, then the heading bitmap's position that
     * Draw uses.
     */
    private Coord ptOut;
    private android.graphics.Paint m_PaintBg, m_PaintFact;
    private String m_sFact;

    // -----
    public pnPause(Scene pScene, int iDialogType) {
        super(pScene, pScene.m_Image.m_imgBgDlg);

        m_PaintBg = new android.graphics.Paint();
        m_PaintBg.setColor(android.graphics.Color.BLACK);
        m_PaintBg.setAlpha(150);

        m_PaintFact = new android.graphics.Paint();
        m_PaintFact.setColor(android.graphics.Color.WHITE);
        m_PaintFact.setAlpha(220);
        m_PaintFact.setTextSize(m_Scene.m_Image.m_paintSmallFont.getTextSize());
        m_PaintFact.setAntiAlias(true);

        m_bnSubmit = null;

        // Placing buttons
        ptOut = new Coord(pScene.m_iWidth / 2.0f - pScene.m_Image.m_imgBgDlg.getWidth() / 3.7f,
                pScene.m_iHeight / 2.0f + pScene.m_Image.m_imgBgDlg.getHeight() / 5.0f);

        AddButton(new Button(pScene, ptOut.x, ptOut.y, pScene.m_Image.m_imgBnHome, Scene.Cmd.HOME));
        ptOut.x += pScene.m_Image.m_imgBnHome.getWidth();

        // Replay sits one home-button width to the right of home and 10 pixels lower.
        m_bnReplay = new Button(pScene, ptOut.x, ptOut.y + 10, pScene.m_Image.m_imgBnReplay, Scene.Cmd.REPLAY);
        AddButton(m_bnReplay);

        if (DialogType.GAMEOVER == iDialogType) {
            if (pScene.m_Stats.m_bNewRecord) {
                m_bnSubmit = new Button(pScene, pScene.m_iWidth / 2.0f, pScene.m_iHeight / 2.0f - pScene.m_Image.m_imgBnSubmit.getHeight() / 2.0f,
                        pScene.m_Image.m_imgBnSubmit, Scene.Cmd.SUBMITSCORE);
                m_bnSubmit.SetPulseSize(true, 1.0f, 1.0f, 1.0f, 1.04f, 0.003f, 0.003f, -1, false);
                m_bnSubmit.SetScaleOrigin(Sprite.ScaleOrigin.CENTER);
                AddButton(m_bnSubmit);
            }
            else {
                m_bnReplay.SetPulseSize(true, 1.0f, 1.0f, 1.0f, 1.04f, 0.003f, 0.003f, -1, false);
            }

            // fun fact
            m_sFact = "DID YOU KNOW?\n" + m_Scene.m_Facts.GetRandomFact();
            // Text wraps at 70% of the dialog image width and is centred. Spacing multiplier 1 and
            // extra 0 keep the default line spacing.
            m_sLayout = new android.text.StaticLayout(m_sFact, new android.text.TextPaint(m_PaintFact),
                    (int)(pScene.m_Image.m_imgBgDlg.getWidth() * 0.7f), android.text.Layout.Alignment.ALIGN_CENTER,1, 1, false);
        }
        else {
            m_sFact = null;
            m_sLayout = null;
        }

        // This step runs for both types, so the continue slot stays one more home-width along even
        // when no button is placed there.
        ptOut.x += pScene.m_Image.m_imgBnHome.getWidth();
        if (DialogType.PAUSE == iDialogType) {
            Button btnContinue = new Button(pScene, ptOut.x, ptOut.y, pScene.m_Image.m_imgBnContinue, Scene.Cmd.CONTINUE);
            btnContinue.SetPulseSize(true, 1.0f, 1.0f, 1.0f, 1.04f, 0.003f, 0.003f, -1, false);
            AddButton(btnContinue);
        }

        // text layout
        m_bmpText = (DialogType.PAUSE == iDialogType) ? m_Scene.m_Image.m_imgDlgTxtPause : m_Scene.m_Image.m_imgDlgTxtGameOver;
        // The divisor is 2 for pause and 3 for game over. Game over's heading therefore starts
        // higher, leaving room for the fact placed 0.9 heading-heights below it.
        ptOut.Set(pScene.m_iWidth / 2.0f - m_bmpText.getWidth() / 2.0f,
                pScene.m_iHeight / 2.0f - pScene.m_Image.m_imgBgDlg.getHeight() / 2.0f + m_bmpText.getHeight() / ((DialogType.PAUSE == iDialogType) ? 2.0f : 3.0f));
        
        // m_ptLayout is set only alongside m_sLayout, and Draw checks m_sLayout before using it.
        if (null != m_sLayout)
            m_ptLayout = new Coord(m_Scene.m_iWidth / 2.0f - m_sLayout.getWidth()/2.0f,
                    ptOut.y + 0.9f*m_bmpText.getHeight());
    }

    // -----
    public void Draw(android.graphics.Canvas canvas) {
        // Darkens the whole canvas with 150-alpha black first, so the screen underneath shows
        // dimmed behind the dialog.
        canvas.drawPaint(m_PaintBg);
        super.Draw(canvas);
        canvas.drawBitmap(m_bmpText, ptOut.x, ptOut.y, null);

        // The fact shares its space with the submit button, so it stays hidden until
        // RemoveSubmitButton clears m_bnSubmit.
        if (null != m_sLayout && null == m_bnSubmit) {
            canvas.save();
            canvas.translate(m_ptLayout.x, m_ptLayout.y);
            m_sLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Only valid while the submit button exists, meaning a game over with a new record before
     * RemoveSubmitButton. Alpha 150 greys the button out while it is disabled.
     */
    public void EnableSubmitButton(boolean bEnabled) {
        m_bnSubmit.SetEnabled(bEnabled);
        m_bnSubmit.SetAlpha(bEnabled?255:150);
    }

    public void RemoveSubmitButton() {
        RemoveButton(m_bnSubmit);
        m_bnSubmit = null;

        // Once submit is gone, replay takes over the pulse, as in the no-record case.
        m_bnReplay.SetPulseSize(true, 1.0f, 1.0f, 1.0f, 1.04f, 0.003f, 0.003f, -1, false);
    }
}
