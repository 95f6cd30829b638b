package club.qualatra.callcontrolfree.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API version 3): sets up the
 * connection, reads the owned purchases, consumes a purchase and asks for a
 * purchase.
 *
 * Call it from the main thread. The work of queryInventoryAsync and
 * consumeAsync runs on a worker thread; every result reaches its listener on
 * the main thread.
 */
public class IabHelper {
    /** Action of the intent that binds the store's billing service. */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /** Package of the store. */
    static final String STORE_PACKAGE = "com.android.vending";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    private static final String TAG = "IabHelper";

    private final Context context;
    private final String packageName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging = false;
    /** The connection to the store, while bound. */
    private ServiceConnection serviceConnection;
    /** The store's service, set only once setup has succeeded. */
    private IInAppBillingService service;
    private boolean disposed = false;

    /**
     * @param context          the context to bind the store's service with
     * @param base64PublicKey  the app's public key from the store; this helper
     *                         does not check purchase signatures with it
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.packageName = context.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds the store's billing service and asks whether it supports in-app
     * items. The answer is the listener's result; when there is no service,
     * or it gives no binder, the result is "billing unavailable".
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) {
                    return;
                }
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (connected == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    try {
                        int response = connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            service = connected;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "In-app billing is not supported.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                "Remote exception while setting up in-app billing.");
                    }
                }
                logDebug("Setup finished: " + result);
                deliverSetup(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned in-app purchases into an Inventory. When reading fails
     * the listener gets a failure result and an empty Inventory.
     *
     * @throws IabException when setup has not succeeded, or after dispose
     */
    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) throws IabException {
        final IInAppBillingService store = checkReady("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = store.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> dataList =
                                owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        if (dataList != null) {
                            for (String data : dataList) {
                                inventory.addPurchase(new Purchase(data));
                            }
                        }
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory.");
                    }
                } catch (RemoteException | JSONException e) {
                    inventory = new Inventory();
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Error refreshing inventory: " + e);
                }
                logDebug("Inventory query finished: " + result + " " + inventory);
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper-queryInventory").start();
    }

    /**
     * Consumes the purchase by its token, so that it can be bought again.
     *
     * @throws IabException when setup has not succeeded, or after dispose
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabException {
        final IInAppBillingService store = checkReady("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = store.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Remote exception while consuming sku " + purchase.getSku());
                }
                logDebug("Consume finished: " + result);
                final IabResult finalResult = result;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Asks the store for a purchase of the sku. When the store gives a buy
     * intent, it is started with the request code, and the store's answer
     * comes back to the activity's onActivityResult. When the store refuses,
     * the listener gets a failure result and a null Purchase.
     *
     * @throws IabException when setup has not succeeded, or after dispose
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String payload)
            throws IabException {
        IInAppBillingService store = checkReady("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = store.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, payload);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                @SuppressWarnings("deprecation")
                PendingIntent buyIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
                logDebug("Launching buy intent for sku " + sku);
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Remote exception while asking to buy " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Failed to send the buy intent for " + sku);
        }
        logDebug("Purchase flow failed: " + failure);
        final IabResult finalFailure = failure;
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(finalFailure, null);
            }
        });
    }

    /**
     * Unbinds the store's service. After this the helper can't be used, and
     * results still on their way are not delivered.
     */
    public void dispose() throws IabException {
        logDebug("Disposing.");
        disposed = true;
        service = null;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /** Returns the store's service, or throws when the helper is not ready. */
    private IInAppBillingService checkReady(String operation) throws IabException {
        if (disposed || service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "In-app billing is not set up; can't " + operation + ".");
        }
        return service;
    }

    private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /** Runs the listener call on the main thread, unless the helper was disposed. */
    private void deliver(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    call.run();
                }
            }
        });
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
