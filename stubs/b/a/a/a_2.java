// Stand-in for a start-up library that MainActivity.initServices sets up with two switches
// and then starts with the context (its callers don't tell what it is for). It does nothing.
package b.a.a;

import android.content.Context;

public class a_2 {

    public static void a(boolean value) {
    }

    public static void b(boolean value) {
    }

    public static void a(Context context) {
    }
}
