/*
 * Stands in for the store's in-app billing service interface
 * (com.android.vending.billing.IInAppBillingService, API version 3), which the
 * store app serves and IabHelper binds. Only the four calls IabHelper makes are
 * here, and Stub hands out the binder's own local object: there is no
 * cross-process marshalling, since the store itself is not rebuilt.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's in-app billing service.
 */
public interface IInAppBillingService extends IInterface {

    /** Returns 0 when the store supports the item type for this API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Returns a Bundle with RESPONSE_CODE (int) and, when it is 0, the owned
     * items in INAPP_PURCHASE_ITEM_LIST and their purchase data JSON in
     * INAPP_PURCHASE_DATA_LIST.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Consumes the purchase with this token; returns 0 when it did. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Returns a Bundle with RESPONSE_CODE (int) and, when it is 0, the
     * PendingIntent that starts the purchase in BUY_INTENT.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * A binder that serves the billing service in this process.
     */
    public static abstract class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the billing service behind the binder, or null when the
         * binder is null or does not serve it here.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
