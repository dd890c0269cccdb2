/*
 * Drives the game's purchase and analytics bridges (GameIAP, GameFlurry, GameKontagent) through
 * their FromNative_ and logging entry points and checks the outcome in GameIAP's state, the
 * activity's started intents and the log lines kept by ShadowLog. A BillingService is bound as the
 * in-app billing service through installBilling before GameIAP.FromNative_Init runs. Purchase
 * results come back through activityResult, which always reports a cancelled result, so only the
 * request code decides whether GameIAP's purchase listener sees the result.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.android.vending.billing.BillingService;
import com.synotra.LEGOgame.util.IabHelperTest;
import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

public class BillingAndAnalyticsTest extends GameTestBase {

	/** Registers billing as the Play Store's service, as the host would. */
	static BillingService installBilling(BillingService billing) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// The package manager has to know the component and a filter for the BIND action so that a
		// bind with that action resolves to it; the next line then hands billing over as the
		// binder returned for that component.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(app).setComponentNameAndServiceForBindService(store, billing);
		return billing;
	}

	/**
	 * onActivityResult is called reflectively, always with RESULT_CANCELED and an empty Intent, so
	 * callers choose only the request code.
	 */
	static void activityResult(GameActivity game, int requestCode) {
		ReflectionHelpers.callInstanceMethod(game, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, requestCode),
				ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_CANCELED),
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
	}

	/**
	 * Only the message text of each entry under tag is kept, in the order it was logged.
	 */
	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void initConnectsToTheUnpaidStandInAndNothingCountsAsOwned() {
		// BillingService is installed before the game starts, so the bind made by FromNative_Init
		// finds it.
		BillingService billing = installBilling(new BillingService());
		// A purchase the test itself adds: its signature does not verify against the placeholder key.
		billing.addOwnedPurchase("token-1", "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\"}", "c2lnbmF0dXJl");
		GameActivity game = startGame(new Intent());
		shadowOf(game).getNextStartedActivity();	// the storage permission request
		GameIAP.FromNative_Init();
		idle();
		assertTrue(GameIAP.FromNative_IsConnected());
		// The purchase added above does not pass the signature check, so the inventory holds no
		// "gold" entry even though the connection succeeded.
		assertNull(GameIAP.inventory.getPurchase("gold"));

		assertFalse(GameIAP.FromNative_IsItemPurchased(1));
		// Item 1 has no price, so the empty string comes back.
		assertEquals("", GameIAP.FromNative_GetPrice(1));
		GameIAP.FromNative_Purchase(1);
		// The permission request was taken off the queue above, so a null here means
		// FromNative_Purchase(1) started no activity.
		assertNull(shadowOf(game).getNextStartedActivity());
		GameIAP.FromNative_Consume();
		idle();

		// A purchase flow started on the helper: the stand-in refuses to sell, so no result is the flow's.
		GameIAP.iabHelper.launchPurchaseFlow(game, "gold", 10001, GameIAP.purchaseFinishedListener, "");
		activityResult(game, 10001);
		// The result carries the flow's own request code 10001, yet no purchase check is flagged.
		assertFalse(GameIAP.FromNative_NeedToCheckPurchase());

		GameIAP.FromNative_Exit();
		assertFalse(GameIAP.FromNative_IsConnected());
	}

	@Test
	public void theBuyScreensResultIsRoutedToGameIAPAndReportedOnce() {
		GameActivity game = startGame(new Intent());
		installBilling(IabHelperTest.sellingStore(game));
		GameIAP.FromNative_Init();
		idle();
		GameIAP.iabHelper.launchPurchaseFlow(game, "gold", 10001, GameIAP.purchaseFinishedListener, "");
		// Request code 777 does not belong to the flow, so the result is not passed to the
		// purchase listener.
		activityResult(game, 777);
		assertFalse(GameIAP.FromNative_NeedToCheckPurchase());
		activityResult(game, 10001);
		assertTrue(GameIAP.FromNative_NeedToCheckPurchase());
		// Reading the flag clears it, so the same result is reported once: true, then false.
		assertFalse(GameIAP.FromNative_NeedToCheckPurchase());
	}

	@Test
	public void initWithoutBillingServiceLogsTheProblemAndStaysUnconnected() {
		// No billing service is registered here, so the bind made by FromNative_Init fails.
		startGame(new Intent());
		GameIAP.FromNative_Init();
		idle();
		assertFalse(GameIAP.FromNative_IsConnected());
		assertTrue(logs("TTF-GameIAP").stream().anyMatch(m -> m.contains("Problem setting up in-app billing")));
	}

	@Test
	public void analyticsEventsReachTheStandInsWithTheDeviceId() {
		// ANDROID_ID is set before the game starts, and each Kontagent event carries it as
		// json_data.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		startGame(new Intent());
		GameFlurry.Flurry_LogEvent("level_start");
		GameFlurry.Flurry_LogEventParam1("buy", "item", "sword");
		// The expected lines show the rules: the first flag adds l and the second adds v; st2
		// counts only after a non-empty st1, and st3 only after a non-empty st2. This call has st2
		// empty, so st3 "c" and the unflagged "x" are dropped.
		GameKontagent.Kontagent_LogEvent("play", "a", "", "c", true, "5", false, "x");
		GameKontagent.Kontagent_LogEvent("play", "a", "b", "c", false, "5", true, "9");
		// With st1 empty and both flags false, only json_data is left.
		GameKontagent.Kontagent_LogEvent("play", "", "b", "c", false, "", false, "");

		assertEquals(java.util.Arrays.asList("event level_start", "event buy {item=sword}"), logs("FlurryAgent"));
		assertEquals(java.util.Arrays.asList(
				"customEvent play {json_data=device-42, l=5, st1=a}",
				"customEvent play {json_data=device-42, st1=a, st2=b, st3=c, v=9}",
				"customEvent play {json_data=device-42}"), logs("Kontagent"));
	}
}
