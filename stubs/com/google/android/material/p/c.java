// Stand-in for the edge treatment that h draws with, written from h's calls: no served package
// holds it under this name.
package com.google.android.material.p;

/** A straight edge from the origin to (length, 0). */
public class c {

    public void a(float length, float center, float interpolation, i path) {
        path.b(length, 0.0F);
    }
}
