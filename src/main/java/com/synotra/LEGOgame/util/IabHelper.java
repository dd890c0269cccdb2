/*
 * Wraps the in-app billing service (API version 3) in callbacks. startSetup binds the service and
 * tells its listener whether billing is supported; while mService is null, the query, purchase,
 * consume and price calls answer with billing unavailable or an empty price. queryInventoryAsync
 * and consumeAsync post their work to a Handler on the main looper and answer through listeners.
 * launchPurchaseFlow stores its request code and listener for handleActivityResult, which the
 * owning activity has to call with its activity results. Purchase data counts only when
 * verifyPurchase accepts its signature, and dispose unbinds and drops the shared state.
 */
package com.synotra.LEGOgame.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over the Play Store's billing service (version 3): binds the service, checks
 * that billing is supported, queries the owned purchases, launches the buy flow and handles its
 * result, consumes purchases and reads prices. Every purchase is verified against the public key
 * the helper is given; one whose signature does not verify is not counted as owned.
 */
public class IabHelper
{
	/**
	 * Codes 0 and above come from the billing service; getResponseDesc turns codes 0 to 8 into
	 * text.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Negative codes are made by the helper itself, for failures that never reached the service or
	 * whose reply could not be read; getResponseDesc names each one.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Bundle and intent extra keys used in the service's requests and replies; each must match the
	 * service's key exactly.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	/**
	 * The only item type this helper asks for, so subscriptions are never queried or bought.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	boolean mDebugLog = false;
	Context mContext;
	String mSignatureBase64;
	/**
	 * Null until the service connects, and null again after a disconnect or dispose; every service
	 * call checks it first.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * The async work runs on the main thread, after the message being handled, and the remote
	 * calls inside it block that thread while they run.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Request code and listener of the purchase flow in progress; handleActivityResult matches the
	 * code and clears the listener, so each result is delivered once.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Holding the application context keeps binding and package lookups working after the
		// calling activity goes away.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The connection is kept in a field so dispose can unbind it later; the listener hears the
		// result from onServiceConnected, not from startSetup itself.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// After a disconnect, later calls see null and report billing unavailable until
				// the system connects the service again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null)
				{
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service did not connect."));
					return;
				}
				try
				{
					// Version 3 and the inapp type must both be supported; any other answer from
					// the service becomes the setup result passed to the listener.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				}
				catch (RemoteException e)
				{
					listener.onIabSetupFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// Setting the package limits the bind to the store's own service. The queryIntentServices
		// check avoids binding when no such service is installed, and in that case the listener
		// hears the failure synchronously.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty())
		{
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		else
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		// Only a bound connection is unbound; mServiceConn is null when setup found no service or
		// never ran.
		if (mServiceConn != null && mContext != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Queries the owned purchases on the main looper and hands the inventory to the listener.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// The listener receives this inventory even on failure, holding whatever pages
				// were read before the error.
				Inventory inv = new Inventory();
				IabResult result;
				try
				{
					int response = queryPurchases(inv);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * Reads owned purchases page by page. Each reply carries parallel data and signature lists
	 * plus a continuation token, and the loop asks again with that token until it comes back null
	 * or empty. The result is the first non-OK code, or IABHELPER_BAD_RESPONSE when a page lacks
	 * either list; purchases from earlier pages stay in inv.
	 */
	int queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		if (mService == null)
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		String continueToken = null;
		do
		{
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			// A reply without RESPONSE_CODE counts as OK.
			int response = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null)
				return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < purchaseDataList.size(); ++i)
			{
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// The i-th signature belongs to the i-th data string. A purchase that fails
				// verification is left out with only a debug log, so its item reads as not owned.
				if (verifyPurchase(mSignatureBase64, purchaseData, signature))
				{
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData));
				}
				else
				{
					logDebug("Purchase signature verification FAILED: " + purchaseData);
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		}
		while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		if (mService == null)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected."), null);
			return;
		}
		try
		{
			// extraData is sent as the developer payload; Purchase later reads it back from the
			// purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The request code and listener are stored only after the intent is sent, so a failed
			// send leaves no pending flow for handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
		}
		catch (SendIntentException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the result of the purchase flow; false when the request code is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Example: after a flow started with request 10001, a result for request 7 returns false
		// and leaves the listener waiting. A second result for 10001 also returns false, because
		// the first one cleared the listener.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE defaults to OK, so success then rests on resultCode and on both
		// purchase data and signature being present.
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			if (purchaseData == null || dataSignature == null)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try
			{
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
			}
			catch (JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// On a bad signature the parsed purchase is still handed over, with
			// IABHELPER_VERIFICATION_FAILED, so the listener must check the result before granting
			// anything.
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature))
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Consumes the purchase on the main looper and tells the listener the service's answer.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				IabResult result;
				// Purchase reads the token from token or purchaseToken and falls back to empty, so
				// an empty token means the JSON had neither field.
				String token = purchase.getToken();
				if (token == null || token.length() == 0)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				}
				else if (mService == null)
				{
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
				}
				else
				{
					try
					{
						// Only the service's code decides success; the purchase object is handed
						// back to the listener together with the result.
						int response = mService.consumePurchase(3, mContext.getPackageName(), token);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
					}
					catch (RemoteException e)
					{
						result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Remote exception while consuming.");
					}
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Asks the service for the details of the SKUs in skuList plus sku, and returns sku's price,
	 * or "" when the service does not know it.
	 */
	public String getPricesDev(ArrayList<String> skuList, String sku) throws JSONException, RemoteException
	{
		// The sku is added to the caller's own list, so the list passed in grows. This happens
		// before the mService check, so even a disconnected call changes it.
		if (!skuList.contains(sku))
			skuList.add(sku);
		if (mService == null)
			return "";
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// An error code or a reply without DETAILS_LIST gives the empty string, as does a sku
		// missing from the reply; a detail entry lacking productId or price throws JSONException
		// instead.
		if (skuDetails.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK || responseList == null)
			return "";
		for (String thisResponse : responseList)
		{
			JSONObject object = new JSONObject(thisResponse);
			if (sku.equals(object.getString("productId")))
				return object.getString("price");
		}
		return "";
	}

	public static String getResponseDesc(int code)
	{
		// Service codes index this array directly, so code 7 gives "7:Item Already Owned"; codes
		// above 8 and all negative codes fall through to the switch.
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		if (code >= 0 && code < iabMsgs.length)
			return iabMsgs[code];
		switch (code)
		{
		case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
		case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
		case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
		case IABHELPER_UNKNOWN_ERROR: return code + ":Unknown error";
		default: return code + ":Unknown IAB Helper Error";
		}
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the
	 * base64-encoded X.509 public key; a key that can't be read verifies nothing.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		// A missing or empty key, data or signature never verifies.
		if (base64PublicKey == null || signedData == null || signature == null
				|| base64PublicKey.length() == 0 || signedData.length() == 0 || signature.length() == 0)
			return false;
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			// The signature is checked over the bytes of the purchase JSON exactly as received, so
			// the string must not be reformatted before this call.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any failure, such as a malformed key, bad base64 or an unsupported algorithm, is
			// logged and counted as a failed signature instead of being thrown.
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * Logs only after enableDebugLogging(true).
	 */
	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
