/*
 * Tests how MainActivity handles premium through the service bound for the store's billing intent.
 * Six alarms are stored before each test. The bound service counts the purchase queries and
 * buy-intent requests the app makes, so tests can wait for them and count them. The checks cover
 * ad visibility, the buy-premium menu item and the stored premium flag in three cases: the service
 * reachable, the service unbindable, and premium already stored.
 */
package com.sellerex.alarm.activity;

import static com.sellerex.alarm.TestHost.alarm;
import static com.sellerex.alarm.TestHost.app;
import static com.sellerex.alarm.TestHost.idle;
import static com.sellerex.alarm.TestHost.startFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;
import com.sellerex.alarm.R;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private final IDataAccess da = DataAccess.getInstance(app());
    private int queries;
    private int buys;
    private MainActivity activity;

    /** The host's part: the store's billing intent binds the stand-in, which answers unpaid. */
    @Before
    public void storeSixAlarmsAndBindTheBillingStandIn() {
        for (int i = 0; i < 6; i++) da.updateAlarm(alarm(6 + i, 0, true));
        // Binding that intent, with its package set, hands this service object to the app's
        // connection.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"),
                new UnpaidBillingService() {
                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        // Counted before delegating, so awaitQueries sees the call as soon as it
                        // begins.
                        queries++;
                        return super.getPurchases(apiVersion, packageName, type, token);
                    }

                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                        buys++;
                        return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
                    }
                });
    }

    /** Waits for the inventory query, which runs off the main thread. */
    private void awaitQueries(int count) throws InterruptedException {
        // Polls for up to 200 × 10 ms until the count is reached, waits 20 ms more, then idles so
        // the query's posted result reaches the screen.
        for (int i = 0; i < 200 && queries < count; i++) Thread.sleep(10);
        Thread.sleep(20);
        idle();
    }

    private boolean adShown() {
        return activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE;
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    @Test
    public void withoutPremiumAdsAndUpgradeShowAndAnUnpaidPurchaseStoresNoPremium() throws Exception {
        activity = startFromLauncher();
        // The first inventory query at startup decides whether the ads and the premium item show.
        awaitQueries(1);
        assertTrue(adShown());
        assertTrue(toolbar().getMenu().findItem(R.id.action_buy_premium).isVisible());

        // Buying asks the service once for a buy intent; no purchase results, so premium stays off
        // and the ad stays.
        toolbar().getMenu().performIdentifierAction(R.id.action_buy_premium, 0);
        idle();
        assertEquals(1, buys);
        assertFalse(da.hasPremium());
        assertTrue(adShown());

        // The purchases-updated broadcast makes the app query the inventory again, giving the
        // second query.
        app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        awaitQueries(2);
        assertEquals(2, queries);
    }

    @Test
    public void storedPremiumSkipsBillingAndAds() {
        da.setPremium(true);
        activity = startFromLauncher();
        idle();
        assertEquals(0, queries);
        // With premium stored, no billing service is ever bound.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        assertFalse(adShown());
        assertFalse(toolbar().getMenu().findItem(R.id.action_buy_premium).isVisible());
    }

    @Test
    public void withNoBillingServiceTheAppStartsWithoutAds() {
        // Binding the billing intent fails, yet the app starts with no ads and the FAB still
        // shows.
        shadowOf(app()).declareActionUnbindable(BIND);
        activity = startFromLauncher();
        idle();
        assertFalse(adShown());
        assertTrue(activity.findViewById(R.id.fab).isShown());
    }
}
