/*
 * Models one barn that sheep are driven into. Its position is the inherited Coord, and a door
 * index from 0 to 3 picks the side that faces out; from that side SetDoor derives the door point,
 * a resting point inside, the canvas rotation and the bitmap positions. Sizes come from the static
 * World block, which is filled from the loaded barn bitmaps, so World.Update must run before barns
 * are placed or every offset is zero. Draw paints in two passes: road and chevron highlight first,
 * then fence and coloured roof. Animate advances the chevron cycle only while the highlight is on.
 */
package com.cyvalio.oveja;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

///////////////////////////////////////////////////////////////////////////////
// Barn class (duh)
//
// "On this farm poor little lambs went astray..."
//
public class Barn extends Coord {

    /**
     * Sizes shared by every barn; all of them stay 0 until Update is called.
     */
    static class World {
        static float MinDistance = 0.0f;

        static float RoofWidth = 0.0f;
        static float RoofHeight = 0.0f;

        static float FenceSize = 0.0f;
        static float HalfWidth = 0.0f;
        static float DoorOffset = 0.0f;
        static float RoamingDistance = 0.0f;

        static float EdgeOffset = 0.0f;
        static float HighlightRadius = 0.0f;

        static void Update(Scene pScene) {
            RoofWidth = pScene.m_Image.m_imgBarnRoof[0][0].getWidth();
            RoofHeight = pScene.m_Image.m_imgBarnRoof[0][0].getHeight();
            FenceSize = pScene.m_Image.m_imgBarnFence.getWidth();
            HalfWidth = RoofWidth / 2.0f;
            // With a 100-pixel roof, HalfWidth is 50, so the door sits 55 from the center, the
            // resting point sits 25 inside, and the highlight radius is 75.
            DoorOffset = 1.1f * HalfWidth;
            RoamingDistance = HalfWidth / 2.0f;
            EdgeOffset = Oveja.World.WIDTH * 2.5f;
            MinDistance = FenceSize * 2.5f;
            HighlightRadius = 1.5f * HalfWidth;
        }
    }

    private Scene m_Scene;

    private int     m_Door;
    private Coord   m_ptDoor;
    private Coord   m_ptFinal;
    private int     m_Color;
    private float   m_fDegrees;

    private Coord   m_ptDrawFencePos;
    private Coord   m_ptDrawCenterOffset;
    private Coord   m_ptDrawRoof;
    private Coord   m_ptDrawRoad;
    private Coord   m_ptDrawHighlight;
    private RectF   m_rc;
    private Paint   m_paintSel;

    private ShrinkBloat m_sbHightlightIndex;
    private boolean m_bHightlight;

    public Barn(Scene pScene, int iColor) {
        m_Scene = pScene;
        m_Color = iColor;
        m_Door = 2; // front

        SetHightlight(false);
        m_ptDrawFencePos = new Coord();
        m_ptDrawCenterOffset = new Coord();
        // Coord's constructor already ran Set once, with x and y at NOWHERE, before m_Scene was
        // assigned. This second call repeats it with the scene present so the drawing points get
        // filled, and the two Coord fields above must exist first because SetDoor writes into
        // them.
        Set(x, y);

        m_paintSel = new Paint();
        m_paintSel.setAlpha(200);
    }

    /**
     * Compares the two points against MinDistance, which is 2.5 fence widths.
     */
    public static boolean LessThanMinDistance(Coord pt1, Coord pt2) {
        return Geo.LessThanMinDistance(pt1, pt2, World.MinDistance);
    }

    public void Set(float ax, float ay) {
        super.Set(ax, ay);

        if (NOWHERE == x) {
            SetHightlight(false);
        }

        // These null checks, the one in SetHightlight and the m_Scene checks in SetDoor are needed
        // because the superclass constructor calls this override before Barn's constructor body
        // has run.
        if (null == m_rc) {
            m_rc = new RectF();
        }

        // Square bounds of side RoofWidth, centered on the barn.
        m_rc.set(x - World.HalfWidth, y - World.HalfWidth, x + World.HalfWidth, y + World.HalfWidth);

        // Any move recomputes the door, the resting point and the drawing positions for the
        // current side.
        SetDoor(m_Door);
    }

    public Coord GetFinalPos() {
        return m_ptFinal;
    }

    public void SetHightlight(boolean bValue) {
        m_bHightlight = bValue;

        if (null == m_sbHightlightIndex) {
            m_sbHightlightIndex = new ShrinkBloat(3.0f, 3.0f, 0.0f, 3.0f, 0.2f, 0.2f, -1, false);
        }

        // Each toggle restarts the chevron cycle from its initial state.
        m_sbHightlightIndex.Reset();
        m_sbHightlightIndex.SetExpanding(false);
    }

    public RectF GetRect() {
        return m_rc;
    }

    public int GetColor() {
        return m_Color;
    }

