// Stand-in for a start-up library that MainActivity.initServices sets up with two switches
// and then starts with the context (its callers don't tell what it is for). It only keeps
// the switches and ignores the context.
package b.a.a;

import android.content.Context;

public class a_2 {

    private static boolean first;
    private static boolean second;

    public static void a(boolean value) {
        first = value;
    }

    public static void b(boolean value) {
        second = value;
    }

    public static void a(Context context) {
    }
}
