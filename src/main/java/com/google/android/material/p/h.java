/*
 * Builds a closed outline for a rectangle whose four corners and four sides each come from a
 * ShapeAppearanceModel treatment. calculatePath makes two passes over indices 0 to 3, running
 * clockwise from top-right. The first pass draws each corner in local coordinates and records
 * matrices that place it and its following side on the bounds. The second pass appends each
 * corner, then the side to the next corner, into the caller's Path. The paths, matrices and
 * scratch arrays are reused fields, so each call overwrites the state left by the previous one.
 */
package com.google.android.material.p;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapePath;

public class h {

    /**
     * Indexed 0 top-right, 1 bottom-right, 2 bottom-left, 3 top-left.
     */
    private final ShapePath[] cornerPaths;
    private final Matrix[] cornerTransforms;
    private final Matrix[] edgeTransforms;

    /**
     * These scratch objects are shared across calls, so one instance must not compute two paths at
     * once. Listeners receive shapePath by reference, and the next side overwrites it.
     */
    private final PointF pointF = new PointF();
    private final ShapePath shapePath = new ShapePath();
    private final float[] scratch = new float[2];
    private final float[] scratch2 = new float[2];

    public h() {
        cornerPaths = new ShapePath[4];
        cornerTransforms = new Matrix[4];
        edgeTransforms = new Matrix[4];

        for (int index = 0; index < 4; index++) {
            cornerPaths[index] = new ShapePath();
            cornerTransforms[index] = new Matrix();
            edgeTransforms[index] = new Matrix();
        }
    }

    /**
     * Called once per corner and once per side as each is appended, with the piece in local
     * coordinates and the matrix that places it.
     */
    public interface PathListener {
        void onCornerPathCreated(ShapePath shapePath, Matrix matrix, int index);
        void onEdgePathCreated(ShapePath shapePath, Matrix matrix, int index);
    }

    static final class ShapeAppearancePathSpec {
        public final ShapeAppearanceModel shapeAppearanceModel;
        public final Path path;
        public final RectF bounds;
        public final PathListener pathListener;
        public final float interpolation;

        ShapeAppearancePathSpec(ShapeAppearanceModel shapeAppearanceModel, float interpolation,
                RectF bounds, PathListener pathListener, Path path) {
            this.pathListener = pathListener;
            this.shapeAppearanceModel = shapeAppearanceModel;
            this.interpolation = interpolation;
            this.bounds = bounds;
            this.path = path;
        }
    }

    public void calculatePath(ShapeAppearanceModel model, float interpolation, RectF bounds,
            Path path) {
        calculatePath(model, interpolation, bounds, null, path);
    }

    public void calculatePath(ShapeAppearanceModel model, float interpolation, RectF bounds,
            PathListener listener, Path path) {
        // Rewinding discards whatever the caller's Path held before.
        path.rewind();

        ShapeAppearancePathSpec spec =
                new ShapeAppearancePathSpec(model, interpolation, bounds, listener, path);

        // All transforms must exist before anything is appended, because appendEdgePath also
        // measures to the next corner's start, including corner 0 when side 3 closes the shape.
        for (int index = 0; index < 4; index++) {
            setCornerPathAndTransform(spec, index);
            setEdgePathAndTransform(index);
        }

        for (int index = 0; index < 4; index++) {
            appendCornerPath(spec, index);
            appendEdgePath(spec, index);
        }

        // close joins the end of the last side back to corner 0's start.
        path.close();
    }

    private void setCornerPathAndTransform(ShapeAppearancePathSpec spec, int cornerIndex) {
        CornerTreatment corner = getCornerTreatmentForIndex(cornerIndex, spec.shapeAppearanceModel);
        corner.getCornerPath(90.0F, spec.interpolation, cornerPaths[cornerIndex]);

        // angleOfEdge gives 90, 180, 270 and 360 for indices 0 to 3. With preRotate, a local point
        // is turned first and then moved to the corner, so at index 0 the local x axis points down
        // the right side.
        float angle = angleOfEdge(cornerIndex);
        cornerTransforms[cornerIndex].reset();

        getCoordinatesOfCorner(cornerIndex, spec.bounds, pointF);
        cornerTransforms[cornerIndex].setTranslate(pointF.x, pointF.y);
        cornerTransforms[cornerIndex].preRotate(angle);
    }

