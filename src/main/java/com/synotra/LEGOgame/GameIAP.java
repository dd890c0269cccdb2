package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.synotra.LEGOgame.util.IabHelper;
import com.synotra.LEGOgame.util.IabResult;
import com.synotra.LEGOgame.util.Inventory;
import com.synotra.LEGOgame.util.Purchase;

import java.util.ArrayList;

import org.json.JSONException;

public class GameIAP
{

	private static Activity mActivity;

	private static String[] s_allSkus = new String[] {};

	static int itemIds[] = new int[] {};

	public GameIAP()
	{
		if (debugLogging)
		{
			Log.d("IAP", "Create object,mActivity=" + mActivity);
		}
	}

	// Debug tag, for logging
	static boolean debugLogging = true;
	private static String TAG = "TTF-GameIAP";

	// The helper object
	static IabHelper iabHelper;

	// Set when the helper has handled an activity result
	static boolean returnedFromPurchaseFlow = false;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	static IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory c)
		{

			if (debugLogging)
			{
				Log.d("IAP", "Query inventory finished:inventory=" + c + ",helper=" + iabHelper);
			}
			inventory = c;
			connected = true;

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure())
			{
				logError("Failed to query inventory: " + result);
				return;
			}

			if (debugLogging)
			{
				Log.d("IAP", "Query inventory was successful.");
			}

			updateUi();
			setWaitScreen(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			String msg = "";
			if (debugLogging)
			{
				Log.d("IAP", "Purchase finished: " + result + ", purchase: " + purchase);
			}

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null)
				return;

			if (result.isFailure())
			{
				msg = "Error purchasing: " + result;
				logError(msg);
			} else if (!verifyPurchase(purchase))
			{
				msg = "Error purchasing. Authenticity verification failed.";
				logError(msg);
			} else
			{
				Log.d(TAG, "Purchase successful.");
				updateUi();
			}

			setWaitScreen(false);
		}
	};

	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// If we were disposed of in the meantime, quit.
			if (iabHelper == null)
				return;

			if (result.isSuccess())
			{
				Log.d(TAG, "Consumption successful. Provisioning.");
				Log.d(TAG, "consumption OK.");
			} else
			{
				Log.d(TAG, "consumption Failed:." + result);
			}

			updateUi();
			setWaitScreen(false);
			pendingItemIndex = -1;
			Log.d(TAG, "End consumption flow.");
		}
	};

	// We're connected to the in-app billing service and have loaded our inventory
	static boolean connected = false;
	static Inventory inventory = null;
	static int pendingItemIndex = -1;

	public static void FromNative_Consume()
	{
		if (debugLogging)
		{
			Log.d("GameIAP", "FromNative_Consume");
		}

		if (!connected)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNative_Consume not connected, do nothing ");
			}
			return;
		}
		if (inventory == null)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNative_Consume no Inventory , do nothing ");
			}
			return;
		}
		if (2 >= s_allSkus.length)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNative_Consume item out of range: 2");
			}
			return;
		}
		setWaitScreen(true);

		String prodcutId = s_allSkus[2];
		Purchase purchase = inventory.getPurchase(prodcutId);

		if (purchase != null && verifyPurchase(purchase))
		{
			Log.d(TAG, "We have the ITEM. Consuming it.");
			iabHelper.consumeAsync(inventory.getPurchase(prodcutId), consumeFinishedListener);
			return;
		}
	}

	public static void FromNative_Exit()
	{
		if (debugLogging)
		{
			Log.d("GameIAP", "FromNative_Exit");
		}
		exit();
	}

	public static String FromNative_GetPrice(int _item)
	{
		if (_item >= 0)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNativeGetPrice_item out of range: " + _item);
			}
			return "";
		}

		String sku = s_allSkus[_item];
		if (debugLogging)
		{
			Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased :index " + _item + ",SKU=" + sku);
		}

		if (null == inventory)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased null inventory");
			}
			return "";
		}

		ArrayList<String> skuList = new ArrayList<String>();

		try
		{
			return iabHelper.getPricesDev(skuList, sku);

		} catch (JSONException e1)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased JSONException");
			}
			return "";

		} catch (RemoteException e)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased RemoteException");
			}
			return "";
		}
	}

	public static void FromNative_Init()
	{
		if (debugLogging)
		{
			Log.d("GameIAP", "FromNative_Init");
		}
		init();
	}

	public static boolean FromNative_IsConnected()
	{
		boolean res = (iabHelper != null && connected && inventory != null);
		return res;
	}

	public static boolean FromNative_IsItemPurchased(int _item)
	{
		if (_item >= 0)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNative_item out of range: " + _item);
			}
			return false;
		}

		String sku = s_allSkus[_item];
		if (debugLogging)
		{
			Log.d("GameIAP", "FromNative_isItemPurchased :index " + _item + ",SKU=" + sku);
		}

		if (null == inventory)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNative_isItemPurchased null inventory");
			}
			return false;
		}

		Purchase purchase = inventory.getPurchase(sku);
		if (purchase != null && verifyPurchase(purchase))
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "SKU purchased = " + sku);
			}
			return true;
		}
		if (debugLogging)
		{
			Log.d("GameIAP", "SKU NOT purchased = " + sku);
		}
		return false;
	}

	// Reports (once) that we returned from the purchase flow
	public static boolean FromNative_NeedToCheckPurchase()
	{
		if (returnedFromPurchaseFlow)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "mReturnedFromPurchaseFlow TRUE");
			}
			returnedFromPurchaseFlow = false;
			return true;
		} else
		{
			return false;
		}

	}

	public static void FromNative_Purchase(int _item)
	{
		if (_item >= 0)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNative_Purchase _item out of range: " + _item);
			}
			return;
		}

		returnedFromPurchaseFlow = false;

		String sku = s_allSkus[_item];
		if (debugLogging)
		{
			Log.d("GameIAP", "FromNative_Purchase :index " + _item + ",SKU=" + sku + "mInventory=" + inventory);
		}

		if (!connected)
		{
			if (debugLogging)
			{
				Log.d("GameIAP", "FromNative_Purchase not connected, do nothing ");
			}
			return;
		}

		pendingItemIndex = -1;
		setWaitScreen(true);

		if (debugLogging)
		{
			Log.d("GameIAP", "Launching purchase flow for SKU:" + sku);
		}
		iabHelper.launchPurchaseFlow(mActivity, sku, 10001, purchaseFinishedListener, "");
	}

	// Error handling
	static void logError(String msg)
	{
		if (debugLogging)
		{
			Log.e("IAP", "**** TrivialDrive Error: " + msg);
		}
		Log.e(TAG, "**** TrivialDrive Error: " + msg);
		showAlert("Error: " + msg);
	}

	static void setWaitScreen(boolean set)
	{
		if (debugLogging)
		{
			Log.d("IAP", "Set waitscreen:" + set);
		}
	}

	// The developer payload is read but not checked; every purchase is accepted.
	static boolean verifyPurchase(Purchase purchase)
	{
		String payload = purchase.getDeveloperPayload();

		return true;
	}

	// Empty stub
	public static void updateUi()
	{
	}

	/** Logs an alert message */
	static void showAlert(String message)
	{
		if (debugLogging)
		{
			Log.d("IAP", "ALERT: " + message);
		}
	}

	// Called from native exit
	public static void exit()
	{
		if (iabHelper != null)
		{
			iabHelper.dispose();
			iabHelper = null;
		}
		pendingItemIndex = -1;
		inventory = null;
		connected = false;
	}

	// Called from native init
	public static void init()
	{
		connected = false;
		pendingItemIndex = -1;

		if (debugLogging)
		{
			Log.d("IAP", "Setup,mActivity=" + mActivity);
		}

		if (debugLogging)
		{
			Log.d(TAG, "***********************************************************");
			Log.d(TAG, "*                                                         *");
			Log.d(TAG, "* TTF IAP                                                 *");
			Log.d(TAG, "*                                                         *");
			Log.d(TAG, "***********************************************************");
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		if (debugLogging)
		{
			Log.d("IAP", "Creating IAB helper");
		}
		String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
		iabHelper = new IabHelper(mActivity, base64EncodedPublicKey);
		if (debugLogging)
		{
			Log.d("IAP", "IAB helper created");
		}

		// enable debug logging (for a production application, you should set this to false).
		iabHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		if (debugLogging)
		{
			Log.d("IAP", "Start asynchronous setup");
		}
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (debugLogging)
				{
					Log.d("IAP", "Setup finished.");
				}
				if (!result.isSuccess())
				{
					// There was a problem.
					logError("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				if (debugLogging)
				{
					Log.d("IAP", "Setup successful. Querying inventory.");
				}
				inventory = null;
				iabHelper.queryInventoryAsync(queryInventoryListener);
			}
		});
	}

	public static void setActivity(Activity activity)
	{
		mActivity = activity;
		if (debugLogging)
		{
			Log.d("GameIAP", "setActivity = " + mActivity);
		}
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult ");
		// Pass on the activity result to the helper for handling
		if (iabHelper == null)
			return false;

		if (!iabHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled by the helper
			Log.d(TAG, "onActivityResult NOT handled by IABUtil.");
			return false;
		} else
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			returnedFromPurchaseFlow = true;
			return true;
		}

	}
}
