package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * In-process stand-in for the Play Store's billing service. It answers as for a user who has paid
 * nothing: billing is supported, nothing is owned, no product has details, a buy request is
 * refused and consuming what isn't owned is refused. Only a test's own call to addOwnedPurchase
 * puts a purchase in the owned list; the host registers the service (see the README).
 */
public class BillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final ArrayList<String> mOwnedData = new ArrayList<String>();
	private final ArrayList<String> mOwnedSignatures = new ArrayList<String>();
	private final ArrayList<String> mOwnedTokens = new ArrayList<String>();

	public void addOwnedPurchase(String token, String purchaseData, String signature)
	{
		mOwnedTokens.add(token);
		mOwnedData.add(purchaseData);
		mOwnedSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData));
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mOwnedSignatures));
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		int i = mOwnedTokens.indexOf(purchaseToken);
		if (i < 0)
			return RESULT_ITEM_NOT_OWNED;
		mOwnedTokens.remove(i);
		mOwnedData.remove(i);
		mOwnedSignatures.remove(i);
		return RESULT_OK;
	}
}
