// Stand-in for the corner treatment that h draws with, written from h's calls: no served package
// holds it under this name.
package com.google.android.material.p;

/** A square corner: it starts and ends at its origin. */
public class a {

    public void a(float angle, float interpolation, i path) {
        path.a(0.0F, 0.0F);
    }
}
