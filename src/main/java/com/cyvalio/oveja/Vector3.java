package com.cyvalio.oveja;

/**
 * A point of three floats for the B-spline's de Boor blending; mul and add return new vectors.
 */
public class Vector3 {
    private float m_x, m_y, m_z;

    public Vector3(float ax, float ay, float az) {
        m_x = ax;
        m_y = ay;
        m_z = az;
    }

    public Vector3(Vector3 v) {
        this(v.m_x, v.m_y, v.m_z);
    }

    public float x() { return m_x; }
    public float y() { return m_y; }

    public Vector3 mul(float f) {
        return new Vector3(m_x * f, m_y * f, m_z * f);
    }

    public Vector3 add(Vector3 v) {
        return new Vector3(m_x + v.m_x, m_y + v.m_y, m_z + v.m_z);
    }
}
