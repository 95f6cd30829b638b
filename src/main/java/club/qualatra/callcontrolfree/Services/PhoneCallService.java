/*
 * Times a phone call from a foreground service, then ends the call and stops, optionally asking a
 * receiver to redial. Callers set the public static fields before starting it. onCreate posts the
 * foreground notification and may start the countdown. The first onStartCommand adds three overlay
 * windows: a draggable head, a drop target that removes the overlays, and a timer panel. Later
 * starts only reveal the panel. TimerThread ticks each second, fires alerts, posts the time texts
 * to the main thread and calls endCallAndStop at the end; that method and cancelService share a
 * teardown that cancels notification 1, releases the wake lock, interrupts the timer and calls
 * stopSelf.
 */
package club.qualatra.callcontrolfree.Services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.qualatra.callcontrolfree.Activities.DummyActivity;
import club.qualatra.callcontrolfree.Activities.MainActivity;
import club.qualatra.callcontrolfree.AnalyticsApplication;
import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.Receivers.RedialService;
import club.qualatra.callcontrolfree.Receivers.StopServiceReceiver;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

public class PhoneCallService extends Service {
    /**
     * Read only when a TimerThread is constructed, so later changes do not alter a running
     * countdown; the countdown length is minutes * 60 + seconds, e.g. 2 and 30 give 150 seconds.
     */
    public static int minutes;
    public static int seconds;
    /**
     * Polled once per tick by TimerThread; when true the tick calls cancelService, which stops the
     * service without ending the call.
     */
    public static boolean endRequested = false;
    public static boolean elapsedTime;
    /**
     * When set, an alert also fires on each tick where elapsed + alertTime is a multiple of 60, in
     * addition to the single alert at alertTime.
     */
    public static boolean repeatAlert;
    /**
     * Chooses which of the two panel rows is visible when the overlays are built; the hidden row's
     * text still updates each tick.
     */
    public static boolean showRemaining;
    /**
     * When false the countdown starts in onCreate and the start button is hidden; when true the
     * countdown waits for the panel's start button.
     */
    public static boolean autoStartTimer;
    /**
     * Assigned in onCreate and not cleared in onDestroy, so getInstance returns the most recently
     * created service.
     */
    private static PhoneCallService instance;
    /**
     * Remaining-seconds mark for the one-off alert, e.g. 30 fires alertUser on the tick where 30
     * seconds remain.
     */
    public static int alertTime;
    public static boolean beepEnabled;
    /**
     * Step on the logarithmic volume curve in playBeep, giving 0 to 1 for values from 0 to
     * beepCount - 1.
     */
    public static int beepIndex;
    /**
     * When false, endCallAndStop only beeps and tears down, leaving the call connected.
     */
    public static boolean autoEndCall;
    /**
     * Set true in onCreate and false in onDestroy, in cancelService and when the timer thread
     * stops.
     */
    public static boolean serviceRunning;
    /**
     * Read in onCreate for the notification ticker and text and later sent as the redial extra, so
     * it must be set before the service starts.
     */
    public static String phoneNumber;
    public static boolean incomingCall;
    public static boolean callAnswered;
    /**
     * Passed unchanged to the redial receiver under the "seconds" extra.
     */
    public static int redialSeconds;
    /**
     * Chooses whether endCallAndStop sends the redial broadcast before stopping.
     */
    public static boolean redialEnabled = false;
    public static boolean vibrateEnabled;
    /**
     * Vibration length in 200 ms units, e.g. 3 gives 600 ms.
     */
    public static int vibrateUnits;
    /**
     * Public and static, so it can be set from outside the service; releaseWakeLock releases it if
     * held and clears it on each stop path and in onDestroy.
     */
    public static PowerManager.WakeLock wakeLock = null;
    public static boolean panelVisible;
    // Exception tracking in Google analytics
    private Tracker tracker;
    /**
     * Category passed with every exception report in this class.
     */
    String exceptionCategory = "Excepts";
    String manufacturer = Build.MANUFACTURER;
    String deviceModel = Build.MODEL + " SDK: " + Build.VERSION.SDK_INT;
    String appVersion = "5.3";
    /**
     * Built once per instance from the build fields above and passed with every exception report.
     */
    String deviceInfo = manufacturer + " : " + deviceModel + " Ver: " + appVersion;
    String logTag = "club";
    /**
     * Display size in pixels, filled when the overlays are added and refreshed on configuration
     * change; every bound, snap and drop-zone computation reads it.
     */
    private Point screenSize = new Point();
    private NotificationManager notificationManager;
    /**
     * Request code of the notification's content PendingIntent.
     */
    private final int requestCode = 1;
    private RelativeLayout chatHeadLayout, removeLayout;
    private LinearLayout panelLayout, textLayout, elapsedLayout, remainingLayout;
    private ImageView chatHeadImage, removeImage;
    private WindowManager windowManager;
    private TextView elapsedText, remainingText;
    /**
     * Which edge the head last snapped to; showPanel uses it to align the panel text left or
     * right.
     */
    private boolean onLeftSide = true;
    /**
     * Whether the panel counts as showing; togglePanel reads it to choose between hiding and
     * showing, and snapLeft and snapRight re-show the panel while it is set so it follows the
     * head.
     */
    private boolean panelShown = false;
    /**
     * Seconds counted by the timer; kept on the service rather than the thread, so a second
     * TimerThread continues from the count the first one reached.
     */
    private int elapsed = 0;
    private TimerThread timerThread;
    // Number of steps in the logarithmic beep volume curve
    private int beepCount = 5;
    /**
     * Head window position and raw touch position captured at ACTION_DOWN; moves are applied as
     * offsets from these, so the head does not jump to the finger.
     */
    private int windowStartX;
    private int windowStartY;
    private int touchStartX;
    private int touchStartY;

