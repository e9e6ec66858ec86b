package com.dravotro.disinfectsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.login.view.LoginActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the stand-in server for each test and drives the app as a user does: the launcher, the login form,
 * the home tiles, scans.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
		// the requests and watchdogs of this test's app must not answer into the next test
		DisinfectsystemApp app = (DisinfectsystemApp) RuntimeEnvironment.getApplication();
		app.getGlobalTimer().cancel();
		app.getRequestQueue().cancelAll(request -> true);
		app.getRequestQueue().stop();
	}

	protected String address() {
		return "127.0.0.1:" + server.port();
	}

	/** Idles the main looper until the condition holds, for a few seconds at most. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for a toast whose text contains the given text. */
	protected static void waitForToast(String text) {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
	}

	/** Waits for the activity to start another one and returns that Intent. */
	protected static Intent waitForStarted(Activity activity) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	/** Starts the screen that the activity has started, checking its class. */
	protected static <T extends Activity> T next(Activity from, Class<T> activityClass) {
		Intent intent = waitForStarted(from);
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return start(activityClass, intent);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Launches the app and logs in through the form; returns the home screen. */
	protected HomeActivity login(String userName, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_et_userName, userName);
		type(login, R.id.login_et_password, password);
		type(login, R.id.login_et_serverAddress, address());
		click(login, R.id.login_btn_login);
		return next(login, HomeActivity.class);
	}

	protected HomeActivity loginAdmin() {
		return login("admin", "123456");
	}

	/** A barcode read by the Barcode Scanner app, as its result reaches the screen. */
	protected static void scan(Activity activity, String barcode) {
		Intent result = new Intent();
		result.putExtra("SCAN_RESULT", barcode);
		try {
			Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(activity, IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, result);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The home tiles' labels, in grid order. */
	@SuppressWarnings("unchecked")
	protected static String tiles(HomeActivity home) {
		ListAdapter adapter = ((GridView) home.findViewById(R.id.home_gridView1)).getAdapter();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			labels.append(((Map<String, Object>) adapter.getItem(i)).get("itemText")).append(' ');
		return labels.toString().trim();
	}

	@SuppressWarnings("unchecked")
	protected static void clickTile(HomeActivity home, String label) {
		GridView grid = (GridView) home.findViewById(R.id.home_gridView1);
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (label.equals(((Map<String, Object>) adapter.getItem(i)).get("itemText"))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		fail("no tile " + label);
	}

	/** Picks an item of the latest chooser dialog by its text. */
	protected static void choose(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no item " + item);
	}

	/** Clicks a row of a list by position. */
	protected static void clickRow(AdapterView<?> list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
