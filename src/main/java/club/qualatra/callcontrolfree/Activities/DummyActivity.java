package club.qualatra.callcontrolfree.Activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by PhoneCallService when the app is removed from the recent tasks;
 * it shows nothing and finishes at once.
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
