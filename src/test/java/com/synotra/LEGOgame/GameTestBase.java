package com.synotra.LEGOgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.wb.goog.lnjgo.GameActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the game as the host would and reads what the engine stand-in received (ENGINE_LOG).
 * The game's classes keep static state across tests, so each test starts from a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	static final Path ENGINE_LOG = Paths.get(System.getenv("ENGINE_LOG"));

	ActivityController<GameActivity> controller;

	@Before
	public void resetGameState() throws Exception {
		clearEngineLog();
		ReflectionHelpers.setStaticField(GameActivity.class, "m_permissionsHaveBeenHandled", false);
		ReflectionHelpers.setStaticField(GameActivity.class, "permissionsCompleted", false);
		ReflectionHelpers.setStaticField(GameActivity.class, "permissionsWereDenied", false);
		ReflectionHelpers.setStaticField(GameActivity.class, "permissionsDeniedCount", 0);
		ReflectionHelpers.setStaticField(GPlusLogin.class, "mConnectionResultReady", false);
		ReflectionHelpers.setStaticField(GPlusLogin.class, "mConnectionWasCancelled", false);
		GPlusLogin.onDisconnected();
		GameIAP.exit();
		GameIAP.returnedFromPurchaseFlow = false;
		ReflectionHelpers.setStaticField(GameGLSurfaceView.class, "bHasFocus", false);
		ReflectionHelpers.setStaticField(GameGLSurfaceView.class, "mCurrentInputDevice", null);
		ReflectionHelpers.setStaticField(GameGLSurfaceView.class, "mCurrentDeviceId", -1);
		ReflectionHelpers.setStaticField(GameGLSurfaceView.class, "mDPadState", 0);
		Class<?> renderer = Class.forName(GameGLSurfaceView.class.getName() + "$Renderer");
		ReflectionHelpers.setStaticField(renderer, "frameCount", 0);
		ReflectionHelpers.setStaticField(renderer, "playServicesChecked", false);
	}

	/** Creates, starts and resumes GameActivity for intent, then gives its window focus. */
	GameActivity startGame(Intent intent) {
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup().windowFocusChanged(true);
		idle();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the storage permission request as a user would: OK on the explanation, if shown, then allow or deny. */
	static void answerPermissions(GameActivity activity, boolean grant) {
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		if (explanation != null && explanation.isShowing()) {
			explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** The game view's renderer, to be driven as the GL thread would. */
	static GLSurfaceView.Renderer renderer(GameActivity activity) {
		return ReflectionHelpers.getField(gameView(activity), "renderer");
	}

	static GameGLSurfaceView gameView(GameActivity activity) {
		return (GameGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Starts a fresh engine log, so that the next engineLines() holds only what follows. */
	static void clearEngineLog() throws IOException {
		Files.deleteIfExists(ENGINE_LOG);
	}

	/**
	 * Writes an OBB zip where the downloader puts it, from (name, bytes, stored?) triples: stored
	 * entries are kept as they are, the others deflated.
	 */
	static File writeObb(String fileName, Object... entries) throws IOException {
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.wb.goog.lnjgo/" + fileName);
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			for (int i = 0; i < entries.length; i += 3) {
				byte[] data = (byte[]) entries[i + 1];
				ZipEntry entry = new ZipEntry((String) entries[i]);
				if ((Boolean) entries[i + 2]) {
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return obb;
	}

	/** The device's active network: a connected one of the given ConnectivityManager type, or none (-1). */
	static void setNetwork(GameActivity game, int type) {
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static List<String> engineLines() throws IOException {
		return Files.exists(ENGINE_LOG) ? Files.readAllLines(ENGINE_LOG) : new ArrayList<String>();
	}
}
