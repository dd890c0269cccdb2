/*
 * Drives the download screen that GameActivity shows while the main expansion file is missing.
 * startWithObbInfo writes an obb_info.xml asset into a zip and adds it to the activity's assets,
 * binds SampleDownloaderService, and then starts the activity. The activity shows the downloader
 * dashboard, or starts the game view when a matching main file exists. Downloader state and
 * progress reach the screen as Messages posted to the activity's m_downloaderClientStub messenger
 * through send. The buttons are checked by the status text or the intent that a click leads to.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.pdalife.modmenu.ServicePDALIFE;
import com.wb.goog.lnjgo.GameActivity;
import com.wb.goog.lnjgo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadScreenTest extends GameTestBase {
	/**
	 * Every test expects the main file to be main.5.com.wb.goog.lnjgo.obb and, away from the dev
	 * location, 1000 bytes long, both taken from this asset.
	 */
	static final String OBB_INFO = "<?xml version=\"1.0\"?><obb_info><a value=\"5\"/><b value=\"1000\"/><c value=\"5\"/><d value=\"0\"/></obb_info>";

	/**
	 * Kept so that a test can run startCommand on the same service instance whose binder the
	 * activity was bound to.
	 */
	ServiceController<SampleDownloaderService> service;

	/** Starts the game with an obb_info.xml asset that asks for a 1000-byte main file, version 5. */
	GameActivity startWithObbInfo() throws Exception {
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The entry needs the assets/ prefix so that, once the zip is added as an asset path,
			// it can be opened as obb_info.xml.
			zip.putNextEntry(new ZipEntry("assets/obb_info.xml"));
			zip.write(OBB_INFO.getBytes(StandardCharsets.UTF_8));
		}
		// The download service, bound as the host would bind it.
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SampleDownloaderService.class).create();
		// The binder comes from the service's own onBind, so the activity's bind reaches this
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SampleDownloaderService.class),
				service.get().onBind(new Intent()));
		controller = Robolectric.buildActivity(GameActivity.class, new Intent());
		// The zip is added to the activity's asset manager before setup(), so the asset is already
		// there when the activity is created and started.
		ReflectionHelpers.callInstanceMethod(controller.get().getAssets(), "addAssetPath",
				ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
		controller.setup();
		idle();
		return controller.get();
	}

	static File obbFile(String name) {
		// The file is placed under external storage, in Android/obb/ and the package's folder.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.wb.goog.lnjgo/" + name);
	}

	static void send(GameActivity game, int what, String key, Object value) throws Exception {
		Message m = Message.obtain(null, what);
		Bundle data = new Bundle();
		// Integer values are stored as ints and anything else is cast to DownloadProgressInfo, so
		// any other type fails with ClassCastException. The idle() below lets the activity's
		// handler process the message before the test asserts.
		if (value instanceof Integer)
			data.putInt(key, (Integer) value);
		else
			data.putParcelable(key, (DownloadProgressInfo) value);
		m.setData(data);
		ReflectionHelpers.<IStub>getField(game, "m_downloaderClientStub").getMessenger().send(m);
		idle();
	}

	static String text(GameActivity game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void missingMainFileStartsTheDownloaderWhoseLicenceCheckRefuses() throws Exception {
		GameActivity game = startWithObbInfo();
		// getNextStartedService removes what it returns, so the order of these two asserts
		// matters: ServicePDALIFE is started first, then the downloader.
		assertEquals(ServicePDALIFE.class.getName(), shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(SampleDownloaderService.class.getName(), shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());
		assertNotNull(game.findViewById(R.id.downloaderDashboard));
		assertTrue(GameActivity.getInstance() != game);	// the game itself has not started

		// Running the service's start command starts the download, whose licence check refuses;
		// the screen then shows the unlicensed status, hides the dashboard and offers resume.
		service.startCommand(0, 1);
		idle();
		assertEquals(game.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
				text(game, R.id.statusText));
		assertEquals(View.GONE, game.findViewById(R.id.downloaderDashboard).getVisibility());
		assertEquals(game.getString(R.string.text_button_resume), text(game, R.id.pauseButton));
	}

	static void writeObbOfSize(File main, int size) throws Exception {
		main.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(main)) {
			// The file is zero-filled; only its name and length matter to the check the activity
			// makes.
			out.write(new byte[size]);
		}
	}

	void assertGameStartsWith(File main, int size) throws Exception {
		writeObbOfSize(main, size);
		GameActivity game = startWithObbInfo();
		// With the main file present the downloader layout is never inflated, and the first child
		// of the content view is the game view.
		assertNull(game.findViewById(R.id.downloaderDashboard));
		assertTrue(gameView(game) instanceof GameGLSurfaceView);
	}

	@Test
	public void aMainFileOfTheRightSizeStartsTheGame() throws Exception {
		assertGameStartsWith(obbFile("main.5.com.wb.goog.lnjgo.obb"), 1000);
	}

	@Test
	public void aMainFileAtTheDevLocationStartsTheGame() throws Exception {
		String data = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
		// The dev path is everything in the external files dir before "Android/", followed by the
		// obb folder. A 3-byte file is enough there, so the 1000-byte size is not needed at this
		// location.
		assertGameStartsWith(new File(data.substring(0, data.indexOf("Android/")) + "Android/obb/com.wb.goog.lnjgo/main.5.com.wb.goog.lnjgo.obb"), 3);
	}

	@Test
	public void stateChangesSetTheScreenAndCompletedRecreatesTheActivity() throws Exception {
		GameActivity game = startWithObbInfo();
		// Waiting for cellular permission hides the dashboard, shows the approveCellular panel and
		// turns the pause button into resume.
		send(game, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, DownloaderClientMarshaller.PARAM_NEW_STATE,
				IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.GONE, game.findViewById(R.id.downloaderDashboard).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.approveCellular).getVisibility());
		assertEquals(game.getString(R.string.text_button_resume), text(game, R.id.pauseButton));

		send(game, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, DownloaderClientMarshaller.PARAM_NEW_STATE,
				IDownloaderClient.STATE_DOWNLOADING);
		assertEquals(game.getString(com.google.android.vending.expansion.downloader.R.string.state_downloading), text(game, R.id.statusText));
		assertEquals(View.VISIBLE, game.findViewById(R.id.downloaderDashboard).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.approveCellular).getVisibility());
		assertEquals(game.getString(R.string.text_button_pause), text(game, R.id.pauseButton));

		send(game, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, DownloaderClientMarshaller.PARAM_PROGRESS,
				new DownloadProgressInfo(10 * 1024 * 1024, 2560 * 1024, 90 * 1000, 512));
		assertEquals("500.00 KB/s", text(game, R.id.progressAverageSpeed));
		assertEquals("Time remaining: 1:30", text(game, R.id.progressTimeRemaining));
		assertEquals("25%", text(game, R.id.progressAsPercentage));
		assertEquals("2.50MB / 10.00MB", text(game, R.id.progressAsFraction));
		ProgressBar bar = game.findViewById(R.id.progressBar);
		assertEquals(40960, bar.getMax());
		assertEquals(10240, bar.getProgress());

		// With the download complete the activity is recreated and the game starts; the process is
		// kept (an exit here would throw, not end the test JVM).
		writeObbOfSize(obbFile("main.5.com.wb.goog.lnjgo.obb"), 1000);
		SecurityManager before = System.getSecurityManager();
		// checkPermission is left empty so that the installed manager stops only System.exit; the
		// finally block restores the previous manager even if send throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			send(game, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, DownloaderClientMarshaller.PARAM_NEW_STATE,
					IDownloaderClient.STATE_COMPLETED);
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(game.isDestroyed());
		// The destroyed instance is replaced, and the controller's activity now shows the game
		// view because the 1000-byte main file exists.
		assertTrue(gameView(controller.get()) instanceof GameGLSurfaceView);
	}

	@Test
	public void buttonsPauseContinueOpenWifiSettingsAndResumeOverCellular() throws Exception {
		GameActivity game = startWithObbInfo();
		send(game, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, DownloaderClientMarshaller.PARAM_NEW_STATE,
				IDownloaderClient.STATE_DOWNLOADING);
		Button pause = game.findViewById(R.id.pauseButton);
		// The first click pauses by request and the second resumes; the resumed download then
		// fails its licence check again.
		pause.performClick();
		idle();
		assertEquals(game.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request), text(game, R.id.statusText));
		pause.performClick();
		idle();
		assertEquals(game.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(game, R.id.statusText));

		game.findViewById(R.id.wifiSettingsButton).performClick();
		// The Wi-Fi settings button starts the system settings activity for Wi-Fi.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

		send(game, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, DownloaderClientMarshaller.PARAM_NEW_STATE,
				IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		// Resuming over cellular hides the approval panel, and the download that restarts meets
		// the same licence refusal.
		game.findViewById(R.id.resumeOverCellular).performClick();
		idle();
		assertEquals(View.GONE, game.findViewById(R.id.approveCellular).getVisibility());
		assertEquals(game.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(game, R.id.statusText));
	}

	@Test
	public void alarmReceiverAsksForTheDownloadServiceAgain() {
		Application app = RuntimeEnvironment.getApplication();
		// An empty intent is enough: the receiver starts the download service again.
		new SampleAlarmReceiver().onReceive(app, new Intent());
		assertEquals(SampleDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
