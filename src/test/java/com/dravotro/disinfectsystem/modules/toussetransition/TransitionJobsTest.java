/*
 * Tests the pre-recycle transition screens against the stub server: the list of waiting forms, the
 * two edit-screen variants and the add screen. openList writes prepareRecycleVersion 2 and the
 * chosen tousseTransitionVersion into the server config before logging in, and the tests open a
 * different edit screen for each version. openForm taps form 9001 and waits for its two item rows.
 * Submitting goes through submit, which confirms the dialog and requires the screen to finish with
 * RESULT_OK. The stored form in "recyclingApplicationForms" is then inspected.
 */
package com.dravotro.disinfectsystem.modules.toussetransition;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.recycle.model.RecyclingApplicationForm;
import com.dravotro.disinfectsystem.modules.toussetransition.view.AddTransitionApplicationActivity;
import com.dravotro.disinfectsystem.modules.toussetransition.view.ModifyTransitionApplicationActivity;
import com.dravotro.disinfectsystem.modules.toussetransition.view.ModifyTransitionApplicationActivityVersion2;
import com.dravotro.disinfectsystem.modules.toussetransition.view.WaitTransitionApplicationListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class TransitionJobsTest extends TestSupport {

	@Test
	public void listShowsFormsByGroupAndAScannedBarcodeOpensItsForm() {
		WaitTransitionApplicationListActivity list = openList(1);
		ListView rows = list.findViewById(R.id.tousseRecyclingRecordList_listView);
		// ids lists the form ids in adapter order. 9003 comes first, so the list is not sorted by
		// id.
		assertEquals("9003 9001 9002", ids(rows));
		// With transition version 1 the add button is hidden, so the add test opens the list with
		// version 2.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.common_btn_add).getVisibility());
		Spinner groups = list.findViewById(R.id.tousseRecyclingRecordList_spn_group);
		// Group position 2 leaves only form 9002, and position 0 brings back all three.
		groups.setSelection(2);
		waitFor(() -> ids(rows).equals("9002"));
		groups.setSelection(0);
		waitFor(() -> ids(rows).equals("9003 9001 9002"));

		// the ID card of form 9001's laparoscopy set
		scan(list, "RC3020001");
		ModifyTransitionApplicationActivity edit = next(list, ModifyTransitionApplicationActivity.class);
		// The scanned barcode reaches the edit screen as the "barcode" extra, and that pack's row
		// already shows one scan.
		assertEquals("RC3020001", edit.getIntent().getStringExtra("barcode"));
		ListView items = edit.findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
		waitFor(() -> items.getAdapter().getCount() == 2 && text(row(items, 1), R.id.tousseRecyclingForm_tv_scanCount).equals("1"));
		// The field is looked up from the content root because text takes a View.
		assertEquals("王五", text(edit.findViewById(android.R.id.content), R.id.tousseRecyclingRecord_ed_patientName));
	}

	@Test
	public void versionOneScreenScansTwoPackagesDropsARowAndSubmits() {
		ModifyTransitionApplicationActivity edit = openForm(1, ModifyTransitionApplicationActivity.class);
		ListView items = edit.findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
		scan(edit, "RC1010001");
		waitFor(() -> text(row(items, 0), R.id.tousseRecyclingForm_tv_scanCount).equals("1"));
		scan(edit, "RC1010002");
		waitFor(() -> text(row(items, 0), R.id.tousseRecyclingForm_tv_scanCount).equals("2"));
		// After both packs of the two-pack item are scanned, the unscanned count falls to 0.
		assertEquals("0", text(row(items, 0), R.id.tousseRecyclingForm_ed_unscanCount));

		// swipe the laparoscopy set's row open and delete it
		row(items, 1).findViewById(R.id.tv_left).performClick();
		yes("是否要移除腹腔镜器械包");
		waitFor(() -> items.getAdapter().getCount() == 1);

		submit(edit);
		JsonArray stored = form("9001").getAsJsonArray("items");
		JsonObject suture = stored.get(0).getAsJsonObject();
		assertEquals(2, suture.get("scanedAmount").getAsInt());
		assertEquals(2, suture.get("prepareRecycleAmount").getAsInt());
		// Barcodes are stored newest first.
		assertEquals("[\"RC1010002\",\"RC1010001\"]", barcodes(suture));
		// The deleted row stays on the server with prepareRecycleAmount 0 instead of disappearing.
		assertEquals(0, stored.get(1).getAsJsonObject().get("prepareRecycleAmount").getAsInt());
		assertEquals(1, form("9001").get("isPrepareRecycled").getAsInt());
	}

	@Test
	public void rescanRemovesTheBarcodeAndUnknownOrAllZeroAreRefused() {
		ModifyTransitionApplicationActivity edit = openForm(1, ModifyTransitionApplicationActivity.class);
		ListView items = edit.findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
		scan(edit, "RC1010001");
		waitFor(() -> text(row(items, 0), R.id.tousseRecyclingForm_tv_scanCount).equals("1"));
		scan(edit, "RC1010001");
		// A second scan of the same barcode asks to remove it. Confirming returns the scan count
		// to 0 and the unscanned count to 2.
		yes("是否移除[清创缝合包]？");
		waitFor(() -> text(row(items, 0), R.id.tousseRecyclingForm_tv_scanCount).equals("0"));
		assertEquals("2", text(row(items, 0), R.id.tousseRecyclingForm_ed_unscanCount));

		scan(edit, "RC1999999");
		waitForToast("条码不存在：RC1999999");
		((EditText) row(items, 0).findViewById(R.id.tousseRecyclingForm_ed_unscanCount)).setText("0");
		((EditText) row(items, 1).findViewById(R.id.tousseRecyclingForm_ed_unscanCount)).setText("0");
		click(edit, R.id.common_btn_submit);
		waitForToast("回收数量不能全部都是0");
		assertEquals(0, form("9001").get("isPrepareRecycled").getAsInt());
	}

	@Test
	public void versionTwoScreenTakesCountsAndUrgencyAndRefusesACountBelowTheScans() {
		ModifyTransitionApplicationActivityVersion2 edit = openForm(2, ModifyTransitionApplicationActivityVersion2.class);
		ListView items = edit.findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
		prepare(items, 0, "2");
		prepare(items, 1, "1");
		((Spinner) row(items, 0).findViewById(R.id.tousseRecyclingForm_spn_urgentLevel)).setSelection(1);
		scan(edit, "RC1010001");
		waitForToast("清创缝合包,条码为RC1010001");

		// A count of 0 is below the one scanned pack and is refused. A count of 1 equals the
		// scans, passes, and leaves 0 unscanned.
		prepare(items, 0, "0");
		click(edit, R.id.common_btn_submit);
		waitForToast("清创缝合包的回收数量小于已经扫描的包数量,请先移除已扫条码");

		prepare(items, 0, "1");
		submit(edit);
		JsonArray stored = form("9001").getAsJsonArray("items");
		JsonObject suture = stored.get(0).getAsJsonObject();
		assertEquals(1, suture.get("prepareRecycleAmount").getAsInt());
		assertEquals(1, suture.get("scanedAmount").getAsInt());
		assertEquals(0, suture.get("unscanedAmount").getAsInt());
		assertEquals("加急", suture.get("urgentLevel").getAsString());
		assertEquals("[\"RC1010001\"]", barcodes(suture));
		assertEquals(1, stored.get(1).getAsJsonObject().get("prepareRecycleAmount").getAsInt());
		assertEquals("普通", stored.get(1).getAsJsonObject().get("urgentLevel").getAsString());
	}

	@Test
	public void newApplicationTakesTheScannedDepartmentAndPackages() {
		WaitTransitionApplicationListActivity list = openList(2);
		click(list, R.id.common_btn_add);
		AddTransitionApplicationActivity add = next(list, AddTransitionApplicationActivity.class);
		ListView items = add.findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
		waitFor(() -> items.getAdapter() != null);
		// Submitting before any department has been scanned is refused.
		click(add, R.id.common_btn_submit);
		waitForToast("请扫描申请科室条码");

		scan(add, "RC4010001");
		// The department scan fills the department field, and the server later stores its
		// departCode too.
		waitFor(() -> text(add.findViewById(android.R.id.content), R.id.tousseRecyclingRecord_ed_department).equals("骨科病区"));
		scan(add, "RC1030001");
		// The first pack of a definition adds a row. A second pack of the same definition is
		// counted in that row, so the list stays at one row.
		waitFor(() -> items.getAdapter().getCount() == 1);
		scan(add, "RC1030002");
		waitForToast("换药包,条码为RC1030002");
		submit(add);

		JsonArray forms = server.state.getAsJsonArray("recyclingApplicationForms");
		// The new form is appended after the three forms the server starts with.
		assertEquals(4, forms.size());
		JsonObject created = forms.get(3).getAsJsonObject();
		assertEquals("骨科病区", created.get("department").getAsString());
		assertEquals("RCGK01", created.get("departCode").getAsString());
		assertEquals("张护士长", created.get("applicant").getAsString());
		JsonObject dressing = created.getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals("103", dressing.get("tousseDefineId").getAsString());
		assertEquals(2, dressing.get("scanedAmount").getAsInt());
		assertEquals("[\"RC1030002\",\"RC1030001\"]", barcodes(dressing));
	}

	/** Home's 预回收 tile under the version 2 pre-recycle config, with the given transition screen version. */
	private WaitTransitionApplicationListActivity openList(int transitionVersion) {
		// Both values are in the server's config before login and navigation start.
		server.state.getAsJsonObject("config").addProperty("prepareRecycleVersion", 2);
		server.state.getAsJsonObject("config").addProperty("tousseTransitionVersion", transitionVersion);
		HomeActivity home = loginAdmin();
		clickTile(home, "预回收");
		WaitTransitionApplicationListActivity list = next(home, WaitTransitionApplicationListActivity.class);
		ListView rows = list.findViewById(R.id.tousseRecyclingRecordList_listView);
		// the list and the add button's config have both come back
		waitFor(() -> rows.getAdapter().getCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/** Taps form 9001 and waits for its two packages. */
	private <T extends Activity> T openForm(int transitionVersion, Class<T> screen) {
		WaitTransitionApplicationListActivity list = openList(transitionVersion);
		// Row 1 is form 9001 in the list's default order.
		clickRow(list.findViewById(R.id.tousseRecyclingRecordList_listView), 1);
		T edit = next(list, screen);
		waitFor(() -> {
			ListView items = edit.findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
			return items.getAdapter() != null && items.getAdapter().getCount() == 2;
		});
		return edit;
	}

	private void submit(Activity edit) {
		click(edit, R.id.common_btn_submit);
		yes("确定提交待回收申请单？");
		waitFor(edit::isFinishing);
		// Checking the result code makes a screen that finishes without success fail the test.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	private static void yes(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert is checked, so the expected dialog must be the most recent one.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void prepare(ListView items, int position, String count) {
		((EditText) row(items, position).findViewById(R.id.tousseRecyclingForm_ed_prepareRecycleCount)).setText(count);
	}

	/** A row of the list, scrolled into view. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		waitFor(() -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position);
		// getChildAt counts only visible children, so the index is offset by the first visible
		// position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private JsonObject form(String id) {
		return StubServer.find(server.state.getAsJsonArray("recyclingApplicationForms"), "id", id);
	}

	private static String barcodes(JsonObject item) {
		JsonArray codes = new JsonArray();
		// Each stored entry is reduced to its tousseBarcode value, which gives strings like
		// ["RC1010002","RC1010001"].
		item.getAsJsonArray("tousseBarcodes").forEach(b -> codes.add(b.getAsJsonObject().get("tousseBarcode")));
		return codes.toString();
	}

	private static String ids(ListView rows) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : " ").append(((RecyclingApplicationForm) rows.getAdapter().getItem(i)).getId());
		return s.toString();
	}
}