    public PhoneCallService() {
    }

    /**
     * Returns the service created most recently; throws IllegalStateException when onCreate has
     * not yet run in this process.
     */
    public static synchronized PhoneCallService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    /**
     * When the app's task is swiped from recents, a DummyActivity is started;
     * FLAG_ACTIVITY_NEW_TASK is required because the start comes from a service context, not from
     * an activity.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // the App is removed from RecentTaskList
        Intent lIntent = new Intent(
                this,
                DummyActivity.class
        );
        lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(lIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients can start this service but not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so the static flag reports the service as running as soon as creation begins.
        serviceRunning = true;
        final Context context = getApplicationContext();

        String strNotificationTickerText =
                context.getString(R.string.strNotificationTicker);
        String strNotificationContentTitle =
                context.getString(R.string.strNotificationContexTitle);
        String strNotificationContentText =
                context.getString(R.string.strNotificationContexText);

        // From here on getInstance returns this service instead of throwing.
        instance = this;

        // The cast requires the application class to be AnalyticsApplication; otherwise creation
        // fails with ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();


        // The notification's stop action is a broadcast to StopServiceReceiver;
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
        Intent cancelIntent = new Intent(this, StopServiceReceiver.class);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_cancel,context.getString(R.string.stop_service),cancelPendingIntent).build();

        // When user clicks the notification in notification drawer.
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, 0);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // phoneNumber is read now, so the notification shows whatever number was set before the
        // start; a null number appears as the text "null" through string concatenation.
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent) // This is what takes us to the destination activity when clicked
                .setContentTitle(strNotificationContentTitle)
                .setTicker(strNotificationTickerText + phoneNumber)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(createIconBitmap(context,R.drawable.ic_launcher))
                .setContentText(strNotificationContentText + ": " + phoneNumber)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(action);

        Notification notification = notBuilder.build();
        // FLAG_NO_CLEAR keeps clear-all from removing the notification, so it stays until
        // cancel(1) in the teardown.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Id 1 is the id that both teardown paths cancel; foreground status makes the system far
        // less likely to kill the service during the call.
        startForeground(1, notification);

        // When autoStartTimer is false the countdown begins immediately; otherwise the panel's
        // start button, or the fallback in addOverlayViews, starts it.
        if (!autoStartTimer) {
            timerThread = new TimerThread();
            timerThread.start();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //This is called if the service is started from Main activity (or) through intent.
        //But not through binder.
        tracker.a("Service");
        tracker.a(
                new HitBuilders.d().a());


        // The system passes a null intent when it restarts the service, and in that case the panel
        // is not shown.
        if (intent != null) {
            // On the first start the overlays do not exist yet. The delayed runnable runs on the
            // main thread after this method returns, by which time addOverlayViews below has
            // created the head and panel; an immediate showPanel would find panelLayout null and
            // do nothing.
            if (startId == 1) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Show the panel after 300ms
                        showPanel();
                    }
                }, 300);


            } else {
                showPanel();
            }
        }

        // Later starts return START_NOT_STICKY; the first start returns the base Service default
        // from super.
        int val = START_NOT_STICKY;
        if (startId == 1) {
            addOverlayViews();
            val = super.onStartCommand(intent, flags, startId);
        }

        return val;

    }

    /**
     * Draws a drawable resource onto a bitmap sized for the large notification icon; getDimension
     * returns pixels as a float, which is truncated here.
     */
    private static Bitmap createIconBitmap(Context context, int resId) {
        int width = (int) context.getResources().getDimension(R.dimen.notification_large_icon_width);
        int height = (int) context.getResources().getDimension(R.dimen.notification_large_icon_height);

        Drawable drawable = ContextCompat.getDrawable(context, resId);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return result;
    }

