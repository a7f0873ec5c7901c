package com.google.android.material.p;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Builds one closed outline from four corners, visited 0 to 3: right/top, right/bottom,
 * left/bottom, left/top, which is clockwise on screen.
 */
public class h {

    private final i[] a;
    private final Matrix[] b;
    private final Matrix[] c;

    /**
     * These scratch values are reused on every build, so one instance must not build two paths at
     * the same time.
     */
    private final PointF d = new PointF();
    private final i e = new i();
    private final float[] f = new float[2];
    private final float[] g = new float[2];

    public h() {
        super();
        a = new i[4];
        b = new Matrix[4];
        c = new Matrix[4];

        int index = 0;
        while (true) {
            if (!(index < 4)) break;
            a[index] = new i();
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
        void a(i shapePath, Matrix matrix, int index);
        void b(i shapePath, Matrix matrix, int index);
    }

    /**
     * Holds the arguments of one build so that the per-corner and per-edge steps take a single
     * parameter.
     */
    static final class b {
        public final g a;
        public final Path b;
        public final RectF c;
        public final a d;
        public final float e;

        b(g model, float interpolation, RectF bounds, a listener, Path path) {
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
    public void a(g model, float interpolation, RectF bounds, Path path) {
        a(model, interpolation, bounds, null, path);
    }

    public void a(g model, float interpolation, RectF bounds, a listener, Path path) {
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
        com.google.android.material.p.a corner = a(cornerIndex, context.a);
        corner.a(90.0F, context.e, a[cornerIndex]);

        float angle = b(cornerIndex);
        b[cornerIndex].reset();

        a(cornerIndex, context.c, d);
        // The translate is set and then preRotate is applied, so points are rotated about the
        // origin first and then moved to the bounds corner.
        b[cornerIndex].setTranslate(d.x, d.y);
        b[cornerIndex].preRotate(angle);
    }

    private void a(int cornerIndex) {
        f[0] = a[cornerIndex].c;
        f[1] = a[cornerIndex].d_3;
        b[cornerIndex].mapPoints(f);

        float angle = b(cornerIndex);
        c[cornerIndex].reset();
        c[cornerIndex].setTranslate(f[0], f[1]);
        c[cornerIndex].preRotate(angle);
    }

    private void b(b context, int cornerIndex) {
        f[0] = a[cornerIndex].a;
        f[1] = a[cornerIndex].b;
        b[cornerIndex].mapPoints(f);

        // Only corner 0 starts the contour. Later corners are joined by a line from wherever the
        // previous edge ended.
        if (cornerIndex == 0) {
            context.b.moveTo(f[0], f[1]);
        } else {
            context.b.lineTo(f[0], f[1]);
        }

        a[cornerIndex].a(b[cornerIndex], context.b);
        if (context.d != null) {
            context.d.a(a[cornerIndex], b[cornerIndex], cornerIndex);
        }
    }

    private void c(b context, int edgeIndex) {
        // This wraps, so edge 3 runs to corner 0.
        int nextIndex = (edgeIndex + 1) % 4;

        f[0] = a[edgeIndex].c;
        f[1] = a[edgeIndex].d_3;
        b[edgeIndex].mapPoints(f);

        g[0] = a[nextIndex].a;
        g[1] = a[nextIndex].b;
        b[nextIndex].mapPoints(g);

        float dx = f[0] - g[0];
        float dy = f[1] - g[1];
        float dist = (float) Math.hypot(dx, dy);
        // Edge length between this corner's end and the next corner's start, slightly shortened
        float edgeLength = Math.max(dist - 0.001F, 0.0F);

        float cornerDist = a(context.c, edgeIndex);

        e.a(0.0F, 0.0F);
        c edge = b(edgeIndex, context.a);
        edge.a(edgeLength, cornerDist, context.e, e);

        e.a(c[edgeIndex], context.b);
        if (context.d != null) {
            context.d.b(e, c[edgeIndex], edgeIndex);
        }
    }

    // Distance from the mapped corner end point to the bounds' center line
    private float a(RectF bounds, int index) {
        f[0] = a[index].c;
        f[1] = a[index].d_3;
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

    private com.google.android.material.p.a a(int index, g model) {
        // The default branch covers index 0 and any value outside 1 to 3. The two switches below
        // follow the same rule.
        switch (index) {
            case 1:
                return model.c();
            case 2:
                return model.d();
            case 3:
                return model.a();
        }
        return model.b();
    }

    private c b(int index, g model) {
        switch (index) {
            case 1:
                return model.h();
            case 2:
                return model.e();
            case 3:
                return model.f();
        }
        return model.g();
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
