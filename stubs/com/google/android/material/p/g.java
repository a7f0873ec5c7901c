// Stand-in for the shape model that h reads, written from h's calls: no served package holds it
// under this name.
package com.google.android.material.p;

/** Square corners and straight edges. */
public class g {

    private final a corner = new a();
    private final c edge = new c();

    /** The top-left corner. */
    public a a() {
        return corner;
    }

    /** The top-right corner. */
    public a b() {
        return corner;
    }

    /** The bottom-right corner. */
    public a c() {
        return corner;
    }

    /** The bottom-left corner. */
    public a d() {
        return corner;
    }

    /** The left edge. */
    public c e() {
        return edge;
    }

    /** The top edge. */
    public c f() {
        return edge;
    }

    /** The right edge. */
    public c g() {
        return edge;
    }

    /** The bottom edge. */
    public c h() {
        return edge;
    }
}
