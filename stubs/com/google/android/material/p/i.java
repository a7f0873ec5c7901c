// Stand-in for the path segment that h builds its outline from, written from h's calls: no served
// package holds it under this name.
package com.google.android.material.p;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of straight lines in its own coordinates, from the start (a, b) to the end (c, d_3).
 */
public class i {

    public float a;
    public float b;
    public float c;
    public float d_3;

    private final List<float[]> e = new ArrayList<>();

    /** Starts afresh at (x, y). */
    public void a(float x, float y) {
        a = x;
        b = y;
        c = x;
        d_3 = y;
        e.clear();
    }

    /** A line from the end to (x, y), which becomes the end. */
    public void b(float x, float y) {
        e.add(new float[] {x, y});
        c = x;
        d_3 = y;
    }

    /** Adds the lines to the path, mapped by the matrix. */
    public void a(Matrix matrix, Path path) {
        for (float[] point : e) {
            float[] mapped = point.clone();
            matrix.mapPoints(mapped);
            path.lineTo(mapped[0], mapped[1]);
        }
    }
}
