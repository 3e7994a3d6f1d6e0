/*
 * Taps the remove-ads area in MainActivity, checks that it starts InAppBillingActivity, then
 * builds that activity from the captured intent so the purchase runs against the store's test
 * switch. AppStoreBilling.setPurchasedForTest decides the outcome, and the @After resets it to
 * false so a purchased state does not carry into the next test. Each test then starts a fresh
 * MainActivity to see whether the ad area is shown.
 */
package com.welnorex.unplugalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import billing.AppStoreBilling;

// Remove ads.
@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        AppStoreBilling.setPurchasedForTest(false);
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private InAppBillingActivity tapRemoveAds() {
        MainActivity main = start();
        main.findViewById(R.id.layoutEliminarAnuncios).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs onCreate, which starts the purchase; the isFinishing checks that follow
        // need the listener to have run by the time setup() returns.
        return Robolectric.buildActivity(InAppBillingActivity.class, started).setup().get();
    }

    @Test
    public void unpaidStoreSavesNothingAndAdsStay() {
        InAppBillingActivity billing = tapRemoveAds();

        assertTrue(billing.isFinishing());
        assertEquals(app.getString(R.string.compra_no_realizada), ShadowToast.getTextOfLatestToast());
        // Read straight from preferences with a default of false, so a missing key also passes.
        assertFalse(app.getSharedPreferences("param_generales", Context.MODE_PRIVATE).getBoolean("param_eliminar_anuncios", false));
        assertEquals(View.VISIBLE, start().findViewById(R.id.layoutPubliInf).getVisibility());
    }

    @Test
    public void completedPurchaseSavesAndNextStartHidesAds() {
        AppStoreBilling.setPurchasedForTest(true);

        InAppBillingActivity billing = tapRemoveAds();

        assertTrue(billing.isFinishing());
        // Only a new start reads the saved flag, so a fresh MainActivity is checked.
        assertEquals(View.GONE, start().findViewById(R.id.layoutPubliInf).getVisibility());
    }
}
