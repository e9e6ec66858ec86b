/*
 * Drives the home screen with Robolectric after an admin login through the shared test support. At
 * start-up the app must take the server's clock and speak a welcome once the speech engine reports
 * success. The sterilizer-group chooser must then list two groups, and the about text must open
 * settings only on its twentieth tap. Ticking two delivery settings must turn the delivery tile
 * from a direct jump to the plan list into a three-entry chooser. The tick helper clicks the
 * settings row at the preference's order, so it relies on that order matching the row's position.
 */
package com.dravotro.disinfectsystem.modules.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.about.view.AboutActivity;
import com.dravotro.disinfectsystem.modules.custominvoice.view.CustomInvoiceActivity;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.setting.view.SettingActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class HomeJobsTest extends TestSupport {

	@Test
	public void startUpTakesServerTimeAndSterilizerGroupsAndSpeaksTheWelcome() {
		// Declared before login so that the Chinese locale is already available to the speech
		// engine created during start-up.
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		HomeActivity home = loginAdmin();
		DisinfectsystemApp app = (DisinfectsystemApp) home.getApplication();
		// the seeded server clock runs 90 minutes ahead
		waitFor(() -> Math.abs(app.getNowServerTime_Date().getTime() - System.currentTimeMillis() - 90 * 60000L) < 60000);
		// the device's speech engine reports that it is ready
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow engine does not call the init listener by itself, so the test fires it with
		// SUCCESS before it reads the spoken text.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("欢迎您,消毒供应中心的张护士长", tts.getLastSpokenText());

		// the sterilizer groups have come when the waiting dialog closes
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Clicked only after the waiting dialog has closed, so the chooser is built from the
		// groups that have already been loaded.
		clickTile(home, "灭菌记录");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择灭菌炉分组", shadowOf(chooser).getTitle().toString());
		assertEquals(2, chooser.getListView().getAdapter().getCount());
	}

	@Test
	public void aboutShowsTheVersionAndTwentyTapsOpenSettings() {
		HomeActivity home = loginAdmin();
		clickTile(home, "关于");
		AboutActivity about = next(home, AboutActivity.class);
		// A positive height shows that the cancel button was laid out on screen, not merely
		// present in the layout.
		assertTrue(about.findViewById(R.id.common_btn_cancle).getHeight() > 0);
		TextView text = (TextView) about.findViewById(R.id.about_tv_textContent);
		assertTrue(text.getText().toString().startsWith("软件版本1.0"));
		// Nineteen taps must start nothing, which the next assertion checks, and the twentieth tap
		// then opens SettingActivity.
		for (int i = 0; i < 19; i++)
			text.performClick();
		assertEquals(null, shadowOf(about).getNextStartedActivity());
		text.performClick();
		next(about, SettingActivity.class);
	}

	@Test
	public void settingsAddDeliveryTypesToTheChooser() {
		HomeActivity home = loginAdmin();
		clickTile(home, "发货任务");
		// with no delivery settings the plan list opens at once
		assertEquals("com.dravotro.disinfectsystem.modules.invoice.view.InvoicePlanListActivity",
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Settings runs as its own activity in the same application, so the ticks write the shared
		// preferences that the still-open home screen reads on its next tile click.
		SettingActivity settings = start(SettingActivity.class);
		// tick picks rows by position, so this count of six guards the row layout it relies on.
		assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
		tick(settings, R.string.ConfigKey_Invoice_OperationReservation);
		tick(settings, R.string.ConfigKey_Invoice_CustomInvoice);

		clickTile(home, "发货任务");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择发货类型", shadowOf(chooser).getTitle().toString());
		// Two ticked settings give a three-entry chooser, one of whose entries is the 自定义发货 picked
		// below.
		assertEquals(3, chooser.getListView().getAdapter().getCount());
		choose("自定义发货");
		assertEquals(CustomInvoiceActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Ticks a check box of the settings screen as a user does, by its row. */
	@SuppressWarnings("deprecation")
	private static void tick(PreferenceActivity settings, int keyId) {
		// Finds the preference by the key string behind the resource id, then clicks the list row
		// at the preference's order; this works only while that order equals its row position.
		CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(settings.getString(keyId));
		ListView list = settings.getListView();
		clickRow(list, preference.getOrder());
		// Confirms that the click toggled this box, so a wrong row fails here rather than later at
		// the chooser.
		assertTrue(preference.isChecked());
	}
}
