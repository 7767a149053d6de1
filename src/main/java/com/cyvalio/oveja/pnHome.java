/*
 * Builds and draws the title screen. The constructor computes everything once from the scene size
 * and bitmap sizes: a sky gradient rectangle, a translucent grass overlay rectangle, three
 * decorative sprites and the play, info and scoreboard buttons. Draw then paints these back to
 * front, and the base Panel drawing comes last.
 */
package com.cyvalio.oveja;

import android.graphics.RectF;

// class:		pnHome
// ----------

public class pnHome extends Panel {
    RectF m_rcGradientSky;
    android.graphics.Shader m_shGradientSky;
    android.graphics.Paint m_paintGradientSky;
    RectF m_rcGradientGrass;
    android.graphics.Shader m_shGradientGrass;
    android.graphics.Paint m_paintGradientGrass;

    Sprite m_sprBarn;
    Sprite m_sprTitle;
    Sprite m_sprSheep;

    // -----
    public pnHome(Scene pScene) {
        super(pScene);

        // Painting background gradients (sky and grass)
        m_rcGradientSky = new RectF(0, 0, m_Scene.m_iWidth, m_Scene.m_iHeight / 2.0f);

        // The end point (1, height) lies almost straight below the start, so the colour changes
        // with y only. CLAMP holds the end colours beyond that span.
        m_shGradientSky = new android.graphics.LinearGradient(0.0f, 0.0f, 1.0f, m_rcGradientSky.height(),
                android.graphics.Color.rgb(45, 147, 172),
                android.graphics.Color.rgb(200, 237, 252),
                android.graphics.Shader.TileMode.CLAMP);

        m_paintGradientSky = new android.graphics.Paint();
        m_paintGradientSky.setShader(m_shGradientSky);

        // The grass starts at height/2.8, which is 171.4 for a 480-high scene. This overlaps the
        // sky's lower part, and the grass band is drawn over that part.
        m_rcGradientGrass = new RectF(0, m_Scene.m_iHeight / 2.8f, m_Scene.m_iWidth, m_Scene.m_iHeight);

        // The gradient runs over the whole scene height, not just the grass rectangle. Only its
        // lower part, from grey to black, shows inside the grass band.
        m_shGradientGrass = new android.graphics.LinearGradient(0.0f, 0.0f, 1.0f, m_Scene.m_iHeight,
                android.graphics.Color.WHITE,
                android.graphics.Color.BLACK,
                android.graphics.Shader.TileMode.CLAMP);

        m_paintGradientGrass = new android.graphics.Paint();
        m_paintGradientGrass.setShader(m_shGradientGrass);
        // Alpha 50 of 255 makes the overlay a light tint over the background bitmap rather than
        // hiding it.
        m_paintGradientGrass.setAlpha(50);

        // The y value sits half the barn's height above the grass top, plus one pixel, so the barn
        // stays tied to where the grass begins.
        m_sprBarn = new Sprite(pScene,
                pScene.m_Image.m_imgHomeBarn.getWidth() / 1.5f,
                1 + (m_rcGradientGrass.top - pScene.m_Image.m_imgHomeBarn.getHeight() / 2.0f),
                pScene.m_Image.m_imgHomeBarn, null);
        m_sprBarn.SetAlpha(230);

        // Title and sheep take their x from fixed fractions of the scene width and their y from
        // the grass top. The title sits above that line and the sheep below it.
        m_sprTitle = new Sprite(pScene,
                pScene.m_iWidth / 1.65f,
                m_rcGradientGrass.top - pScene.m_Image.m_imgHomeTitle.getHeight() / 1.9f,
                pScene.m_Image.m_imgHomeTitle, null);

        m_sprSheep = new Sprite(pScene,
                pScene.m_iWidth / 1.52f,
                m_rcGradientGrass.top + pScene.m_Image.m_imgHomeSheep.getHeight() / 1.7f,
                pScene.m_Image.m_imgHomeSheep, null);

        // Buttons
        Button btnPlay = new Button(pScene,
                pScene.m_iWidth - pScene.m_Image.m_imgBnPlay.getWidth() / 2.0f,
                pScene.m_iHeight - pScene.m_Image.m_imgBnPlay.getHeight() / 2.0f,
                pScene.m_Image.m_imgBnPlay, Scene.Cmd.PLAY);
        btnPlay.SetPulseSize(true, 1.0f, 1.0f, 1.0f, 1.04f, 0.003f, 0.003f, -1, false);
        AddButton(btnPlay);
        Button btnInfo = new Button(pScene,
                pScene.m_Image.m_imgBnInfo.getWidth() / 2.0f,
                pScene.m_iHeight - pScene.m_Image.m_imgBnInfo.getHeight() * 1.5f,
                pScene.m_Image.m_imgBnInfo, Scene.Cmd.ABOUT);
        AddButton(btnInfo);

        Button btnScore = new Button(pScene,
                pScene.m_Image.m_imgBnScore.getWidth()/2.0f,
                pScene.m_iHeight - pScene.m_Image.m_imgBnScore.getHeight()/1.6f,
                pScene.m_Image.m_imgBnScore, Scene.Cmd.SCOREBOARD);
        AddButton(btnScore);
    }
    // -----
    public void Draw(android.graphics.Canvas canvas) {
        // Order matters here. The barn is drawn after the sky but before the grass bitmap, so the
        // grass covers the barn's lower part.
        canvas.drawRect(m_rcGradientSky, m_paintGradientSky);
        m_sprBarn.Draw(canvas);
        canvas.drawBitmap(m_Scene.m_Image.m_imgBg, m_rcGradientGrass.left, m_rcGradientGrass.top, null);
        canvas.drawRect(m_rcGradientGrass, m_paintGradientGrass);
        m_sprTitle.Draw(canvas);
        m_sprSheep.Draw(canvas);
        super.Draw(canvas);
    }
}
