/*
 * Parses one purchase's JSON from the billing service and keeps the raw text for toString;
 * productId is required, while the payload and the token may be absent.
 */
package com.synotra.LEGOgame.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the billing service's purchase data (JSON).
 */
public class Purchase
{
	String mItemType;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// Prefers token, then purchaseToken, then the empty string, so a purchase with neither
		// field gets an empty token, which consumeAsync rejects.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	@Override
	public String toString()
	{
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
