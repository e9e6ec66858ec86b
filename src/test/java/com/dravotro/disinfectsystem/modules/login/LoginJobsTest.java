/*
 * Exercises login end to end against the test server. It covers password login and the tiles each
 * user sees, the server's error text on a wrong password, and form checks that stop before any
 * request. It also covers badge-scan login, remembered credentials filling the next launch, the
 * autorun lock on exit, and leaving home through the exit tile or two back presses. Each test
 * starts its own LoginActivity or goes through loginAdmin from the shared support. Preferences
 * written in one step are read by the next activity started within the same test.
 */
package com.dravotro.disinfectsystem.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.login.view.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends TestSupport {

	@Test
	public void passwordLoginShowsTheTilesTheUserMayUse() {
		HomeActivity home = loginAdmin();
		// The admin sees every tile in the order the home grid lays them out.
		assertEquals("清洗记录 清洗交接 配包审核 灭菌装载 灭菌记录 代理灭菌 发货任务 手术仪器管理 使用记录 退货记录 预回收 签收 关于 退出",
				tiles(home));
		assertEquals("张护士长", ((DisinfectsystemApp) home.getApplication()).getLoginInfo().getUserFullName());

		// a module without operations and a whitelist both narrow the tiles
		assertEquals("使用记录 退货记录 签收 关于 退出", tiles(login("nurse", "654321")));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_et_userName, "admin");
		type(login, R.id.login_et_password, "wrong");
		// The address of the running test server, so the request reaches it and its message comes
		// back.
		type(login, R.id.login_et_serverAddress, address());
		click(login, R.id.login_btn_login);
		waitForToast("登录失败。用户名或密码错误");
		// A failed login leaves the login screen open for another try.
		assertFalse(login.isFinishing());
	}

	@Test
	public void formChecksComeBeforeAnyRequest() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btn_login);
		// The toast is read at once without waiting, because this check happens during the click
		// itself.
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_et_userName, "admin");
		type(login, R.id.login_et_password, "123456");
		type(login, R.id.login_et_serverAddress, "localhost:8080");
		click(login, R.id.login_btn_login);
		// This address form is rejected by the local check before any request is sent.
		assertEquals("请输入正确的服务器地址", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void badgeScanLogsIn() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_et_serverAddress, address());
		// A badge scan logs in with no typed user name or password, and the screen then fills in
		// the user name from the result.
		scan(login, "U0002");
		next(login, HomeActivity.class);
		assertEquals("nurse", ((EditText) login.findViewById(R.id.login_et_userName)).getText().toString());

		LoginActivity again = start(LoginActivity.class);
		type(again, R.id.login_et_serverAddress, address());
		scan(again, "NOBODY");
		waitForToast("条码不存在");
	}

	@Test
	public void rememberedLoginFillsTheNextLaunch() {
		LoginActivity login = start(LoginActivity.class);
		((CheckBox) login.findViewById(R.id.login_chk_remember)).setChecked(true);
		type(login, R.id.login_et_userName, "admin");
		type(login, R.id.login_et_password, "123456");
		type(login, R.id.login_et_serverAddress, address());
		click(login, R.id.login_btn_login);
		next(login, HomeActivity.class);
		// The saved flag may be written after home opens, so the test waits for it before a new
		// launch reads the preferences.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("saveLoginInfo", false));

		LoginActivity next = start(LoginActivity.class);
		assertEquals("admin", ((EditText) next.findViewById(R.id.login_et_userName)).getText().toString());
		assertEquals("123456", ((EditText) next.findViewById(R.id.login_et_password)).getText().toString());
		assertEquals(address(), ((EditText) next.findViewById(R.id.login_et_serverAddress)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.login_chk_remember)).isChecked());
		// the remembered password stays out of the device's backups
		assertEquals(0, next.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}

	@Test
	public void exitFinishesUnlessAutorunIsSet() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btn_exit);
		assertTrue(login.isFinishing());

		// commit writes synchronously, so the next LoginActivity already sees autorun switched on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.ConfigKey_App_Autorun), true).commit();
		LoginActivity locked = start(LoginActivity.class);
		click(locked, R.id.login_btn_exit);
		assertFalse(locked.isFinishing());
		assertEquals("本程序不允许退出,如需退出,请与系统管理员联系", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeExitTileAndBackTwiceReturnToLogin() {
		HomeActivity home = loginAdmin();
		// The exit tile starts LoginActivity and finishes home.
		clickTile(home, "退出");
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());

		HomeActivity other = loginAdmin();
		// The two presses come back to back; home finishes only on the second one.
		other.onBackPressed();
		assertFalse(other.isFinishing());
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}
}
