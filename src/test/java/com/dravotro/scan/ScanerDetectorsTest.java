/*
 * Drives the login screen through each device's way of delivering a badge read and expects the
 * screen to move on to HomeActivity. Every test builds the screen with loginScreen, which sets the
 * device model first. It then feeds the read in one of four ways: the volume-down key with an
 * answered scanner activity, a broadcast with an action and extra key, or the Honeywell scan key
 * with the stub DecodeManager. The sound tests reach the app SoundManager's private pool by
 * reflection and ask its Robolectric shadow what was played.
 */
package com.dravotro.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.ListView;

import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.invoice.view.InvoicePlanActivity;
import com.dravotro.disinfectsystem.modules.invoice.view.InvoicePlanListActivity;
import com.dravotro.disinfectsystem.modules.login.view.LoginActivity;
import com.dravotro.scan.motorala.ScanerDetectorMotoralaImpl;
import com.honeywell.decodemanager.DecodeManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Each detector hands a badge read on the login screen to the screen, which logs the user in.
 */
public class ScanerDetectorsTest extends TestSupport {

	private LoginActivity loginScreen(String model) {
		// Set before the activity is created, so anything the screen reads from the model while
		// starting sees this value.
		ShadowBuild.setModel(model);
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_et_serverAddress, address());
		return login;
	}

	private void assertBadgeLogsIn(LoginActivity login) {
		next(login, HomeActivity.class);
	}

	private static void broadcast(String action, String extra, String value) {
		Intent intent = new Intent(action);
		// With a null extra the intent carries no data at all, which the empty-read test uses.
		if (extra != null)
			intent.putExtra(extra, value);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	private static ShadowSoundPool sounds() {
		try {
			// Uses the Field cached by SoundManagerField, so the reflective lookup happens only
			// once.
			Field field = SoundManagerField.FIELD;
			return shadowOf((SoundPool) field.get(((DisinfectsystemApp) RuntimeEnvironment.getApplication()).getSoundManager()));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the app played the sound; the device reports each sound loaded once the app has asked for it. */
	private static boolean played(int rawId) {
		ShadowSoundPool pool = sounds();
		try {
			// The shadow throws IllegalArgumentException for a resource the pool was never asked
			// to load, and the catch reads that as not played.
			pool.notifyResourceLoaded(rawId, true);
		} catch (IllegalArgumentException notAskedFor) {
			return false;
		}
		return pool.wasResourcePlayed(rawId);
	}

	/**
	 * Holder class: its static block runs on first use of FIELD. A missing field surfaces as
	 * ExceptionInInitializerError wrapping the RuntimeException.
	 */
	private static class SoundManagerField {
		static final Field FIELD;
		static {
			try {
				FIELD = com.dravotro.utils.SoundManager.class.getDeclaredField("_soundPool");
				FIELD.setAccessible(true);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void volumeDownStartsTheBarcodeScannerAppAndItsResultReachesTheScreen() {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		// Registers the scanner app with the shadow package manager, so an intent with this action
		// and CATEGORY_DEFAULT resolves to CaptureActivity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scanIntent, scanner);

		LoginActivity login = loginScreen("robolectric");
		// The key must be consumed, or no scan activity is expected.
		assertTrue(login.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		Intent scan = shadowOf(login).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Answers the scan the way the scanner app returns it, with the text under SCAN_RESULT.
		shadowOf(login).receiveResult(scan, LoginActivity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "U0001"));
		assertBadgeLogsIn(login);
	}

	@Test
	public void broadcastDevicesHandTheirReadToTheScreen() {
		// Each row is model, broadcast action, extra key. BN-HH-G appears twice, once for its
		// barcode action and once for its RFID action.
		String[][] devices = {
				{ "s200", "com.sim.action.SIMSCAN", "value" },
				{ "Camus", "com.neusoft.action.scanner.read", "scanner_value" },
				{ "AndroidDev_413630", "com.rscja.android.DATA_RESULT", "data" },
				{ "M-50", "com.ge.action.barscan", "value" },
				{ "Android Handheld Terminal", "com.barcode.sendBroadcast", "BARCODE" },
				{ "BN-HH-G", "SYSTEM_BAR_READ", "BAR_VALUE" },
				{ "BN-HH-G", "SYSTEM_RFID_READ", "RFID_VALUE" },
				{ "SQ51", "android.intent.ACTION_DECODE_DATA", "barcode_string" },
				{ "Android", "android.intent.action.SCANRESULT", "value" },
				{ "MC40N0", ScanerDetectorMotoralaImpl.SCAN_ACTION, "com.motorolasolutions.emdk.datawedge.data_string" } };
		for (String[] device : devices) {
			LoginActivity login = loginScreen(device[0]);
			broadcast(device[1], device[2], "U0001");
			assertBadgeLogsIn(login);
			// Closes each screen before the next model's screen is started.
			login.finish();
		}
	}

	@Test
	public void anEmptyReadPlaysTheFailureSoundAndAReadTheScanSound() {
		LoginActivity login = loginScreen("M-50");
		broadcast("com.ge.action.barscan", null, null);
		// Runs the work queued on the main looper, so whatever the empty read posted has happened
		// before the sound check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(played(R.raw.buzz));
		broadcast("com.ge.action.barscan", "value", "U0001");
		assertBadgeLogsIn(login);
		assertTrue(played(R.raw.beep));
	}

	@Test
	public void aScanThatDeliversPlaysTheSuccessTipWhenPromptsAreSimple() {
		// Changes the first served user's prompt setting before loginAdmin logs in.
		server.array("users").get(0).getAsJsonObject().getAsJsonObject("loginUserData").addProperty("messagePromptType", "精简提示");
		HomeActivity home = loginAdmin();
		clickTile(home, "发货任务");
		InvoicePlanListActivity list = next(home, InvoicePlanListActivity.class);
		ListView rows = list.findViewById(R.id.invoiceTaskList_listView);
		// The list fills after the screen starts, so the test waits for rows before clicking one.
		waitFor(() -> rows.getAdapter().getCount() > 0);
		clickRow(rows, 0);
		InvoicePlanActivity plan = next(list, InvoicePlanActivity.class);
		ListView goods = plan.findViewById(R.id.invoiceTask_listView_goodsOfAllList);
		waitFor(() -> goods.getAdapter().getCount() > 0);
		scan(plan, "IV0010001");
		// Polls, because the sound may come only after the scanned code has been handled.
		waitFor(() -> played(R.raw.hojus));
	}

	@Test
	public void honeywellScanKeyDecodesWhatLiesBeforeTheReader() {
		LoginActivity login = loginScreen("Dolphin 70e Black");
		// Static in the stub, so the next doDecode by any DecodeManager reads this text.
		DecodeManager.placeBarcode("U0001");
		// Key code unknown with scan code 148: the key is identified only by its scan code.
		KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 148);
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, down));
		// The matching release is sent as a real press would send it. In the stub it only removes
		// a pending timeout message.
		login.onKeyUp(KeyEvent.KEYCODE_UNKNOWN, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
		assertBadgeLogsIn(login);
	}

	@Test
	public void lachesisValueBroadcastReachesTheScreen() {
		LoginActivity login = loginScreen("Nr510");
		// Action and extra key that this test pairs with the Nr510 model.
		broadcast("lachesis_barcode_value_notice_broadcast", "lachesis_barcode_value_notice_broadcast_data_string", "U0001");
		assertBadgeLogsIn(login);
	}
}
