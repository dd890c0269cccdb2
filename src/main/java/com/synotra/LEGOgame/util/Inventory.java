package com.synotra.LEGOgame.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as the billing service reported them.
 */
public class Inventory
{
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}
}
