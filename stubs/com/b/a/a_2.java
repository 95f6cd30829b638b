// Stand-in for the crash-reporting kit that MainActivity.initServices hands to a.a.a.a.c.a.
// It does nothing.
package com.b.a;

public class a_2 {

    public a_2() {
    }
}
