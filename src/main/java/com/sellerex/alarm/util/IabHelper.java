/*
 * startSetup binds the Play Store's billing service and keeps the binder in a field.
 * queryInventoryAsync and launchPurchaseFlow use that field, so they belong after setup has
 * reported success. Each service answer arrives as a Bundle whose RESPONSE_CODE becomes an
 * IabResult. Purchase data strings are parsed into Purchase objects and, for queries, gathered
 * into an Inventory. A purchase spans two calls: launchPurchaseFlow stores its request code and
 * listener, and handleActivityResult, fed from the activity's onActivityResult, matches them and
 * reports once. dispose unbinds and clears the shared state.
 */
package com.sellerex.alarm.util;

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
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's in-app billing client. It binds the store's billing service and turns its answers
 * into IabResult, Inventory and Purchase.
 */
public class IabHelper {

    /**
     * Billing response codes, where 0 means success. The two failure codes are also produced here
     * when binding or a remote call fails.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Billing API version sent with every request.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Request code and listener of the purchase in progress. The listener is null when no purchase
     * is pending.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey the app's licence key. This client does not check signatures with it.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the binding is not tied to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the billing service and asks whether it supports in-app billing. Without a service,
     * the listener hears of a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, and then the answer stays
                // BILLING_UNAVAILABLE.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null)
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Runs on the main thread, where ServiceConnection callbacks arrive.
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limited to the Play Store package, because the service intent must be explicit.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that never bound.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Asks for the owned in-app purchases off the main thread; the listener hears on it.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Created on the calling thread, so that thread needs a Looper, as the main thread has.
        // The result is posted back to that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // A null continuation token asks for the first page of owned items.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    response = owned.getInt(RESPONSE_CODE);
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Purchases are parsed only on success. One malformed JSON string turns the
                    // whole answer into an error, while the purchases parsed before it stay in the
                    // inventory.
                    if (response == BILLING_RESPONSE_RESULT_OK)
                        for (String json : purchases) inventory.addPurchase(new Purchase(json));
                } catch (RemoteException | JSONException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Final locals, so the posted runnable can carry them to the handler's thread.
                final IabResult result = new IabResult(response);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the billing service for a buy intent and starts its purchase screen; the result comes
     * back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buy.getInt(RESPONSE_CODE);
            // A refusal is reported at once, with no purchase and no pending state kept.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts, because its answer goes to the activity and only
            // reaches this class through handleActivityResult.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // Zero flags and an empty fill-in intent start the sender unchanged.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Nothing stays pending after a failure, so a later result with this request code is
            // not taken as this purchase's answer.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR), null);
        }
    }

    /**
     * @return true when the result is that of the purchase flow, which it hands to the listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any result that is not the pending purchase's, so the caller can
        // handle it itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before reporting, so each purchase is reported only once, even if the listener
        // starts another one.
        purchaseListener = null;

        int response = BILLING_RESPONSE_RESULT_ERROR;
        Purchase purchase = null;
        // A cancelled screen, or a result with no data, leaves the answer at ERROR.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing RESPONSE_CODE counts as success: RESULT_OK with no code and valid purchase
            // data yields OK and a Purchase.
            response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            try {
                if (response == BILLING_RESPONSE_RESULT_OK)
                    purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            } catch (Exception e) {
                // Any exception while building the Purchase reports an error with no purchase.
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void dispose() {
        // Unbinds only what startSetup bound. A second call finds the connection null and does
        // nothing.
        if (serviceConnection != null) context.unbindService(serviceConnection);
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
