/*
 * Runs with native graphics, so Path and PathMeasure work on real geometry. One test passes a path
 * that already holds a line, a default ShapeAppearanceModel, scale 1 and 100 × 50 bounds to
 * calculatePath on a new h. It then walks the resulting path with PathMeasure to check closure,
 * length, the positions at each corner and the number of contours.
 */
package com.google.android.material.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutlineTest {

    @Test
    public void outlinesTheBoundsCornerByCornerAndEdgeByEdge() {
        Path path = new Path();
        // A stray segment from (0, 0) to (7, 7), so the checks can tell whether the path's earlier
        // content survives.
        path.lineTo(7, 7);

        new h().calculatePath(new ShapeAppearanceModel(), 1f, new RectF(0, 0, 100, 50), path);

        // One closed contour that runs right/top, right/bottom, left/bottom, left/top: nothing of
        // what the path held before.
        PathMeasure measure = new PathMeasure(path, false);
        assertTrue(measure.isClosed());
        // The perimeter of 100 × 50 is 2 × (100 + 50) = 300.
        assertEquals(300f, measure.getLength(), 0.01f);
        // Each row is a distance along the contour and the x, y expected there: start at (100, 0),
        // (100, 50) after 50, (0, 50) after 150, (0, 0) after 200, and back at (100, 0) at 300.
        float[][] corners = {{0, 100, 0}, {50, 100, 50}, {150, 0, 50}, {200, 0, 0}, {300, 100, 0}};
        float[] point = new float[2];
        for (float[] corner : corners) {
            measure.getPosTan(corner[0], point, null);
            assertEquals(corner[1], point[0], 0.01f);
            assertEquals(corner[2], point[1], 0.01f);
        }
        // A single contour in all, with no leftover open segment after it.
        assertFalse(measure.nextContour());
    }
}
