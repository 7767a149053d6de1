/*
 * Stand-in for the old ad SDK (an ad service, not rebuilt here): a plain view of the banner's
 * size that shows a solid placeholder with the word AD once an ad is loaded.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private final AdSize m_Size;
    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean m_bLoaded;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        m_Size = size;
    }

    public void loadAd(AdRequest request) {
        m_bLoaded = true;
        invalidate();
    }

    public void destroy() {
        m_bLoaded = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (m_Size.getWidth() * density), (int) (m_Size.getHeight() * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!m_bLoaded) return;
        canvas.drawColor(Color.rgb(255, 193, 7));
        m_Paint.setColor(Color.BLACK);
        m_Paint.setTextSize(getHeight() * 0.6f);
        m_Paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("AD", getWidth() / 2f, (getHeight() - m_Paint.ascent() - m_Paint.descent()) / 2f, m_Paint);
    }
}
