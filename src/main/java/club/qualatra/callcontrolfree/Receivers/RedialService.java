/*
 * Places a call to the PHONE_NUMBER extra after a delay taken from the "seconds" extra.
 */
package club.qualatra.callcontrolfree.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class RedialService extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        // The value goes straight to postDelayed, so it is in milliseconds; the default 9000 is
        // nine seconds.
        final int seconds = intent.getIntExtra("seconds", 9000);
        Log.e("club", "seconds " + seconds);

        try {
            // The Runnable runs after onReceive has returned, on the thread whose looper the new
            // Handler uses.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    // The activity is launched from a receiver's Context, not an Activity, so it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);

                }
            }, seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