    private void setEdgePathAndTransform(int cornerIndex) {
        // The side starts where the transformed corner ends and uses the same rotation, so its
        // local x axis runs toward the next corner.
        scratch[0] = cornerPaths[cornerIndex].endX;
        scratch[1] = cornerPaths[cornerIndex].endY;
        cornerTransforms[cornerIndex].mapPoints(scratch);

        float angle = angleOfEdge(cornerIndex);
        edgeTransforms[cornerIndex].reset();
        edgeTransforms[cornerIndex].setTranslate(scratch[0], scratch[1]);
        edgeTransforms[cornerIndex].preRotate(angle);
    }

    private void appendCornerPath(ShapeAppearancePathSpec spec, int cornerIndex) {
        scratch[0] = cornerPaths[cornerIndex].startX;
        scratch[1] = cornerPaths[cornerIndex].startY;
        cornerTransforms[cornerIndex].mapPoints(scratch);

        // Only corner 0 starts a new contour. Each later corner is joined by a straight line from
        // where the previous side ended, which bridges the side's shortening.
        if (cornerIndex == 0) {
            spec.path.moveTo(scratch[0], scratch[1]);
        } else {
            spec.path.lineTo(scratch[0], scratch[1]);
        }

        cornerPaths[cornerIndex].applyToPath(cornerTransforms[cornerIndex], spec.path);
        if (spec.pathListener != null) {
            spec.pathListener.onCornerPathCreated(
                    cornerPaths[cornerIndex], cornerTransforms[cornerIndex], cornerIndex);
        }
    }

    private void appendEdgePath(ShapeAppearancePathSpec spec, int edgeIndex) {
        // Side i runs from corner i to corner (i+1) % 4, so side 3 ends at corner 0.
        int nextIndex = (edgeIndex + 1) % 4;

        scratch[0] = cornerPaths[edgeIndex].endX;
        scratch[1] = cornerPaths[edgeIndex].endY;
        cornerTransforms[edgeIndex].mapPoints(scratch);

        scratch2[0] = cornerPaths[nextIndex].startX;
        scratch2[1] = cornerPaths[nextIndex].startY;
        cornerTransforms[nextIndex].mapPoints(scratch2);

        float dx = scratch[0] - scratch2[0];
        float dy = scratch[1] - scratch2[1];
        // For example, with corner 0 ending at (100, 10) and corner 1 starting at (100, 40), dist
        // is 30 and the side is 29.999 long. The max stops a zero gap from going negative.
        float dist = (float) Math.hypot(dx, dy);
        // Edge length between this corner's end and the next corner's start, slightly shortened
        float edgeLength = Math.max(dist - 0.001F, 0.0F);

        // Sides 0 and 2 measure vertically and sides 1 and 3 horizontally. For bounds 50 high with
        // corner 0 ending at y 10, the result is |25 - 10| = 15.
        float cornerDist = getEdgeCenterForIndex(spec.bounds, edgeIndex);

        // Reset before each side, since all four sides share this path.
        shapePath.reset(0.0F, 0.0F);
        EdgeTreatment edge = getEdgeTreatmentForIndex(edgeIndex, spec.shapeAppearanceModel);
        edge.getEdgePath(edgeLength, cornerDist, spec.interpolation, shapePath);

        shapePath.applyToPath(edgeTransforms[edgeIndex], spec.path);
        if (spec.pathListener != null) {
            spec.pathListener.onEdgePathCreated(shapePath, edgeTransforms[edgeIndex], edgeIndex);
        }
    }

    // Distance from the mapped corner end point to the bounds' center line
    private float getEdgeCenterForIndex(RectF bounds, int index) {
        scratch[0] = cornerPaths[index].endX;
        scratch[1] = cornerPaths[index].endY;
        cornerTransforms[index].mapPoints(scratch);

        if (index != 1 && index != 3) {
            return Math.abs(bounds.centerY() - scratch[1]);
        }
        return Math.abs(bounds.centerX() - scratch[0]);
    }

    private CornerTreatment getCornerTreatmentForIndex(int index, ShapeAppearanceModel model) {
        // Any index outside 1 to 3, including 0, falls through to top-right; the edge and
        // coordinate lookups use the same default.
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

    private EdgeTreatment getEdgeTreatmentForIndex(int index, ShapeAppearanceModel model) {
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

    private void getCoordinatesOfCorner(int index, RectF bounds, PointF point) {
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

    private float angleOfEdge(int index) {
        return (index + 1) * 90;
    }
}