    /**
     * Releases the shared lock only while it is held, then drops the reference, so calls after the
     * first do nothing.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceRunning = false;
        releaseWakeLock();
        try {
            // isShown is false once the head has been detached, for example by the drop gesture,
            // which avoids a second removal.
            if (chatHeadLayout != null && chatHeadLayout.isShown()) {
                windowManager.removeView(chatHeadLayout);
            }
            // The panel stays attached while hidden, so it is removed whenever it has a window.
            if (panelLayout != null && panelLayout.getWindowToken() != null) {
                windowManager.removeView(panelLayout);
            }
            // removeLayout is removed whenever it is non-null; if the drop gesture already removed
            // it, removeView throws and the catch below lets onDestroy finish.
            if (removeLayout != null) {
                windowManager.removeView(removeLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Beeps, ends the call when autoEndCall is set, then stops the service, first asking for a
     * redial when redialEnabled is set. It sleeps between attempts, so it runs off the main
     * thread, both from TimerThread and from the end-call button.
     */
    public void endCallAndStop() {
        // playBeep is called directly, so this beep plays even when beepEnabled is false.
        playBeep();
        if (autoEndCall) {
            try {
                String serviceManagerName = "android.os.ServiceManager";
                String serviceManagerNativeName = "android.os.ServiceManagerNative";
                String telephonyName = "com.android.internal.telephony.ITelephony";
                Class<?> telephonyClass;
                Class<?> telephonyStubClass;
                Class<?> serviceManagerClass;
                Class<?> serviceManagerNativeClass;
                Method telephonyCall;
                Method asInterface;
                Method getService;
                Object telephonyObject;
                Object serviceManagerObject;

                // Keep ending the call until the phone is idle; kill the telephony processes if the call hangs
                TelephonyManager telephony = (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
                int state = telephony.getCallState();
                // Each pass looks up the telephony interface by reflection, asks it to end the
                // call, waits a second and reads the state again; if the call is still active it
                // kills the telephony processes and repeats. There is no attempt limit, so a call
                // that never reaches idle keeps this thread in the loop.
                while (state != TelephonyManager.CALL_STATE_IDLE) {

                    telephonyClass = Class.forName(telephonyName);

                    // The first nested class of the telephony interface is taken as its stub, so
                    // the lookup depends on that class order.
                    telephonyStubClass = telephonyClass.getClasses()[0];
                    serviceManagerClass = Class.forName(serviceManagerName);
                    serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
                    getService = serviceManagerClass.getMethod("getService", String.class);

                    asInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

                    // The service manager object comes from passing a local Binder to asInterface;
                    // getService("phone") on it supplies the binder that the telephony stub wraps.
                    Binder binder = new Binder();
                    binder.attachInterface(null, "fake");
                    serviceManagerObject = asInterface.invoke(null, binder);

                    IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
                    Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);

                    telephonyObject = serviceMethod.invoke(null, retbinder);
                    telephonyCall = telephonyClass.getMethod("endCall");
                    // end call
                    telephonyCall.invoke(telephonyObject);
                    // The one-second pause gives the phone time to change state before the call
                    // state is read again.
                    Thread.sleep(1000);

                    state = telephony.getCallState();
                    if (state != TelephonyManager.CALL_STATE_IDLE) {
                        killTelephonyProcesses();
                    }
                }

            } catch (Exception e) {
                // Any reflection or lookup failure ends the attempt; the stack trace is captured
                // as text and reported with exceptionCategory and deviceInfo, and the teardown
                // below still runs.
                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                String exceptionDetails = stringWriter.toString();
                tracker.a(new HitBuilders.a_2()
                        .a(exceptionCategory)//  Category
                        .b(deviceInfo)                 //  Action
                        .c(exceptionDetails)                            //  Label
                        .a());
            }
        }
        // Both branches run the same teardown and differ only in the redial broadcast sent first.
        // Interrupting the timer stops its loop at the next sleep; when this code runs on the
        // timer thread itself, run returns right after.
        if (!redialEnabled) {
            notificationManager.cancel(1);
            releaseWakeLock();
            if (timerThread != null) {
                timerThread.interrupt();
            }
            stopSelf();
        } else {
            sendRedialBroadcast();
            notificationManager.cancel(1);
            releaseWakeLock();
            if (timerThread != null) {
                timerThread.interrupt();
            }
            stopSelf();
        }
    }

    /**
     * Kills the telephony processes when ending the call fails.
     */
    public void killTelephonyProcesses() {
        // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and affects only
        // processes the system treats as background.
        ActivityManager am = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses("com.android.providers.telephony");
        am.killBackgroundProcesses("com.android.phone");

    }

    /**
     * Stops without ending the call; used by the panel's cancel button and by the timer when
     * endRequested is set. serviceRunning is cleared before stopSelf so readers see the change at
     * once.
     */
    public void cancelService() {
        serviceRunning = false;
        notificationManager.cancel(1);

        if (timerThread != null) {
            timerThread.interrupt();
        }
        releaseWakeLock();
        stopSelf();
    }

