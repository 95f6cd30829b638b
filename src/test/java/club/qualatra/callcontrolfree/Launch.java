/*
 * Runs as a single JUnit test whose only checks are that each step completes without throwing. The
 * bind registration comes before the activity is built, so it is already in place for any bind
 * made during setup. The window is drawn only after the main looper has been idled, so the drawing
 * includes the effects of callbacks posted during setup.
 */
package club.qualatra.callcontrolfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import club.qualatra.callcontrolfree.Activities.MainActivity;

import com.android.vending.billing.StandInStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): `mvn test -Dtest=Launch`. It does the host's part: hands the stand-in
 * store to the billing service's bind intent, as the device's store would, builds MainActivity to
 * resumed, renders its window to target/main.png and prints that path and the tab titles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // A bind on an intent with this action and package resolves to the registered component
        // and binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInStore"), new StandInStore());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs callbacks posted during setup, such as a service-connection callback, before the
        // window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; 360x640 dp at xhdpi, which is 2 px per
        // dp, corresponds to a 720x1280-pixel screen.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist.
        File png = new File("target/main.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
        // Titles come from the ViewPager's adapter and are printed numbered from 1.
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.tab_container)).getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getPageTitle(i));
        }
    }
}
