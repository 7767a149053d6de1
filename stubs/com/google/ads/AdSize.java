/*
 * Stand-in for the old ad SDK (an ad service, not rebuilt here).
 */
package com.google.ads;

/** A banner's size in dp. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int m_Width, m_Height;

    public AdSize(int width, int height) {
        m_Width = width;
        m_Height = height;
    }

    public int getWidth() { return m_Width; }
    public int getHeight() { return m_Height; }
}
