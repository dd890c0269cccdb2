/*
 * Runs IabHelper's purchase flow against an in-process BillingService and checks the result that
 * reaches the listener. A fresh RSA key pair signs the purchase data, and the helper is given the
 * public key, so signature checks are real. The flow is tried unconnected, then connected with a
 * store that hands out a buy screen, with valid data, altered data and a cancellation; each launch
 * must come before the matching handleActivityResult.
 */
package com.synotra.LEGOgame.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	/**
	 * The fields read back through getSku, getToken and getDeveloperPayload below.
	 */
	static final String DATA = "{\"productId\":\"gold\",\"purchaseToken\":\"tok\",\"developerPayload\":\"p\"}";

	IabResult result;
	Purchase purchase;

	/** A store of the test's own that answers a buy request with a buy screen. */
	public static BillingService sellingStore(Context context) {
		// Only getBuyIntent is overridden; every other call keeps BillingService's answers.
		return new BillingService() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle buy = new Bundle();
				buy.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(context, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
				return buy;
			}
		};
	}

	@Test
	public void purchaseResultIsParsedAndAcceptedOnlyWithAValidSignature() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(DATA.getBytes());
		// SHA1withRSA over the exact DATA bytes, with the public key passed in its X.509 encoding;
		// the helper's verification must use the same algorithm and encoding for the valid case to
		// pass.
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		IabHelper helper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		IabHelper.OnIabPurchaseFinishedListener listener = (r, p) -> { result = r; purchase = p; };
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", signature);

		// mService is still unset, so the listener gets a failure at once and no flow is left
		// pending.
		helper.launchPurchaseFlow(activity, "gold", 10001, listener, "p");	// not connected: refused at once
		assertTrue(result.isFailure());
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, data));

		// Setting the field directly skips binding to a service.
		helper.mService = sellingStore(activity);
		helper.launchPurchaseFlow(activity, "gold", 10001, listener, "p");
		// A result with another request code is not claimed and leaves the pending flow in place
		// for the next call.
		assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, data));
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, data));
		assertTrue(result.isSuccess());
		assertEquals("gold", purchase.getSku());
		assertEquals("p", purchase.getDeveloperPayload());
		assertEquals("tok", purchase.getToken());
		// The flow is cleared once handled, so the same result is not reported twice.
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, data));	// told once

		helper.launchPurchaseFlow(activity, "gold", 10001, listener, "p");
		// The data no longer matches its signature, so the result is claimed but reports a
		// verification failure.
		data.putExtra("INAPP_PURCHASE_DATA", DATA.replace("gold", "gems"));
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, data));
		assertTrue(result.toString().contains(IabHelper.getResponseDesc(IabHelper.IABHELPER_VERIFICATION_FAILED)));
		assertFalse(IabHelper.verifyPurchase("YOUR_BASE64_PUBLIC_KEY", DATA, signature));

		helper.launchPurchaseFlow(activity, "gold", 10001, listener, "p");
		// With null data the result is reported as a bad response rather than as a cancellation.
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
		assertTrue(result.toString().contains(IabHelper.getResponseDesc(IabHelper.IABHELPER_BAD_RESPONSE)));
	}
}
