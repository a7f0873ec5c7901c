package com.google.android.material.p;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapePath;

/**
 * Builds one closed outline from four corners, visited 0 to 3: right/top, right/bottom,
 * left/bottom, left/top, which is clockwise on screen.
 */
public class h {

    private final ShapePath[] a;
    private final Matrix[] b;
    private final Matrix[] c;

    /**
     * These scratch values are reused on every build, so one instance must not build two paths at
     * the same time.
     */
    private final PointF d = new PointF();
    private final ShapePath e = new ShapePath();
    private final float[] f = new float[2];
    private final float[] g = new float[2];

    public h() {
        super();
        a = new ShapePath[4];
        b = new Matrix[4];
        c = new Matrix[4];

        int index = 0;
        while (true) {
            if (!(index < 4)) break;
            a[index] = new ShapePath();
            b[index] = new Matrix();
            c[index] = new Matrix();
            index++;
        }
    }

    /**
     * Each callback gets the same slot object, matrix and index that were just used for that
     * corner or edge.
     */
    public interface a {
        void a(ShapePath shapePath, Matrix matrix, int index);
        void b(ShapePath shapePath, Matrix matrix, int index);
    }

    /**
     * Holds the arguments of one build so that the per-corner and per-edge steps take a single
     * parameter.
     */
    static final class b {
        public final ShapeAppearanceModel a;
        public final Path b;
        public final RectF c;
        public final a d;
        public final float e;

        b(ShapeAppearanceModel model, float interpolation, RectF bounds, a listener, Path path) {
            d = listener;
            a = model;
            e = interpolation;
            c = bounds;
            b = path;
        }
    }

    /**
     * Same as the overload below with no listener, so every listener call is skipped.
     */
    public void a(ShapeAppearanceModel model, float interpolation, RectF bounds, Path path) {
        a(model, interpolation, bounds, null, path);
    }

    public void a(ShapeAppearanceModel model, float interpolation, RectF bounds, a listener, Path path) {
        // Rewinding first means the path holds only this outline.
        path.rewind();

        b context = new b(model, interpolation, bounds, listener, path);

        // All four corner matrices must exist before any edge is drawn. Each edge reads the next
        // corner's matrix, and edge 3 reads corner 0's.
        int index = 0;
        while (true) {
            if (!(index < 4)) break;
            a(context, index);
            a(index);
            index++;
        }

        index = 0;
        while (true) {
            if (!(index < 4)) break;
            b(context, index);
            c(context, index);
            index++;
        }

        // Closing joins the end of edge 3 back to the moveTo made at corner 0.
        path.close();
    }

    private void a(b context, int cornerIndex) {
        CornerTreatment corner = a(cornerIndex, context.a);
        corner.getCornerPath(90.0F, context.e, a[cornerIndex]);

        float angle = b(cornerIndex);
        b[cornerIndex].reset();

        a(cornerIndex, context.c, d);
        // The translate is set and then preRotate is applied, so points are rotated about the
        // origin first and then moved to the bounds corner.
        b[cornerIndex].setTranslate(d.x, d.y);
        b[cornerIndex].preRotate(angle);
    }

    private void a(int cornerIndex) {
        f[0] = a[cornerIndex].endX;
        f[1] = a[cornerIndex].endY;
        b[cornerIndex].mapPoints(f);

        float angle = b(cornerIndex);
        c[cornerIndex].reset();
        c[cornerIndex].setTranslate(f[0], f[1]);
        c[cornerIndex].preRotate(angle);
    }

    private void b(b context, int cornerIndex) {
        f[0] = a[cornerIndex].startX;
        f[1] = a[cornerIndex].startY;
        b[cornerIndex].mapPoints(f);

        // Only corner 0 starts the contour. Later corners are joined by a line from wherever the
        // previous edge ended.
        if (cornerIndex == 0) {
            context.b.moveTo(f[0], f[1]);
        } else {
            context.b.lineTo(f[0], f[1]);
        }

        a[cornerIndex].applyToPath(b[cornerIndex], context.b);
        if (context.d != null) {
            context.d.a(a[cornerIndex], b[cornerIndex], cornerIndex);
        }
    }

    private void c(b context, int edgeIndex) {
        // This wraps, so edge 3 runs to corner 0.
        int nextIndex = (edgeIndex + 1) % 4;

        f[0] = a[edgeIndex].endX;
        f[1] = a[edgeIndex].endY;
        b[edgeIndex].mapPoints(f);

        g[0] = a[nextIndex].startX;
        g[1] = a[nextIndex].startY;
        b[nextIndex].mapPoints(g);

        float dx = f[0] - g[0];
        float dy = f[1] - g[1];
        float dist = (float) Math.hypot(dx, dy);
        // Edge length between this corner's end and the next corner's start, slightly shortened
        float edgeLength = Math.max(dist - 0.001F, 0.0F);

        float cornerDist = a(context.c, edgeIndex);

        e.reset(0.0F, 0.0F);
        EdgeTreatment edge = b(edgeIndex, context.a);
        edge.getEdgePath(edgeLength, cornerDist, context.e, e);

        e.applyToPath(c[edgeIndex], context.b);
        if (context.d != null) {
            context.d.b(e, c[edgeIndex], edgeIndex);
        }
    }

    // Distance from the mapped corner end point to the bounds' center line
    private float a(RectF bounds, int index) {
        f[0] = a[index].endX;
        f[1] = a[index].endY;
        b[index].mapPoints(f);

        // Indices 1 and 3 measure horizontally from centerX. Indices 0 and 2 measure vertically
        // from centerY.
        if (index != 1) {
            if (index != 3) {
                return Math.abs(bounds.centerY() - f[1]);
            }
        }
        return Math.abs(bounds.centerX() - f[0]);
    }

    private CornerTreatment a(int index, ShapeAppearanceModel model) {
        // The default branch covers index 0 and any value outside 1 to 3. The two switches below
        // follow the same rule.
        switch (index) {
            case 1:
                return model.getBottomRightCorner();
            case 2:
                return model.getBottomLeftCorner();
            case 3:
                return model.getTopLeftCorner();
        }
        return model.getTopRightCorner();
    }

    private EdgeTreatment b(int index, ShapeAppearanceModel model) {
        switch (index) {
            case 1:
                return model.getBottomEdge();
            case 2:
                return model.getLeftEdge();
            case 3:
                return model.getTopEdge();
        }
        return model.getRightEdge();
    }

    private void a(int index, RectF bounds, PointF point) {
        switch (index) {
            case 1:
                point.set(bounds.right, bounds.bottom);
                break;
            case 2:
                point.set(bounds.left, bounds.bottom);
                break;
            case 3:
                point.set(bounds.left, bounds.top);
                break;
            default:
                point.set(bounds.right, bounds.top);
                break;
        }
    }

    private float b(int index) {
        // Index 0 gives 90, 1 gives 180, 2 gives 270 and 3 gives 360 degrees.
        return (float) ((index + 1) * 90);
    }
}
