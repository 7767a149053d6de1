/*
 * Builds a degree-2 B-spline from 2-D control points: Update copies the points into 3-D vectors
 * with z = 0, rebuilds an integer knot vector and then runs Calc, which samples the curve every
 * 0.1 of the parameter through the recursive deBoor blend. Update must run before Calc, and the
 * constructor ensures this; the point, knot and output lists are fields shared by all of these
 * methods.
 */
package com.cyvalio.oveja;

import java.util.ArrayList;
import java.util.List;

public class BSpline {

    public BSpline(List<Coord> CtlPts) {
        Update(CtlPts);
    }

    public List<Coord> Update(List<Coord> CtlPts)  {
        m_cPts = CtlPts.size();
        m_arPts.clear();
        for (int i=0; i < m_cPts; i++) {
            Coord pt = CtlPts.get(i);
            m_arPts.add(new Vector3(pt.x, pt.y, 0.0f));
        }
        CreateNodeVector();
        return Calc();
    }

    ///////////////////////////////////////////////////////////
    // Calculate the spline points into the emptied
    // spline list
    //
    public List<Coord> Calc() {
        // The returned list is this field itself, so a later Update or Calc clears and refills a
        // list that an earlier caller may still hold.
        m_arSpline.clear();
        // The last knot equals the point count minus the degree: 4 points give knots 0,0,0,1,2,2,2
        // and cMax 2, while 2 or fewer points give cMax 0 and an empty result.
        float cMax = m_arNodes.get(m_Degree + m_cPts);
        for (float i=0.0f; i < cMax; i+= 0.1f) {
            Vector3 pt = null;
            for (int j=0; j < m_cPts; j++) {
                // Keeps the last j not above u, which is the knot span floor(u), so u = 1.3
                // evaluates segment 1.
                if (i >= j) {
                    pt = deBoor(m_Degree, j, i);
                }
            }

            if (pt != null) {
                m_arSpline.add(new Coord(pt.x(), pt.y()));
            }
        }

        return m_arSpline;
    }

    ///////////////////////////////////////////////////////////
    // Create the knot vector used by the de Boor recursion
    //
    private void CreateNodeVector()  {
        m_arNodes.clear();
        int cNodes = 0;
        // Produces degree + count + 1 knots: degree + 1 zeros, then 1 up to count - degree, then
        // that last value repeated to the end.
        for (int i=0; i <= m_Degree + m_cPts; i++) {
            if (i > m_Degree) {
                if (i <= m_cPts) {
                    m_arNodes.add(++cNodes);
                }
                else {
                    m_arNodes.add(cNodes);
                }
            }
            else {
                m_arNodes.add(cNodes);
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // de Boor recursion: point of degree r for segment i at u
    //
    private Vector3 deBoor(int r, int i, float u) {
        Vector3 vector;
        if (r == 0) {
            vector = new Vector3(m_arPts.get(i));
        }
        else {
            // Blend weight taken from the knots. With degree 2, 4 points and u = 0.5, the top
            // level gives (0.5 - 0) / (1 - 0) = 0.5, and level r draws on control points i through
            // i + r.
            float a = (u - m_arNodes.get(i + r)) / (m_arNodes.get(m_Degree + i + 1) - m_arNodes.get(i + r));
            Vector3 pt1 = deBoor(r - 1, i, u);
            Vector3 pt2 = deBoor(r - 1, i + 1, u);
            vector = new Vector3(pt1.mul(1 - a).add(pt2.mul(a)));
        }
        return vector;
    }

    private int m_cPts;
    private int m_Degree = 2;

    private List<Vector3> m_arPts = new ArrayList<Vector3>();
    private List<Coord> m_arSpline = new ArrayList<Coord>();
    private List<Integer> m_arNodes = new ArrayList<Integer>();
}