    /**
     * Door and final points start at the center and are pushed outward and inward along the chosen
     * side. For example, front (2) at (200, 300) with DoorOffset 55 and RoamingDistance 25 gives
     * door (200, 355) and final (200, 275). An index outside 0..3 leaves both points at the center
     * and keeps the previous rotation.
     */
    public void SetDoor(int iDoor) {
        m_Door = iDoor;
        m_ptDoor = new Coord(x, y);
        m_ptFinal = new Coord(x, y);

        m_ptDrawRoad = new Coord();
        m_ptDrawRoof = new Coord();
        m_ptDrawHighlight = new Coord();

        switch (m_Door) {
            case 0: // back
                m_ptDoor.y -= World.DoorOffset;
                m_ptFinal.y += World.RoamingDistance;
                if (m_Scene != null) {
                    m_ptDrawRoof.Set(x - World.RoofWidth / 2.0f, y - World.RoofHeight / 2.2f);
                }
                break;
            case 1: // right face of barn
                m_ptDoor.x += World.DoorOffset;
                m_ptFinal.x -= World.RoamingDistance;
                if (m_Scene != null) {
                    m_ptDrawRoof.Set(x - World.RoofHeight / 1.85f, y - World.RoofWidth / 2.0f);
                }
                break;
            case 2: // front
                m_ptDoor.y += World.DoorOffset;
                m_ptFinal.y -= World.RoamingDistance;
                if (m_Scene != null) {
                    m_ptDrawRoof.Set(x - World.RoofWidth / 2.0f, y - World.RoofHeight / 1.85f);
                }
                break;
            case 3: // left face of barn
                m_ptDoor.x -= World.DoorOffset;
                m_ptFinal.x += World.RoamingDistance;
                if (m_Scene != null) {
                    m_ptDrawRoof.Set(x - World.RoofHeight / 2.2f, y - World.RoofWidth / 2.0f);
                }
                break;
            default:
                break;
        }

        if (m_Scene != null) {
            // Road, highlight and fence positions are laid out as for a front door; the rotation
            // applied in Draw swings them round to the actual side.
            m_ptDrawCenterOffset.Set(x - World.HalfWidth, y - World.HalfWidth);
            m_ptDrawRoad.Set(m_ptDrawCenterOffset.x + World.HalfWidth / 1.55f,
                    m_ptDrawCenterOffset.y + World.HighlightRadius * 1.05f);
            m_ptDrawHighlight.Set(m_ptDrawCenterOffset.x + World.HalfWidth / 2.0f,
                    m_ptDrawCenterOffset.y + World.HighlightRadius * 1.3f);
            m_ptDrawFencePos.Set(x - World.FenceSize / 2.0f, y - World.FenceSize / 2.0f);
        }

        // Rotation that turns the front-facing layout toward the door; Draw applies it around the
        // barn center.
        switch (m_Door) {
            case 0:
                m_fDegrees = 180.0f;
                break;
            case 1:
                m_fDegrees = -90.0f;
                break;
            case 2:
                m_fDegrees = 0.0f;
                break;
            case 3:
                m_fDegrees = 90.0f;
                break;
            default:
                break;
        }
    }

    public Coord GetDoorPos() {
        return m_ptDoor;
    }

    public int GetDoorIndex() {
        return m_Door;
    }

    public boolean Collides(Oveja ovTest) {
        return false;
    }

    public void Draw(Canvas canvas, int iStage) {
        // Stage 1 draws the rotated road and, when highlighted, three chevrons spaced 0.85 of a
        // chevron height apart.
        if (1 == iStage) {
            canvas.save();
            canvas.rotate(m_fDegrees, x, y);
            canvas.drawBitmap(m_Scene.m_Image.m_imgBarnRoad, m_ptDrawRoad.x, m_ptDrawRoad.y, null);

            if (m_bHightlight) {
                // The truncated animation scale selects the chevron that uses the second bitmap;
                // the others use the first.
                int ix = (int) m_sbHightlightIndex.GetScale();
                final float h = 0.85f * m_Scene.m_Image.m_imgBarnChevron[0].getHeight();
                for (int i = 0; i <= 2; i++) {
                    canvas.drawBitmap(m_Scene.m_Image.m_imgBarnChevron[ix == i ? 1 : 0],
                            m_ptDrawHighlight.x, m_ptDrawHighlight.y + i * h,
                            m_paintSel);
                }
            }

            canvas.restore();
        }
        else if (2 == iStage) {
            canvas.save();
            canvas.rotate(m_fDegrees, x, y);
            canvas.drawBitmap(m_Scene.m_Image.m_imgBarnFence, m_ptDrawFencePos.x, m_ptDrawFencePos.y, null);
            canvas.restore();

            // The roof is drawn after restore, so it is not rotated. Front and back doors use the
            // first roof row and side doors the second, indexed by barn colour.
            switch (m_Door) {
                case 0: //back
                case 2: //front
                    canvas.drawBitmap(m_Scene.m_Image.m_imgBarnRoof[0][m_Color], m_ptDrawRoof.x, m_ptDrawRoof.y, null);
                    break;
                case 1: //right
                case 3: //left
                    canvas.drawBitmap(m_Scene.m_Image.m_imgBarnRoof[1][m_Color], m_ptDrawRoof.x, m_ptDrawRoof.y, null);
                    break;
                default:
                    break;
            }
        }
    }

    public void Animate() {
        if (m_bHightlight) {
            m_sbHightlightIndex.Animate();
            // When the scale falls below 0.3 the animation restarts, so the chevrons keep cycling
            // while the highlight is on.
            if (m_sbHightlightIndex.GetScale() < 0.3f) {
                m_sbHightlightIndex.Reset();
                m_sbHightlightIndex.SetExpanding(false);
            }
        }
    }

}
