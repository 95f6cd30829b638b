/*
 * Runs the app's main screen: a four-page tabbed pager, a radial colour picker that tints the tab
 * strip, status bar and action bar, banner and interstitial ads, and an in-app billing flow that
 * records its outcome in the "ads_removed" preference. onCreate calls initServices first, because
 * it loads prefs, firstRun and adsRemoved, which the later steps read. It then inflates the
 * layout, wires the views, sets up ads and billing, and requests runtime permissions last, because
 * the Snackbar fallbacks need the anchor view found in setupViews. The fields prefs, firstRun,
 * pendingPermissions and adView carry state between permission requests and their results, and
 * between the ad setup and the lifecycle callbacks. onActivityResult continues the
 * overlay-permission and purchase flows under request codes 1234, 10002 and 10001.
 */
package club.qualatra.callcontrolfree.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.qualatra.callcontrolfree.AnalyticsApplication;
import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.fragments.AppsFragment;
import club.qualatra.callcontrolfree.fragments.CallLogFragment;
import club.qualatra.callcontrolfree.fragments.SettingsFragment;
import club.qualatra.callcontrolfree.util.ActivityHelper;
import club.qualatra.callcontrolfree.util.FocusTracker;
import club.qualatra.callcontrolfree.util.IabException;
import club.qualatra.callcontrolfree.util.IabHelper;
import club.qualatra.callcontrolfree.util.IabResult;
import club.qualatra.callcontrolfree.util.Inventory;
import club.qualatra.callcontrolfree.util.Purchase;
import club.qualatra.callcontrolfree.util.PropertyValuesFactory;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ogaclejapan.arclayout.ArcLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public boolean enabled = true;
    private Toolbar toolbar;
    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    /**
     * Theme colour applied most recently. It is written to the "Current Color" preference only
     * when toggleMenu closes the colour menu, so a colour picked while the menu is open is lost if
     * the activity ends first.
     */
    private int currentColor;
    private com.readystatesoftware.systembartint.SystemBarTintManager tintManager;
    private String logTag = getClass().getSimpleName();
    private SharedPreferences.Editor editor;
    private AdView adView;
    /**
     * Layered drawable from the previous applyThemeColor call. While it is null, the first call
     * sets the action bar background directly instead of cross-fading from an old one.
     */
    private Drawable currentBackground = null;
    private SharedPreferences prefs;
    private View snackbarAnchor;
    /**
     * Loaded from "first_run" (default true). When true, permission requests open the system
     * dialog; otherwise a Snackbar rationale is shown. The rationale's "ask again" action sets it
     * back to true.
     */
    private boolean firstRun;
    /**
     * Permissions from the last "REQUEST_ALL" request that were still ungranted at that time.
     * onRequestPermissionsResult checks this list again instead of reading grantResults.
     */
    private ArrayList<String> pendingPermissions;
    private View menuLayout;
    private ImageView themeChooser;
    /**
     * Flipped by toggleMenu after each open or close, so it tracks the state that was last
     * requested rather than whether the animation has finished.
     */
    private Boolean menuOpen = false;
    private ArcLayout arcLayout;
    /**
     * Snapshot of "ads_removed" taken at creation. onCreate branches on whether it is null, "No",
     * or any other value such as "Yes" written by the purchase listener.
     */
    private String adsRemoved;
    private IabHelper iabHelper;
    private String authAccount;
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener;
    private String purchasePayload;
    private IabHelper.OnConsumeFinishedListener consumeListener;
    public InterstitialAd interstitialAd;
    public boolean contactsOpened;
    /**
     * Receives every window focus change from onWindowFocusChanged.
     */
    public FocusTracker focusTracker = new FocusTracker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupViews and the adsRemoved check, because those read prefs and the
        // flags loaded here.
        initServices();
        setContentView(R.layout.activity_main);
        setupViews();
        // Runs on every launch. When the stored flag is "No" it runs a second time, and the
        // portrait path then removes the first banner before building a new one.
        setupAds();
        // Billing is started in all three branches; they differ only in whether setupAds runs
        // again.
        if (adsRemoved == null) {
            setupBilling();
        } else if (adsRemoved.equals("No")) {
            setupBilling();
            setupAds();
        } else {
            setupBilling();
        }

        // Comes after setupViews because the rationale Snackbars are anchored to snackbarPosition.
        requestPermissionsIfNeeded();
    }

    /**
     * Builds three callbacks, then creates the helper and starts asynchronous setup. On success
     * the inventory is queried. An owned "remove.ads" purchase is consumed, and consumeListener
     * then clears the flag; otherwise the flag is set to "No" and ads are set up again. Both
     * listener fields are assigned before startSetup, so they exist before any callback can fire.
     */
    private void setupBilling() {
        IabHelper.OnQueryInventoryFinishedListener gotInventoryListener = new IabHelper.OnQueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // An owned "remove.ads" item is consumed rather than kept, so after this path it
                // no longer appears in the inventory.
                if (inventory.hasPurchase("remove.ads")) {
                    Log.e(logTag, "IabResult: " + result + " Inventory: " + inventory.toString());
                    try {
                        iabHelper.consumeAsync(inventory.getPurchase("remove.ads"), consumeListener);
                    } catch (IabException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(logTag, "Not Purchased");
                    // Storing "No" makes the next launch take the branch of onCreate that calls
                    // setupAds a second time.
                    prefs.edit().putString("ads_removed", "No").apply();
                    setupAds();
                }
            }

        };

        consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // Passing null to SharedPreferences.Editor.putString removes the key, so the next
                // launch reads adsRemoved as null.
                prefs.edit().putString("ads_removed", null).apply();
            }
        };

        purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // A failed purchase only shows an alert. A successful "remove.ads" purchase shows
                // its payload and token and stores "Yes". Successes for any other SKU are ignored.
                if (result.isFailure()) {
                    showAlert("Error purchasing: " + result);
                } else if (purchase.getSku().equals("remove.ads")) {
                    showAlert("payload: " + purchase.getDeveloperPayload() + " p:" + purchase.getToken());
                    prefs.edit().putString("ads_removed", "Yes").apply();
                }
            }
        };

        iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.enableDebugLogging(true);

        // Setup completes asynchronously; the inventory query runs only after a successful setup,
        // and a failed setup is only logged.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(logTag, "Problem setting up In-app Billing: " + result);
                } else
                // Hooray, IAB is fully set up!
                {
                    try {
                        iabHelper.queryInventoryAsync(gotInventoryListener);
                    } catch (IabException e) {
                        e.printStackTrace();
                    }
                    Log.e(logTag, "Hooray, IAB is fully set up: " + result);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1234 is the overlay settings screen opened by requestPermission. On API 23 and above, if
        // drawing over other apps is still not allowed, an indefinite Snackbar lets the user open
        // that screen again.
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Snackbar.make(snackbarAnchor,
                            R.string.rejected_perm_draw, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ask_again, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    requestPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
                                }
                            }).show();
                }
            }
        } else if (requestCode == 10002) {

            if (resultCode == RESULT_OK) {
                authAccount = intent.getStringExtra("authAccount");
                if (authAccount == null) {
                    return;
                }

                purchasePayload = authAccount + "remove.ads";
                try {
                    iabHelper.launchPurchaseFlow(this, "remove.ads", 10001, purchaseListener, purchasePayload);
                } catch (IabException e) {
                    e.printStackTrace();
                }
            }
        }

        // A separate if rather than an else-if, so the purchase result reported under 10001 is
        // handled here. Its extras are read, and the purchase JSON is parsed only when resultCode
        // is RESULT_OK.
        if (requestCode == 10001) {
            int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);

            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // Two dialogs are opened one after the other: the raw purchase JSON, then a
                    // confirmation naming the productId. A JSONException replaces both with a
                    // single failure alert.
                    showAlert(jo.toString());
                    showAlert("You have bought the " + sku + ". Excellent choice, adventurer!");
                } catch (JSONException e) {
                    showAlert("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Whether the layout contains main_land picks the path. In landscape, the AdView from the
     * layout is used and kept in the field for the lifecycle callbacks. In portrait, that view is
     * hidden and a banner is built in code inside ad_container. Each call also creates a new
     * interstitial, replacing the previous field value.
     */
    private void setupAds() {
        AdRequest ar;


        AdView adView = (AdView) findViewById(R.id.adView);
        if (findViewById(R.id.main_land) != null) {
            // Landscape layout
            ar = new AdRequest.Builder().a(true).build();
            if (adView != null) {
                // Storing the layout's view lets onPause, onResume and onDestroy reach it in
                // landscape.
                this.adView = adView;
                adView.loadAd(ar);
            }
        } else {
            if (adView != null) {
                // In portrait the banner from the layout stays hidden, and the one created below
                // is shown instead.
                adView.setVisibility(View.GONE);
            }
            RelativeLayout container = (RelativeLayout) findViewById(R.id.ad_container);

            // Portrait layout; a banner from an earlier call is destroyed and taken out first
            if (this.adView != null) {
                this.adView.c();
                if (container != null) {
                    container.removeView(this.adView);
                }
            }
            // A new banner is created on every portrait call, so the earlier one must be detached
            // first, as done just above.
            this.adView = new AdView(this); // Instantiate the view

            this.adView.setAdSize(AdSize.g);

            this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            if (container != null) {
                container.addView(this.adView);
            }

            ar = new AdRequest.Builder().a(true).build();
            this.adView.loadAd(ar);
            // The listener is attached after loadAd and only logs load failures with their error
            // code.
            this.adView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errCode) {
                            Log.e(logTag, "Ad failed: " + errCode);
                        }
                    }
            );
        }
        // A new interstitial is built on every call, replacing the one from any earlier call.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.a("YOUR_INTERSTITIAL_AD_UNIT_ID");
    }

    private void initServices() {
        a.a.a.a.c.a(this, new com.b.a.a_2());
        ActivityHelper.init(this, true);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        application.getDefaultTracker().c(true);
        b.a.a.a_2.a(false);
        b.a.a.a_2.b(true);
        b.a.a.a_2.a(this);

        // The listener registered here restarts the activity when a language preference changes.
        // onDestroy unregisters it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Read once here. Later writes of "first_run" go to prefs and do not update this field.
        firstRun = prefs.getBoolean("first_run", true);
        adsRemoved = prefs.getString("ads_removed", null);
    }

    /**
     * Acts only on API 23 and above. The runtime-permission request comes first, then the overlay
     * check. Both read the in-memory firstRun, which the first request does not change. On the
     * very first launch this opens both the permission dialog and the overlay settings screen; on
     * later launches it shows Snackbars instead.
     */
    private void requestPermissionsIfNeeded() {
        if (needsRuntimePermissions()) {
            requestPermission("REQUEST_ALL");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    if (firstRun) {
                        requestPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
                        prefs.edit().putBoolean("first_run", false).apply();
                    } else {
                        Snackbar.make(snackbarAnchor,
                                R.string.rejected_perm_draw, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.ask_again, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        requestPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
                                    }
                                }).show();
                    }
                }
            }
        }
    }

    private void setupViews() {
        snackbarAnchor = findViewById(R.id.snackbarPosition);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.tab_container);

        setSupportActionBar(toolbar);
        tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        // The adapter serves four pages; see TabPagerAdapter for which fragment each position
        // gets.
        final TabPagerAdapter adapter = new TabPagerAdapter(
                getFragmentManager());

        viewPager.setAdapter(adapter);
        // Looks up the same view ID as tabs and attaches it to the pager only if it exists.
        final PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        if (tabStrip != null) {
            tabStrip.setViewPager(viewPager);
        }
        // Converts 4 dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 8 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        // With four pages, a limit of 3 keeps every page alive next to whichever page is current.
        viewPager.setOffscreenPageLimit(3);
        // The saved theme colour, or green when none is stored yet, is applied before the picker
        // is wired.
        currentColor = prefs.getInt("Current Color", ContextCompat.getColor(this, R.color.green));
        applyThemeColor(currentColor);


        themeChooser = (ImageView) findViewById(R.id.theme_ch);
        themeChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu(view);
            }
        });
        menuLayout = findViewById(R.id.menu_layout);
        arcLayout = (ArcLayout) findViewById(R.id.arc_layout);
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu(view);
            }
        });

        // Each child of the arc gets the same listener. The theme_ch child toggles the menu. A
        // Button applies the colour parsed from its tag string, such as "#3F51B5"; a tag that is
        // not a colour string makes Color.parseColor throw IllegalArgumentException. Any other
        // child does nothing.
        for (int i = 0, size = arcLayout.getChildCount(); i < size; i++) {
            arcLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.theme_ch) {
                        toggleMenu(v);
                    } else {
                        if (v instanceof Button) {
                            final int buttonColor = Color.parseColor(v.getTag().toString());
                            applyThemeColor(buttonColor);
                        }
                    }
                }
            });
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission(String requested) {
        ArrayList<String> perms = new ArrayList<>();
        Intent intent;
        int requestCode = 0;
        switch (requested) {
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
                return;
            case ("REQUEST_ALL"):
                perms.add(Manifest.permission.READ_PHONE_STATE);
                perms.add(Manifest.permission.READ_CALL_LOG);
                perms.add(Manifest.permission.READ_CONTACTS);
                perms.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
                perms.add(Manifest.permission.CALL_PHONE);
                requestCode = 110;
                break;
            default:
                requestCode = 0;
                break;
        }
        // Only permissions not yet granted are kept; if all are granted, nothing is shown.
        pendingPermissions = filterUngranted(perms);

        if (pendingPermissions.size() > 0) {
            // On first run the system dialog opens and "first_run" is stored as false. Otherwise
            // only the rationale Snackbar appears, and its action sets firstRun back to true.
            if (firstRun) {
                requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), requestCode);
                prefs.edit().putBoolean("first_run", false).apply();
            } else {
                showPermissionRationale();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean needsRuntimePermissions() {
        // True from API 23 (M) onward, where dangerous permissions are granted at runtime.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Keeps the input order and returns a new list; an empty input gives an empty result.
     */
    private ArrayList<String> filterUngranted(ArrayList<String> permissions) {
        ArrayList<String> ungranted = new ArrayList<>();
        for (String perm : permissions) {
            if (!hasPermission(perm)) {
                ungranted.add(perm);
            }
        }
        return ungranted;
    }


    /**
     * Shows a modal dialog whose single OK button only dismisses it, and writes the same text to
     * the error log.
     */
    private void showAlert(String alert) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alert);
        builder.setPositiveButton("OK", null);

        Log.e(logTag, "Showing alert dialog: " + alert);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permsDenied = false;
        switch (requestCode) {
            case 110:
                for (String perm : pendingPermissions) {
                    permsDenied = !hasPermission(perm) || permsDenied;
                }
                if (permsDenied) {
                    showPermissionRationale();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The action sets firstRun to true so that the next requestPermission call opens the system
     * dialog instead of showing this Snackbar again.
     */
    private void showPermissionRationale() {
        Snackbar.make(snackbarAnchor,
                R.string.rejected_perm, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ask_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firstRun = true;
                        requestPermission("REQUEST_ALL");
                    }
                }).show();
    }

    /**
     * Closing stores currentColor with commit, which writes synchronously. The flag is flipped
     * after the animation starts, so a quick second tap reverses the action that was just
     * requested.
     */
    private void toggleMenu(View v) {
        if (menuOpen) {
            closeMenu();
            editor.putInt("Current Color", currentColor);
            editor.commit();
        } else {
            openMenu();
        }
        menuOpen = !menuOpen;
    }

    /**
     * The tab strip and status bar take the new colour at once. The action bar gets the colour
     * layered over transparent, cross-faded over 200 ms from the previous background when there is
     * one. This method does not save the colour.
     */
    private void applyThemeColor(int newColor) {
        tabs.setBackgroundColor(newColor);
        tabs.setIndicatorColorResource(R.color.white);
        tabs.setTextColorResource(android.R.color.white);
        tintManager.setTintColor(newColor);
        ColorDrawable colors = new ColorDrawable(newColor);
        ColorDrawable transparent = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        LayerDrawable ld = new LayerDrawable(new Drawable[]{colors, transparent});
        if (getSupportActionBar() != null) {
            if (currentBackground == null) {
                getSupportActionBar().setBackgroundDrawable(ld);
            } else {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{currentBackground, ld});
                getSupportActionBar().setBackgroundDrawable(td);
                td.startTransition(200);
            }
        }
        currentBackground = ld;
        currentColor = newColor;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Set up ShareActionProvider's default share intent
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        // The share provider may be null; the intent is then built but never attached.
        ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        Intent myShareIntent = new Intent(Intent.ACTION_SEND);
        myShareIntent.setType("text/plain");
        // The share text is the app's share string, a newline, and a store listing address built
        // from the package name.
        String shareBody = getApplicationContext().getString(R.string.shareText) + "\n";
        shareBody += "https://play.google.com/store/apps/details?id=" + getPackageName();
        myShareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        if (mShareActionProvider != null) mShareActionProvider.setShareIntent(myShareIntent);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false regardless marks the item as not consumed, so normal menu processing
        // continues.
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // Any changed key ending in "lang" relaunches MainActivity with CLEAR_TOP. Other
        // preference changes are ignored.
        if (key.endsWith("lang")) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * The overlay is made visible first. Then every arc child animates together from the picker's
     * position, for 500 ms with an overshoot at the end.
     */
    private void openMenu() {
        menuLayout.setVisibility(View.VISIBLE);

        List<Animator> animList = new ArrayList<>();

        for (int i = 0, len = arcLayout.getChildCount(); i < len; i++) {
            animList.add(buildOpenAnimator(arcLayout.getChildAt(i)));
        }

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(500);
        animSet.setInterpolator(new OvershootInterpolator());
        animSet.playTogether(animList);
        animSet.start();
    }

    /**
     * Children are collected in reverse order but played together. menuLayout is hidden only when
     * the whole set ends, so the items stay visible while they fly back.
     */
    private void closeMenu() {
        List<Animator> animList = new ArrayList<>();

        for (int i = arcLayout.getChildCount() - 1; i >= 0; i--) {
            animList.add(buildCloseAnimator(arcLayout.getChildAt(i)));
        }

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(500);
        animSet.setInterpolator(new AnticipateInterpolator());
        animSet.playTogether(animList);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                menuLayout.setVisibility(View.INVISIBLE);
            }
        });
        animSet.start();
    }

    private Animator buildOpenAnimator(final View target) {
        // Offsets are measured from each child to the picker. For example, picker x=100 and child
        // x=40 give offsetX=60, so the child starts on the picker and slides back to its own
        // position.
        final float centerX = themeChooser.getX();
        final float centerY = themeChooser.getY();

        float offsetX = centerX - target.getX();
        float offsetY = centerY - target.getY();

        // Placing the child on the picker immediately avoids a one-frame flash at its laid-out
        // position before the animation starts.
        target.setRotation(0f);
        target.setTranslationX(offsetX);
        target.setTranslationY(offsetY);

        Animator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesFactory.rotationHolder(0f, 720f),
                PropertyValuesFactory.translationXHolder(offsetX, 0f),
                PropertyValuesFactory.translationYHolder(offsetY, 0f));

        return animator;
    }

    private Animator buildCloseAnimator(final View target) {
        final float centerX = themeChooser.getX();
        final float centerY = themeChooser.getY();

        // getX includes translationX, so this offset is correct only if the previous close
        // animation reset the translation to zero.
        float offsetX = centerX - target.getX();
        float offsetY = centerY - target.getY();

        Animator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesFactory.rotationHolder(720f, 0f),
                PropertyValuesFactory.translationXHolder(0f, offsetX),
                PropertyValuesFactory.translationYHolder(0f, offsetY));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The translation is reset to zero once the child has reached the picker. The next
                // open then measures from the laid-out position, and the jump is not seen because
                // the overlay is being hidden.
                target.setTranslationX(0f);
                target.setTranslationY(0f);
            }
        });

        return animator;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each window focus change is passed on to the tracker.
        focusTracker.setTracking(hasFocus);
    }

    @Override
    public void onPause() {
        // The ad view call comes before super.onPause, and in onResume it comes after
        // super.onResume, so the ad calls sit inside the activity's active period.
        if (adView != null) {
            adView.b();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.a();
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.c();
        }
        // Pairs with the registration in initServices, so the preference listener does not outlive
        // the activity.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // The billing helper is disposed only if it was created, and the field is cleared whether
        // or not disposal throws.
        if (iabHelper != null) try {
            iabHelper.dispose();
        } catch (IabException e) {
            e.printStackTrace();
        }
        iabHelper = null;
        super.onDestroy();
    }

    /**
     * Shows the about layout, with its version text set from a fixed string.
     */
    public static class AboutFragment extends Fragment {

        public static AboutFragment newInstance() {
            return new AboutFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.about, container, false);
            TextView version = (TextView) rootView.findViewById(R.id.txt_version);
            version.setText("5.3");
            return rootView;
        }
    }

    /**
     * Position 0 gives the call log, position 2 the app list and position 3 the about page.
     * Position 1 falls to the default branch and gets the settings fragment with index 1. A
     * position outside 0 to 3 would also create a settings fragment, but getCount limits the pager
     * to four.
     */
    public class TabPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = CallLogFragment.newInstance();
                    break;
                case 2:
                    f = AppsFragment.newInstance();
                    break;
                case 3:
                    f = AboutFragment.newInstance();
                    break;
                default:
                    f = SettingsFragment.newInstance(position);
                    break;

            }
            return f;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
            // called.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns null for any position outside 0 to 3.
            String title = null;
            switch (position) {
                case 0:
                    title = getApplication().getString(R.string.menuOptionCallLog);
                    break;
                case 2:
                    title = getApplication().getString(R.string.all_apps);
                    break;
                case 1:
                    title = getApplication().getString(R.string.settings);
                    break;
                case 3:
                    title = getApplication().getString(R.string.menuOptionAbout);
                    break;
            }
            return title;
        }
    }
}
