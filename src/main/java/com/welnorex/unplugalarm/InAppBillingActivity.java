/*
 * Starts the ad-removal purchase as soon as it is created, with no layout of its own, and leaves
 * the outcome to the listener: a confirmed purchase saves the preference, and anything else shows
 * a toast.
 */
package com.welnorex.unplugalarm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import billing.AppStoreBilling;

/**
 * Asks the store to buy ad removal. Only a purchase the store confirms saves "eliminar anuncios";
 * MainActivity hides the ad area at its next start.
 */
public class InAppBillingActivity extends Activity {

	private static final String SKU_ELIMINAR_ANUNCIOS = "eliminar_anuncios";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppStoreBilling.purchase(SKU_ELIMINAR_ANUNCIOS, new AppStoreBilling.PurchaseListener() {
			@Override
			public void onPurchaseFinished(boolean purchased) {
				if (purchased) {
					Parametros.setParamEliminarAnuncios(InAppBillingActivity.this, true);
				} else {
					Toast.makeText(InAppBillingActivity.this, R.string.compra_no_realizada, Toast.LENGTH_SHORT).show();
				}
				// Finishing in both branches returns the user to the caller.
				finish();
			}
		});
	}
}