    public void alertUser() {
        // Vibration and beep are independent settings, so either, both or neither may fire.
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibrateUnits * 200);
        }
        if (beepEnabled) {
            playBeep();
        }
    }

    /**
     * A new MediaPlayer is created for every beep and released when it completes. If create
     * returns null, the beep is skipped silently.
     */
    public void playBeep() {
        MediaPlayer soundObj = MediaPlayer.create(getApplicationContext(), R.raw.beep);
        if (soundObj != null) {
            // Volume is 1 - ln(beepCount - beepIndex) / ln(beepCount). With beepCount 5, beepIndex
            // 0 gives 0, 1 gives about 0.14, 2 about 0.32, 3 about 0.57 and 4 gives 1, so the low
            // steps stay quiet and the top steps rise sharply.
            float volume = (float) (1 - Math.log(beepCount - beepIndex) / Math.log(beepCount));
            soundObj.setVolume(volume, volume);
            soundObj.setAudioStreamType(AudioManager.STREAM_MUSIC);
            soundObj.setLooping(false);
            soundObj.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing in the completion callback frees each player's native resources
                    // once its beep has finished.
                    mp.release();
                }
            });

            soundObj.start();
        }
    }

    /**
     * Asks the redial receiver to place the outgoing phone call again.
     */
    public void sendRedialBroadcast() {
        try {
            // An explicit broadcast to the RedialService receiver class; the extra names
            // PHONE_NUMBER and seconds are what the receiver has to read.
            sendBroadcast(new Intent(getApplicationContext(), RedialService.class)
                    .putExtra("PHONE_NUMBER", phoneNumber)
                    .putExtra("seconds", redialSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the three overlay windows once, on the first start. Each uses TYPE_PHONE, which needs
     * the draw-over-other-apps permission, and TOP|LEFT gravity, so x and y are pixel offsets from
     * the top-left corner, as all later position math assumes. A failure is reported, and the
     * catch may start the timer instead.
     */
    private void addOverlayViews() {
        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Remove view logic
            removeLayout = (RelativeLayout) li.inflate(R.layout.remove, null);
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and
            // FLAG_LAYOUT_NO_LIMITS allows placement partly off screen; the drop target starts
            // GONE and is shown only during a long press on the head.
            WindowManager.LayoutParams removeParms =
                    new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT
                    );
            removeParms.gravity = Gravity.TOP | Gravity.LEFT;
            removeLayout.setVisibility(View.GONE);
            removeImage = (ImageView) removeLayout.findViewById(R.id.remove_img);
            windowManager.addView(removeLayout, removeParms);
            // chat head
            chatHeadLayout = (RelativeLayout) li.inflate(R.layout.chathead, null);
            chatHeadImage = (ImageView) chatHeadLayout.findViewById(R.id.chathead_img);

            // The newer getSize call is used from Honeycomb on; older releases read the separate
            // width and height getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                windowManager.getDefaultDisplay().getSize(screenSize);
            } else {
                int w = windowManager.getDefaultDisplay().getWidth();
                int h = windowManager.getDefaultDisplay().getHeight();
                screenSize.set(w, h);
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            // The head starts on the left edge, 100 px from the top, which matches onLeftSide's
            // initial true.
            params.y = 100;

            windowManager.addView(chatHeadLayout, params);
            // ENDOF - chat head

            chatHeadLayout.setOnTouchListener(
                    new View.OnTouchListener() {
                        // Per-gesture state kept in the listener: the press time, whether the long
                        // press fired, whether the head is over the drop target, and the remove
                        // image's original size for restoring after enlargement.
                        long touchDown = 0;
                        long touchTime = 0;
                        boolean longPressPerformed = false;
                        boolean dropView = false;
                        int rImgWidth = 0;
                        int rImgHeight = 0;
                        @SuppressLint("HandlerLeak")
                        Handler longPressHandler = new Handler();
                        // Runs 600 ms after ACTION_DOWN unless ACTION_UP cancels it first, then
                        // shows and centres the drop target.
                        Runnable longPressRunnable = new Runnable() {
                            @Override
                            public void run() {
                                longPressPerformed = true;
                                removeLayout.setVisibility(View.VISIBLE);
                                centerRemoveView();
                            }
                        };

                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            WindowManager.LayoutParams par =
                                    (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
                            int newX = (int) event.getRawX();
                            int newY = (int) event.getRawY();

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Records the gesture start and hides the panel so it does not
                                    // stay behind while the head moves.
                                    touchDown = System.currentTimeMillis();
                                    longPressHandler.postDelayed(longPressRunnable, 600);
                                    // These capture the layout-param size, which ACTION_MOVE
                                    // scales by 1.5 and ACTION_UP restores.
                                    rImgWidth = removeImage.getLayoutParams().width;
                                    rImgHeight = removeImage.getLayoutParams().height;
                                    touchStartX = newX;
                                    touchStartY = newY;
                                    windowStartX = par.x;
                                    windowStartY = par.y;

                                    if (panelLayout != null) {
                                        panelLayout.setVisibility(View.GONE);
                                    }
                                    break;

                                case MotionEvent.ACTION_UP:
                                    // Every release hides the drop target, restores the image size
                                    // and cancels a pending long press.
                                    longPressPerformed = false;
                                    removeLayout.setVisibility(View.GONE);
                                    removeImage.getLayoutParams().height = rImgHeight;
                                    removeImage.getLayoutParams().width = rImgWidth;
                                    longPressHandler.removeCallbacks(longPressRunnable);

                                    // A release over the drop target removes all three overlay
                                    // windows but leaves the service and its timer running.
                                    if (dropView) {
                                        if (chatHeadLayout != null) {
                                            windowManager.removeView(chatHeadLayout);
                                        }
                                        if (panelLayout != null) {
                                            windowManager.removeView(panelLayout);
                                        }
                                        if (removeLayout != null) {
                                            windowManager.removeView(removeLayout);
                                        }
                                        dropView = false;
                                    } else {
                                        int deltaX = newX - touchStartX;
                                        int deltaY = newY - touchStartY;

                                        // A press that moved under 5 px on both axes and lasted
                                        // under 300 ms counts as a tap and toggles the panel; the
                                        // head is still clamped and snapped afterwards.
                                        if (Math.abs(deltaX) < 5 &&
                                                Math.abs(deltaY) < 5) {
                                            touchTime = System.currentTimeMillis();
                                            if ((touchTime - touchDown) < 300) {
                                                togglePanel();
                                            }
                                        }
                                        int x_cord_New = windowStartX + deltaX;
                                        int y_cord_New = windowStartY + deltaY;
                                        // y is clamped to the range from 0 to screen height minus
                                        // head height minus dpOffset; e.g. screen 1920, head 150
                                        // and density 3 (dpOffset 75) allow at most 1695.
                                        int dpOffset = getDpOffset();
                                        // Manage top and bottom constraints
                                        if (y_cord_New < 0) {
                                            y_cord_New = 0;
                                        } else {
                                            if ((y_cord_New + chatHeadLayout.getHeight() + dpOffset) > screenSize.y) {
                                                y_cord_New = screenSize.y - (dpOffset + chatHeadLayout.getHeight());
                                            }
                                        }
                                        par.y = y_cord_New;
                                        // Applied here, as snapToSide leaves a head on an edge.
                                        windowManager.updateViewLayout(chatHeadLayout, par);
                                        dropView = false;
                                        // x is not clamped; snapToSide moves the head to whichever
                                        // edge its centre is nearer.
                                        snapToSide(x_cord_New);
                                    }
                                    break;

                                case MotionEvent.ACTION_MOVE:

                                    // Moves are measured from the touch start and added to the
                                    // window start, so the head keeps its offset under the finger.
                                    int x_cord = (newX - touchStartX);
                                    int y_cord = (newY - touchStartY);

                                    int x_cord_New = windowStartX + x_cord;
                                    int y_cord_New = windowStartY + y_cord;
                                    // is it over remove view center ?
                                    // within <- 250 for left, +100 for right
                                    // from x center - x removable view width/2 to
                                    // x center + x removable view width/2
                                    int xLeftMin = ((screenSize.x - removeLayout.getWidth()) / 2) - 250;
                                    int xLeftMax = ((screenSize.x + removeLayout.getWidth()) / 2) + 100;

                                    // The drop zone runs from 250 px left of the target's left
                                    // edge to 100 px right of its right edge, and from 200 px
                                    // above the target's top downward; e.g. width 1080 and target
                                    // width 200 give x from 190 to 740, compared against the
                                    // head's left x.
                                    int yBottomMin = screenSize.y - removeLayout.getHeight() - getDpOffset() - 200;

                                    if (x_cord_New >= xLeftMin && x_cord_New <= xLeftMax &&
                                            y_cord_New >= yBottomMin) {
                                        // Over the zone the head is pinned to the horizontal
                                        // centre near the bottom, and the flag makes ACTION_UP
                                        // remove the overlays.
                                        dropView = true;
                                        par.x = (screenSize.x - chatHeadLayout.getWidth()) / 2;
                                        par.y = screenSize.y - removeLayout.getHeight() - getDpOffset() + 70;
                                        // enlarge the remove icon
                                        if (removeImage.getLayoutParams().height == rImgHeight) {

                                            // The height check applies the 1.5x enlargement once
                                            // per entry into the zone rather than on every move;
                                            // the target window is then moved so the larger image
                                            // stays centred at the bottom.
                                            removeImage.getLayoutParams().height = (int) (rImgHeight * 1.5);
                                            removeImage.getLayoutParams().width = (int) (rImgWidth * 1.5);

                                            WindowManager.LayoutParams removeImgParams =
                                                    (WindowManager.LayoutParams)
                                                            removeLayout.getLayoutParams();

                                            int removeImgX = (int) ((screenSize.x - (rImgWidth * 1.5)) / 2);
                                            int removeImgY = (int) (screenSize.y -
                                                    ((rImgHeight * 1.5) + getDpOffset()));
                                            removeImgParams.x = removeImgX;
                                            removeImgParams.y = removeImgY;
                                            windowManager.updateViewLayout(removeLayout, removeImgParams);
                                        }
                                        windowManager.updateViewLayout(chatHeadLayout, par);
                                    } else {
                                        // Leaving the zone restores the original image size and
                                        // recentres the target, and the head then follows the
                                        // finger freely.
                                        dropView = false;
                                        removeImage.getLayoutParams().height = rImgHeight;
                                        removeImage.getLayoutParams().width = rImgWidth;

                                        WindowManager.LayoutParams removeImgParams =
                                                (WindowManager.LayoutParams)
                                                        removeLayout.getLayoutParams();

                                        int removeImgX = (screenSize.x - removeLayout.getWidth()) / 2;
                                        int removeImgY = (screenSize.y -
                                                (removeLayout.getHeight() + getDpOffset()));
                                        removeImgParams.x = removeImgX;
                                        removeImgParams.y = removeImgY;
                                        windowManager.updateViewLayout(removeLayout, removeImgParams);

                                        par.x = x_cord_New;
                                        par.y = y_cord_New;
                                        windowManager.updateViewLayout(chatHeadLayout, par);
                                    }

                                    break;

                            }


                            return true;
                        }
                    });


            // The timer panel: a banner ad view is created in code and placed in the layout's ad
            // container, and the layout's own AdView is hidden.
            panelLayout = (LinearLayout) li.inflate(R.layout.txt, null);
            RelativeLayout txtAdContainer = (RelativeLayout) panelLayout.findViewById(R.id.call_ad_container);

            AdView txtAdView = new AdView(this);
            txtAdView.setAdSize(AdSize.g);
            txtAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            if (txtAdContainer != null) {
                txtAdContainer.addView(txtAdView);
            }

            RelativeLayout.LayoutParams txtAdViewLayoutParams = (RelativeLayout.LayoutParams) txtAdView.getLayoutParams();
            txtAdViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            txtAdView.setLayoutParams(txtAdViewLayoutParams);
            // When this listener callback fires, the panel is hidden and marked as not shown.
            txtAdView.setAdListener(new AdListener() {
                @Override
                public void a() {
                    super.a();
                    panelLayout.setVisibility(View.GONE);
                    panelShown = false;
                }
            });

            elapsedLayout = (LinearLayout) panelLayout.findViewById(R.id.elapsedL);
            remainingLayout = (LinearLayout) panelLayout.findViewById(R.id.remainingL);

            // Only one of the two time rows is visible, chosen by showRemaining at build time.
            if (showRemaining) {
                remainingLayout.setVisibility(View.VISIBLE);
                elapsedLayout.setVisibility(View.GONE);
            } else {
                remainingLayout.setVisibility(View.GONE);
                elapsedLayout.setVisibility(View.VISIBLE);
            }

            elapsedText = (TextView) panelLayout.findViewById(R.id.elapsedTxt);
            remainingText = (TextView) panelLayout.findViewById(R.id.remainingTxt);
            AdView mAdView = (AdView) panelLayout.findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder().a(true).build();

            txtAdView.loadAd(adRequest);
            applyDigitalFont(elapsedText);
            applyDigitalFont(remainingText);
            final ImageButton btnStart = (ImageButton) panelLayout.findViewById(R.id.btnStart);
            ImageButton btnCancel = (ImageButton) panelLayout.findViewById(R.id.btnCancel);
            ImageButton btnEndCall = (ImageButton) panelLayout.findViewById(R.id.btnEndCall);


            // The start button is offered only when the countdown did not already start in
            // onCreate.
            if (!autoStartTimer) {
                btnStart.setVisibility(View.GONE);
            }

            btnStart.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling the button after starting keeps a second tap from running
                            // another TimerThread alongside the first.
                            if (autoStartTimer) {
                                timerThread = new TimerThread();
                                timerThread.start();
                                btnStart.setEnabled(false);
                            }
                        }
                    }
            );
            btnCancel.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelService();
                        }
                    }
            );
            btnEndCall.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // endCallAndStop may sleep and retry until the call is idle, so it
                            // runs off the main thread, as it does from the timer thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    endCallAndStop();
                                }
                            }).start();
                        }
                    }
            );

            textLayout = (LinearLayout) panelLayout.findViewById(R.id.txt_linearlayout);

            // The panel spans the full width and is added hidden; showPanel positions it below the
            // head.
            WindowManager.LayoutParams paramsT = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            paramsT.gravity = Gravity.TOP | Gravity.LEFT;
            panelLayout.setVisibility(View.GONE);

            windowManager.addView(panelLayout, paramsT);
            // Set true while the panel is still GONE; when the start intent is present, the
            // delayed showPanel from onStartCommand then reveals it.
            panelShown = true;


        } catch (Exception ex) {
            // If building failed before the panel existed and the countdown was waiting for the
            // start button, the timer starts here, so the call is still timed without the panel.
            if (panelLayout == null) {
                if (autoStartTimer) {
                    timerThread = new TimerThread();
                    timerThread.start();
                }
            }
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String exceptionDetails = stringWriter.toString();
            tracker.a(new HitBuilders.a_2()
                    .a(exceptionCategory)//  Category
                    .b(deviceInfo)                 //  Action
                    .c(exceptionDetails)                            //  Label
                    .a());


        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the display size after a rotation and keeps the head on screen; the panel is
        // hidden in either orientation so it is not left at an old position.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                windowManager.getDefaultDisplay().getSize(screenSize);
            } else {
                int w = windowManager.getDefaultDisplay().getWidth();
                int h = windowManager.getDefaultDisplay().getHeight();
                screenSize.set(w, h);
            }
            WindowManager.LayoutParams parms = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (panelLayout != null) {
                    panelLayout.setVisibility(View.GONE);
                    panelShown = false;
                }
                // Adjust chat head in landscape mode
                if (parms.y + (chatHeadLayout.getHeight() + getDpOffset()) > screenSize.y) {
                    parms.y = screenSize.y - (chatHeadLayout.getHeight() + getDpOffset());
                    windowManager.updateViewLayout(chatHeadLayout, parms);
                }
                // Passing screenSize.x makes snapToSide choose the right edge, so in landscape a
                // head that is neither at x 0 nor past the width moves to the right edge.
                if (parms.x == 0 || parms.x >= screenSize.x) {

                } else {
                    snapToSide(screenSize.x);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (panelLayout != null) {
                    panelLayout.setVisibility(View.GONE);
                    panelShown = false;
                }
                // In portrait a head left beyond the narrower width is pulled back to the right
                // edge.
                if (parms.x > screenSize.x) {
                    snapToSide(screenSize.x);
                }
            }

        } catch (Exception ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String exceptionDetails = stringWriter.toString();
            tracker.a(new HitBuilders.a_2()
                    .a(exceptionCategory)//  Category
                    .b(deviceInfo)                 //  Action
                    .c(exceptionDetails)                            //  Label
                    .a());
        }
    }

    /**
     * Snaps by comparing the head's centre with the screen centre; e.g. width 1080 and head 150:
     * cordX 400 gives centre 475, which is at most 540, so left edge; cordX 500 gives 575, so
     * right edge at x 930. Heads already at x 0 or at the right edge are left in place.
     */
    private void snapToSide(int cordX) {
        int viewWidth = chatHeadLayout.getWidth();
        if (cordX == 0 || cordX == (screenSize.x - viewWidth)) {
            // Already at an edge
        } else {
            if ((viewWidth / 2) + cordX <= screenSize.x / 2) {
                onLeftSide = true;
                snapLeft(cordX);
            } else if ((viewWidth / 2) + cordX > screenSize.x / 2) {
                onLeftSide = false;
                snapRight(cordX);
            }
        }
    }

    /**
     * Both snap methods change only x; if the panel is marked shown it is shown again so it
     * follows the head's new position and alignment.
     */
    private void snapLeft(int currentX) {
        try {
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
            params.x = 0;
            windowManager.updateViewLayout(chatHeadLayout, params);
            if (panelShown) {
                showPanel();
            }
        } catch (Exception ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String exceptionDetails = stringWriter.toString();
            tracker.a(new HitBuilders.a_2()
                    .a(exceptionCategory)//  Category
                    .b(deviceInfo)                 //  Action
                    .c(exceptionDetails)                            //  Label
                    .a());
        }
    }

    private void snapRight(int currentX) {
        try {
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
            params.x = screenSize.x - chatHeadLayout.getWidth();
            windowManager.updateViewLayout(chatHeadLayout, params);
            if (panelShown) {
                showPanel();
            }
        } catch (Exception ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String exceptionDetails = stringWriter.toString();
            tracker.a(new HitBuilders.a_2()
                    .a(exceptionCategory)//  Category
                    .b(deviceInfo)                 //  Action
                    .c(exceptionDetails)                            //  Label
                    .a());
        }
    }

    /**
     * Converts 25 dp to pixels, rounding up, e.g. density 2.625 gives 65.625 and so 66; used as
     * the bottom margin in every vertical bound. If reading the density fails, 25 raw pixels are
     * used.
     */
    private int getDpOffset() {
        int val = 0;
        try {
            final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
            val = (int) Math.ceil(25 * scale);
        } catch (Exception ex) {
            val = 25;
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String exceptionDetails = stringWriter.toString();
            tracker.a(new HitBuilders.a_2()
                    .a(exceptionCategory)//  Category
                    .b(deviceInfo)                 //  Action
                    .c(exceptionDetails)                            //  Label
                    .a());
        }
        return val;
    }

    /**
     * Hides the panel when it is showing; otherwise calls showPanel, which does nothing until the
     * overlays exist.
     */
    private void togglePanel() {
        try {
            if (panelLayout != null && panelShown) {
                panelLayout.setVisibility(View.GONE);
                panelShown = false;
            } else {
                showPanel();
            }

        } catch (Exception ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            Log.e(logTag, ex.getMessage());
        }
    }

    /**
     * Centres the drop target horizontally with its bottom dpOffset above the screen bottom; e.g.
     * screen 1080 by 1920, target 200 by 200, offset 75 give x 440 and y 1645.
     */
    private void centerRemoveView() {
        try {
            WindowManager.LayoutParams removeImgParams =
                    (WindowManager.LayoutParams)
                            removeLayout.getLayoutParams();
            int removeImgX = (screenSize.x - removeLayout.getWidth()) / 2;
            int removeImgY = screenSize.y - (removeLayout.getHeight() + getDpOffset());
            removeImgParams.x = removeImgX;
            removeImgParams.y = removeImgY;
            windowManager.updateViewLayout(removeLayout, removeImgParams);

        } catch (Exception ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String exceptionDetails = stringWriter.toString();
            tracker.a(new HitBuilders.a_2()
                    .a(exceptionCategory)//  Category
                    .b(deviceInfo)                 //  Action
                    .c(exceptionDetails)                            //  Label
                    .a());
        }
    }

    /**
     * Places the full-width panel directly below the head (panel y = head y + head height) and
     * aligns its text to the head's side; both sides use the same y, and only the gravity differs.
     */
    private void showPanel() {
        if (panelLayout != null && chatHeadLayout != null) {
            try {

                WindowManager.LayoutParams parms =
                        (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
                WindowManager.LayoutParams parmsT = (WindowManager.LayoutParams) panelLayout.getLayoutParams();
                if (onLeftSide) {
                    parmsT.y = parms.y + chatHeadLayout.getHeight();
                    textLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    parmsT.y = parms.y + chatHeadLayout.getHeight();
                    textLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                }
                parmsT.x = 0;
                panelLayout.setVisibility(View.VISIBLE);
                panelShown = true;
                windowManager.updateViewLayout(panelLayout, parmsT);
            } catch (Exception ex) {
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                String exceptionDetails = stringWriter.toString();
                tracker.a(new HitBuilders.a_2()
                        .a(exceptionCategory)//  Category
                        .b(deviceInfo)                 //  Action
                        .c(exceptionDetails)                            //  Label
                        .a());
            }
        }
    }

    /**
     * Loads the font from the assets on each call; if loading fails, the failure is reported and
     * the view keeps its default typeface.
     */
    public void applyDigitalFont(TextView tv) {
        try {
            Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/digital7.ttf");
            tv.setTypeface(custom_font);
        } catch (Exception ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String exceptionDetails = stringWriter.toString();
            tracker.a(new HitBuilders.a_2()
                    .a(exceptionCategory)//  Category
                    .b(deviceInfo)                 //  Action
                    .c(exceptionDetails)                            //  Label
                    .a());
        }

    }

    /**
     * Countdown thread. Its Handler binds to the looper of the thread that constructs it, and each
     * construction here happens in a service callback or click listener, so text updates run on
     * the main thread.
     */
    private class TimerThread extends Thread {
        int remainingSeconds = 0;

        Handler handler = new Handler();

        public TimerThread() {
            super();
            // Takes the static minutes and seconds once, at construction.
            remainingSeconds = (minutes * 60) + seconds;
        }

        public void run() {
            super.run();
            try {
                // The loop runs once for each value from the start down to 0, one second apart, so
                // 150 seconds gives 151 ticks and the call ends about 151 seconds after the timer
                // starts.
                while (remainingSeconds >= 0) {
                    // cancelService interrupts this thread, so the next sleep throws at once and
                    // run returns within the same tick.
                    if (endRequested) {
                        cancelService();
                    }

                    // alertTime is compared with the remaining seconds, so this fires once, on the
                    // tick where that many seconds remain; an alertTime above the total never
                    // matches.
                    if (remainingSeconds == alertTime) {
                        alertUser();
                    }

                    if (repeatAlert) {
                        // With alertTime 10 this fires at elapsed 50, 110, 170 and so on, 10
                        // seconds before each whole minute of call time; with alertTime 0 it also
                        // fires at elapsed 0.
                        if ((elapsed + alertTime) % 60 == 0) {
                            alertUser();
                        }
                    }
                    // The runnable reads elapsed and remainingSeconds when it runs on the main
                    // thread, not when it is posted, so a late run can show the next tick's
                    // values.
                    handler.post(new Runnable() {
                        public void run() {
                            if (elapsedLayout != null) {
                                int h = elapsed / 3600;
                                int m = (elapsed % 3600) / 60;
                                int s = elapsed % 60;
                                // h:mm:ss, e.g. 3725 seconds shows 1:02:05.
                                String elapsedStr = String.format("%d:%02d:%02d", h, m, s);
                                if (elapsedText != null) {
                                    elapsedText.setText(elapsedStr);
                                }
                            }
                            if (remainingLayout != null) {
                                int h = remainingSeconds / 3600;
                                int m = (remainingSeconds % 3600) / 60;
                                int s = remainingSeconds % 60;
                                String remainingStr = String.format("%d:%02d:%02d", h, m, s);
                                if (remainingText != null) {
                                    remainingText.setText(remainingStr);
                                }
                            }
                        }
                    });

                    try {
                        Thread.sleep(1000);
                        // The counters change only after a completed sleep, so an interrupted tick
                        // leaves them at their last shown values.
                        elapsed++;
                        remainingSeconds--;
                    } catch (Exception ex) {
                        // An interrupt during the sleep comes from a teardown path; the thread
                        // stops here without ending the call again.
                        serviceRunning = false;
                        return;
                    }
                }
                serviceRunning = false;
                // Reached when the countdown passes zero; ending the call and stopping the service
                // run on this thread.
                endCallAndStop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
