// Stand-in for the crash-reporting service's entry point, which MainActivity.initServices
// starts as a.a.a.a.c.a(context, kit). It reports nothing: the arguments are ignored.
package a.a.a.a;

import android.content.Context;

public class c {

    public static void a(Context context, Object... kits) {
    }
}
