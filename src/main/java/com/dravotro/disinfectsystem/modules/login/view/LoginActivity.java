/*
 * Shows the login screen and signs the user in either by typed user name and password or by a
 * scanned user barcode, opening HomeActivity on success. initView restores the saved server
 * address and, if remembering is on, the saved credentials from default SharedPreferences, then
 * wires the buttons and listeners. Both login paths build a JSON body with action "login" and a
 * loginType and hand it to login(), which posts it through Volley. Each path then saves the
 * entered details on the app's background handler. Leaving is blocked while the autorun preference
 * is set.
 */
package com.dravotro.disinfectsystem.modules.login.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.login.model.LoginInfo;
import com.dravotro.disinfectsystem.modules.login.model.LoginType;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.IPAddressValidator;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends CommonActivity {

	private EditText etUserName;
	private EditText etPassword;
	private EditText etServerAddress;
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always fall outside the 2000 ms window.
	 */
	private long lastBackBtnPressTime_ms = 0;

	/**
	 * Identity object keying the barcode lookup request, passed to both addRequestIfNotExist and
	 * onRequestComplete so that lookup is tracked apart from the login request.
	 */
	private Object getBarcodeInfoTagObject = new Object();
	private Object loginTagObject = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	@Override
	public void onBackPressed() {
		// Example: the first press at t=5000 shows the hint and records 5000; a second press at
		// t=6500 differs by 1500 < 2000 and finishes; a press at t=7200 would only show the hint
		// again.
		if (onExit()) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastBackBtnPressTime_ms >= 2000) {
				app.showMessage("再按一次返回键退出", Toast.LENGTH_LONG);
				lastBackBtnPressTime_ms = currentTime;
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A touch that reaches the activity's own onTouchEvent was not consumed by any view, so a
		// tap on empty space dismisses the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {// 当手指按下的时候
			if (this.getCurrentFocus() != null
					&& this.getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		MenuItem menuItemVersion = menu.findItem(R.id.loginMenuItem_version);
		// The menu's version item shows the running app version rather than a fixed title.
		menuItemVersion.setTitle("软件版本" + app.getAppVersionName());
		return true;
	}

	private void initView() {
		setContentView(R.layout.activity_login);

		AndroidUiUtil.clearText(this, R.id.login_et_userName,
				R.id.login_et_password, R.id.login_et_serverAddress);

		etUserName = ((EditText) findViewById(R.id.login_et_userName));
		etPassword = (EditText) findViewById(R.id.login_et_password);
		etServerAddress = (EditText) findViewById(R.id.login_et_serverAddress);

		etServerAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s = etServerAddress.getText().toString();
					if (StringUtils.isNotBlank(s) && s.indexOf('：') > 0) {// 如果有输入中文冒号，则自动替换成英文冒号
						s = s.replace('：', ':');
						etServerAddress.setText(s);
					}
				}
			}
		});

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		String serverAddress = sharedPreferences.getString("server", "");
		boolean rememberLoginInfo = sharedPreferences.getBoolean(
				"saveLoginInfo", false);

		// Credentials are only restored when the remember flag was saved as true; the server
		// address is restored either way.
		if (rememberLoginInfo) {
			etUserName.setText(sharedPreferences.getString("username", ""));
			etPassword.setText(sharedPreferences.getString("password", ""));
		}

		((CheckBox) findViewById(R.id.login_chk_remember))
				.setChecked(rememberLoginInfo);

		etServerAddress.setText(serverAddress);

		etServerAddress.addTextChangedListener(_serverAddressTextWatcher);

		findViewById(R.id.login_btn_login).setOnClickListener(
				_btnLoginOnClickListener);
		findViewById(R.id.login_btn_exit).setOnClickListener(
				_btnExitOnClickListener);

		app.setServerAddress(serverAddress);
	}

	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);

		// msg.obj carries the scanned barcode text; the lookup's result arrives in
		// barcodeInfoListener or getBarcodeInfoErrorListener.
		String barcode = (String) msg.obj;
		GsonObjectRequest request = BarcodeInfoHelper
				.buildGetInfoByBarcodeRequest(app, "Login", barcode, null,
						barcodeInfoListener, getBarcodeInfoErrorListener, this);

		addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);

	}

	/**
	 * With rememberUserInfo false, the stored user name and password keys are left untouched, but
	 * the flag is written false, so initView will not reload them; the server address is always
	 * written.
	 */
	void saveLoginInfo(String serverAddress, String userName, String password,
			boolean rememberUserInfo) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (rememberUserInfo) {
			editor.putString("username", userName);
			editor.putString("password", password);
		}

		editor.putBoolean("saveLoginInfo", rememberUserInfo);
		editor.putString("server", serverAddress);

		editor.commit();
	}

	/**
	 * Both callbacks call onRequestComplete(loginTagObject) first, so the request is closed out on
	 * success, on a server-reported failure and on a network error alike.
	 */
	private void login(JsonObject requestParam) {

		Response.Listener<LoginInfo> listener = new Response.Listener<LoginInfo>() {
			@Override
			public void onResponse(LoginInfo response) {

				onRequestComplete(loginTagObject);

				if (!response.success) {
					String errorMsg = "登录失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				} else {
					app.setLoginInfo(response);

					Intent intent = new Intent(LoginActivity.this,
							HomeActivity.class);
					startActivity(intent);
					// Finishing after starting HomeActivity removes the login screen from the back
					// stack.
					finish();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(loginTagObject);

				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);

			}
		};

		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<LoginInfo> request = new JsonDataRequest<LoginInfo>(
				Request.Method.POST, url, requestParam.toString(), null,
				LoginInfo.class, listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// Tagging with the activity lets Volley's RequestQueue.cancelAll(this) find this request;
		// duplicate tracking is done separately through loginTagObject.
		request.setTag(this);

		addRequestIfNotExist(request, "登录中...", loginTagObject);
	}

	private boolean validateServerAddress(String serverAddress) {
		boolean valid = false;
		if (StringUtils.isNotBlank(serverAddress)) {
			String address = null;
			int position = serverAddress.indexOf(":");
			if (position > 0) {// 包含端口号
				String[] arr = serverAddress.split(":");
				address = arr[0];
				String port = arr.length > 1 ? arr[1] : "";
			} else {
				address = serverAddress;
			}

			valid = IPAddressValidator.validate(address);
		}
		return valid;
	}

	/**
	 * Returns true when leaving is allowed; when the autorun preference is on it shows a notice
	 * and returns false, so both the back key and the exit button do nothing.
	 */
	private boolean onExit() {
		boolean result = false;

		String configKey = getString(R.string.ConfigKey_App_Autorun);

		boolean autorun = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(configKey, false);
		if (autorun) {
			app.showMessage("本程序不允许退出,如需退出,请与系统管理员联系", Toast.LENGTH_LONG);
		}
		result = !autorun;
		return result;
	}

	private View.OnClickListener _btnExitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onExit()) {
				finish();
			}
		}
	};

	/**
	 * Handles the barcode lookup reply; a missing key makes JsonObject.get return null, and the
	 * resulting NullPointerException lands in the catch block with the generic failure message.
	 */
	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject response) {
			try {
				onRequestComplete(getBarcodeInfoTagObject);

				if (response == null) {
					showAndSpeakMessage("获取条码信息失败");
					return;
				}

				boolean success = response.get("success").getAsBoolean();
				if (!success) {
					String msg = response.get("error").getAsString();
					if (StringUtils.isEmpty(msg)) {
						msg = "获取条码信息失败";
					}
					showAndSpeakMessage(msg);
					return;
				}

				String itemType = response.get("type").getAsString();
				// Only a barcode whose type is "user" starts a login; any other type is reported
				// as a lookup failure.
				if ("user".equals(itemType)) {
					JsonObject data = response.getAsJsonObject("data");
					final String userName = data.get("name").getAsString();
					String barcode = response.get("barcode").getAsString();
					final String serverAddress = etServerAddress.getText()
							.toString();

					// The fields are filled so the screen shows who is logging in; the request
					// itself sends only the barcode, not these texts.
					etUserName.setText(userName);
					etPassword.setText("P@ssword");

					// 使用条码登录
					JsonObject jsonParam = new JsonObject();
					jsonParam.addProperty("action", "login");
					jsonParam.addProperty("loginType",
							LoginType.ScanBarcodeMode.name());
					jsonParam.addProperty("barcode", barcode);
					login(jsonParam);

					// 保存登录信息
					final boolean rememberUserInfo = ((CheckBox) findViewById(R.id.login_chk_remember))
							.isChecked();
					app.getGlobalBackgroundHandler().post(new Runnable() {
						@Override
						public void run() {
							// An empty password is saved, so with remember checked a barcode login
							// overwrites any stored password with "".
							saveLoginInfo(serverAddress, userName, "",
									rememberUserInfo);
						}
					});

				} else {
					showAndSpeakMessage("获取条码信息失败");
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "解析JSON失败", ex);
				showAndSpeakMessage("获取条码信息失败");
			}

		}
	};

	private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};

	/**
	 * Checks run in order user name, password, server address; the first empty or invalid field
	 * gets focus and stops the login.
	 */
	private View.OnClickListener _btnLoginOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 解决多次点击提交按钮
			app.disableViewAWhile(v, 1000);

			final String userName = etUserName.getText().toString();
			if (TextUtils.isEmpty(userName)) {
				showAndSpeakMessage("请输入用户名");
				etUserName.requestFocus();

			} else {
				final String password = etPassword.getText().toString();
				if (TextUtils.isEmpty(password)) {
					showAndSpeakMessage("请输入密码");
					etPassword.requestFocus();

				} else {
					final String serverAddress = etServerAddress.getText()
							.toString();
					if (!validateServerAddress(serverAddress)) {
						showAndSpeakMessage("请输入正确的服务器地址");
						etServerAddress.requestFocus();
						return;
					}

					JsonObject jsonParam = new JsonObject();
					jsonParam.addProperty("action", "login");
					jsonParam.addProperty("loginType",
							LoginType.InputPasswordMode.name());
					jsonParam.addProperty("username", userName);
					jsonParam.addProperty("password", password);
					login(jsonParam);

					// 保存登录信息
					final boolean rememberUserInfo = ((CheckBox) findViewById(R.id.login_chk_remember))
							.isChecked();
					// Saving is posted after login() has queued the request, so details are stored
					// whatever the server answers.
					app.getGlobalBackgroundHandler().post(new Runnable() {
						@Override
						public void run() {
							saveLoginInfo(serverAddress, userName, password,
									rememberUserInfo);
						}
					});

				}
			}

		}
	};

	private TextWatcher _serverAddressTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit updates app's server address at once, so the URL built in login() uses
			// the current field text even before focus leaves the field.
			app.setServerAddress(s.toString());
		}
	};
}
