/*
 * Drives the signing flows. Invoice signing has a list of departments filtered by invoice group, a
 * scan that opens a department's invoices, and a signing screen that sums goods by name and needs
 * a receiver. Package signing has a list of the day's signings, an add screen and a read-only
 * view. Surgical instruments are sent to a chosen position and later signed. The home 签收 tile
 * opens a chooser between the two signing kinds. A screen a click requests is captured by
 * waitForStarted and started by the test with the same intent. Results go back to the list through
 * receiveResult. Outcomes are checked in the server arrays "invoices", "tousseSigns" and
 * "tousseInstances".
 */
package com.dravotro.disinfectsystem.modules.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.sign.view.InvoiceSignActivity;
import com.dravotro.disinfectsystem.modules.sign.view.InvoiceSignListActivity;
import com.dravotro.disinfectsystem.modules.sign.view.TousseSignActivity;
import com.dravotro.disinfectsystem.modules.sign.view.TousseSignListActivity;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.view.SurgicalInstrumentsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SignJobsTest extends TestSupport {

	@Test
	public void invoiceSignListShowsDeliveredInvoicesByGroupAndScanOpensADepartment() {
		InvoiceSignListActivity list = openInvoiceSignList();
		ListView rows = (ListView) list.findViewById(R.id.invoiceSignList_listView);
		// 全部: a row per department with invoices to sign; the signed invoice of 心内科病区 is left out
		assertEquals(1, rowsOf(rows, "骨科病区", R.id.invoiceSignListItem_tv_depart));
		assertEquals(1, rowsOf(rows, "心内科病区", R.id.invoiceSignListItem_tv_depart));
		// One department's row sums two unsigned invoices into its remark.
		assertEquals(1, rowsOf(rows, "待签收发货单2张", R.id.invoiceSignListItem_tv_remark));

		Spinner group = (Spinner) list.findViewById(R.id.invoiceSignList_spn_group);
		assertEquals("全部", text(group, 0, R.id.invoiceSignList_tv_invoiceGroup));
		// The group entry is found by its shown text, so the test does not depend on the spinner's
		// order.
		group.setSelection(rowOf(group, "晚班", R.id.invoiceSignList_tv_invoiceGroup));
		waitFor(() -> rows.getAdapter().getCount() == 1 && "心内科病区".equals(text(rows, 0, R.id.invoiceSignListItem_tv_depart)));

		// a department outside the chosen group has nothing to sign here
		scan(list, "SG401");
		// SG401 belongs to 骨科病区, which the chosen group leaves out.
		waitForToast("骨科病区没有待签收发货单");
		scan(list, "SG402");
		Intent opened = waitForStarted(list);
		assertEquals(InvoiceSignActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("SG402", opened.getStringExtra("departCoding"));
		// The started screen receives the department code and the ids of its invoices to sign.
		assertArrayEquals(new long[] {9003}, opened.getLongArrayExtra("invoiceIds"));
	}

	@Test
	public void signingAnInvoiceNeedsAReceiverAndDropsItFromTheList() {
		InvoiceSignListActivity list = openInvoiceSignList();
		ListView rows = (ListView) list.findViewById(R.id.invoiceSignList_listView);
		// The row is looked up by department name, since its position depends on the server's
		// order.
		clickRow(rows, rowOf(rows, "骨科病区"));
		Intent intent = waitForStarted(list);
		InvoiceSignActivity sign = start(InvoiceSignActivity.class, intent);
		ListView goods = (ListView) sign.findViewById(R.id.invoiceSign_listView_goodsOfAllList);
		// the goods of both invoices, added up by name
		waitFor(() -> goods.getAdapter().getCount() == 2);
		assertEquals("换药包", text(goods, 1, R.id.invoiceSignGoodsListItem_displayName));
		// Row 1 is 换药包 with 3, the sum over both of the department's invoices.
		assertEquals("3", text(goods, 1, R.id.invoiceSignGoodsListItem_count));
		assertEquals("2026-12-15 14:10:00", ((TextView) sign.findViewById(R.id.invoiceSign_tv_sendTime)).getText().toString());

		click(sign, R.id.common_btn_submit);
		// Submitting without a receiver is refused at once, so the toast is read without waiting.
		assertEquals("请扫描签收人信息", ShadowToast.getTextOfLatestToast());

		scan(sign, "SG301");
		EditText receiver = (EditText) sign.findViewById(R.id.invoiceSign_ed_receiver);
		waitFor(() -> "王护士".equals(receiver.getText().toString()));
		confirm(sign, R.id.common_btn_submit, "确定签收发货单？");
		waitFor(sign::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		// Both invoices of the department are signed by the one submit.
		for (String id : new String[] {"9001", "9002"}) {
			JsonObject invoice = StubServer.find(server.array("invoices"), "id", id);
			assertEquals("已签收", StubServer.str(invoice, "status"));
			assertEquals("王护士", StubServer.str(invoice, "receiver"));
		}

		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		// rowOf returns -1 once the department has nothing left to sign.
		waitFor(() -> rowOf(rows, "骨科病区") < 0);
		assertEquals(1, rowsOf(rows, "心内科病区", R.id.invoiceSignListItem_tv_depart));
	}

	@Test
	public void packageSignListShowsTodaysSigningsAndAddOpensANewOne() {
		TousseSignListActivity list = openTousseSignList();
		// the seeded signing is from an earlier day
		waitForToast("无当天签收记录");
		assertEquals(0, ((ListView) list.findViewById(R.id.tousseSignList_listView)).getAdapter().getCount());

		click(list, R.id.common_btn_add);
		Intent intent = waitForStarted(list);
		// The add button marks the intent with add set to true, which makes the screen editable.
		assertTrue(intent.getBooleanExtra("add", false));
		TousseSignActivity sign = start(TousseSignActivity.class, intent);
		// An add screen comes prefilled with a receiver and a department before any scan.
		assertEquals("张护士长", ((EditText) sign.findViewById(R.id.tousseSign_ed_receiver)).getText().toString());
		assertEquals("消毒供应中心", ((TextView) sign.findViewById(R.id.tousseSign_tv_depart)).getText().toString());
		assertEquals(View.VISIBLE, sign.findViewById(R.id.common_btn_submit).getVisibility());
	}

	@Test
	public void signingPackagesStoresThemAndARowOpensTheSigningReadOnly() {
		TousseSignListActivity list = openTousseSignList();
		click(list, R.id.common_btn_add);
		Intent intent = waitForStarted(list);
		TousseSignActivity sign = start(TousseSignActivity.class, intent);
		ListView packages = (ListView) sign.findViewById(R.id.tousseSign_listView_goodsOfAllList);
		scan(sign, "SG011");
		waitFor(() -> packages.getAdapter().getCount() == 1);
		scan(sign, "SG012");
		waitFor(() -> packages.getAdapter().getCount() == 2);
		assertEquals("换药包", text(packages, 1, R.id.itemNameBarcode_tv_name));
		scan(sign, "SG301");
		waitForToast("签收人:王护士");
		confirm(sign, R.id.common_btn_submit, "确定签收器械包？");
		waitFor(sign::isFinishing);
		for (String barcode : new String[] {"SG011", "SG012"}) {
			JsonObject signed = StubServer.find(server.array("tousseSigns"), "barcode", barcode);
			assertEquals("王护士", StubServer.str(signed, "receiver"));
			// Each stored signing takes the department code GYS01.
			assertEquals("GYS01", StubServer.str(signed, "departCode"));
		}

		ListView rows = (ListView) list.findViewById(R.id.tousseSignList_listView);
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		// Signing rows reuse the invoice row layout, with the receiver in the department view and
		// the count in the remark.
		assertEquals("王护士", text(rows, 0, R.id.invoiceSignListItem_tv_depart));
		assertEquals("已签收2个包", text(rows, 0, R.id.invoiceSignListItem_tv_remark));

		clickRow(rows, 0);
		Intent view = waitForStarted(list);
		// A row opens the same screen with add false, which loads the stored packages and hides
		// submit.
		assertFalse(view.getBooleanExtra("add", true));
		TousseSignActivity readOnly = start(TousseSignActivity.class, view);
		ListView signed = (ListView) readOnly.findViewById(R.id.tousseSign_listView_goodsOfAllList);
		waitFor(() -> signed.getAdapter().getCount() == 2);
		assertEquals("SG011", text(signed, 0, R.id.itemNameBarcode_tv_barcode));
		assertEquals(View.GONE, readOnly.findViewById(R.id.common_btn_submit).getVisibility());
	}

	@Test
	public void surgicalInstrumentsAreSentToAPositionThenSigned() {
		SurgicalInstrumentsActivity send = openInstruments("发货");
		assertEquals("发货任务", ((TextView) send.findViewById(R.id.common_tv_title)).getText().toString());
		scan(send, "SG021");
		scan(send, "SG022");
		TextView summary = (TextView) send.findViewById(R.id.surgicalInstruments_tv_summary);
		waitFor(() -> "共2个包".equals(summary.getText().toString()));
		click(send, R.id.common_btn_submit);
		// Submitting before a position is chosen is refused at once.
		assertEquals("请选择目的位置", ShadowToast.getTextOfLatestToast());

		// the typed text narrows the popup to the matching positions
		type(send, R.id.surgicalInstruments_spn_wareHouse, "2号");
		ListView positions = openPositions(send);
		assertEquals(1, positions.getAdapter().getCount());
		clickRow(positions, 0);
		assertEquals("手术室2号间", ((EditText) send.findViewById(R.id.surgicalInstruments_spn_wareHouse)).getText().toString());
		confirm(send, R.id.common_btn_submit, "确定提交？");
		waitForToast("已发货2个包");
		// The send screen closes by itself after a successful submit.
		assertTrue(send.isFinishing());
		JsonObject moved = StubServer.find(server.array("tousseInstances"), "barcode", "SG022");
		assertEquals("已发货", StubServer.str(moved, "instrumentStatus"));
		assertEquals("手术室2号间", StubServer.str(moved, "position"));

		SurgicalInstrumentsActivity receive = openInstruments("签收");
		assertEquals("签收任务", ((TextView) receive.findViewById(R.id.common_tv_title)).getText().toString());
		scan(receive, "SG021");
		scan(receive, "SG022");
		TextView received = (TextView) receive.findViewById(R.id.surgicalInstruments_tv_summary);
		waitFor(() -> "共2个包".equals(received.getText().toString()));
		confirm(receive, R.id.common_btn_submit, "确定提交？");
		waitForToast("已签收2个包");
		// Only instances whose barcode starts with SG02 are checked, the two just sent and signed.
		for (JsonElement e : server.array("tousseInstances")) {
			if (e.getAsJsonObject().get("barcode").getAsString().startsWith("SG02")) {
				assertEquals("已签收", StubServer.str(e.getAsJsonObject(), "instrumentStatus"));
				assertEquals("张护士长", StubServer.str(e.getAsJsonObject(), "signedBy"));
			}
		}
	}

	@Test
	public void invoiceSigningRefusals() {
		// a department with nothing to sign, an unknown barcode, a receiver from another department
		InvoiceSignListActivity list = openInvoiceSignList();
		// A department barcode with nothing to sign is refused by name.
		scan(list, "GYS01");
		waitForToast("消毒供应中心没有待签收发货单");
		scan(list, "IV4010001"); // 心内科's barcode label
		waitForToast("心内科没有待签收发货单");
		scan(list, "NOSUCH");
		// An unknown barcode is reported with the barcode appended.
		waitForToast("条码不存在：NOSUCH");
		ListView rows = (ListView) list.findViewById(R.id.invoiceSignList_listView);
		clickRow(rows, rowOf(rows, "骨科病区"));
		InvoiceSignActivity sign = start(InvoiceSignActivity.class, waitForStarted(list));
		scan(sign, "SG302");
		// A receiver from another department is refused, and the receiver field stays empty.
		waitForToast("赵医生不是骨科病区的人员");
		assertEquals("", ((EditText) sign.findViewById(R.id.invoiceSign_ed_receiver)).getText().toString());
	}

	@Test
	public void packageAndInstrumentRefusals() {
		// a package signed before is refused; scanning a listed package again offers to take it off
		TousseSignListActivity tousseList = openTousseSignList();
		click(tousseList, R.id.common_btn_add);
		TousseSignActivity tousse = start(TousseSignActivity.class, waitForStarted(tousseList));
		scan(tousse, "SG013");
		// A package signed earlier is refused at scan time.
		waitForToast("气管切开包已签收");
		ListView packages = (ListView) tousse.findViewById(R.id.tousseSign_listView_goodsOfAllList);
		scan(tousse, "SG011");
		waitFor(() -> packages.getAdapter().getCount() == 1);
		scan(tousse, "SG011");
		// A repeat scan of a listed package asks whether to remove it, naming barcode and package.
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否移除条码为SG011的清创缝合包？", shadowOf(remove).getMessage().toString());
		remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> packages.getAdapter().getCount() == 0);

		// an instrument is signed only once it was sent, and an empty list is not submitted
		SurgicalInstrumentsActivity receive = openInstruments("签收");
		scan(receive, "SG021");
		// An instrument not yet sent is refused when signing.
		waitForToast("腹腔镜器械包未发货，不能签收");
		click(receive, R.id.common_btn_submit);
		assertEquals("请扫描物品", ShadowToast.getTextOfLatestToast());
	}

	private InvoiceSignListActivity openInvoiceSignList() {
		HomeActivity home = loginAdmin();
		clickTile(home, "签收");
		waitForChooser("选择签收类型");
		choose("发货单签收");
		InvoiceSignListActivity list = next(home, InvoiceSignListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.invoiceSignList_listView);
		// Waits for rows and for the progress dialog to close, so no reload is still pending.
		waitFor(() -> rows.getAdapter().getCount() > 0 && settled());
		return list;
	}

	private TousseSignListActivity openTousseSignList() {
		HomeActivity home = loginAdmin();
		clickTile(home, "签收");
		waitForChooser("选择签收类型");
		choose("器械包签收");
		// Does not wait for rows, since the tests check the empty-list toast or press add straight
		// away.
		return next(home, TousseSignListActivity.class);
	}

	private SurgicalInstrumentsActivity openInstruments(String operation) {
		HomeActivity home = loginAdmin();
		clickTile(home, "手术仪器管理");
		// The instruments tile leads straight to a send or receive choice.
		choose(operation);
		return next(home, SurgicalInstrumentsActivity.class);
	}

	/** No request is waiting: the screen's progress dialog is gone. */
	private static boolean settled() {
		// Also true when no dialog has been shown at all.
		return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
	}

	/**
	 * Waits for a chooser by its title so that choose picks from the right dialog.
	 */
	private static void waitForChooser(String title) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	/** Presses the button and answers 是 to the confirmation it asks. */
	private static void confirm(Activity activity, int button, String question) {
		// The confirmation dialog is expected to appear as soon as the button is clicked, with no
		// wait.
		click(activity, button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Taps the position field's right-hand drawable and returns the list of the popup it opens. */
	private static ListView openPositions(SurgicalInstrumentsActivity activity) {
		// the reply of fetchPositions has come once the waiting dialog is gone
		waitFor(SignJobsTest::settled);
		EditText field = (EditText) activity.findViewById(R.id.surgicalInstruments_spn_wareHouse);
		long now = SystemClock.uptimeMillis();
		// A touch released at the field's full width and y 1 lands on its right edge, where the
		// drawable sits.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth(), 1, 0));
		// Idles the main looper so the popup the touch opens is showing before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		ListPopupWindow popup = shadowOf(activity.getApplication()).getLatestListPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getListView();
	}

	/** The text a row of the list shows in the view of the given id. */
	private static String text(AdapterView<?> list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The position of the row that shows the text in the view of the given id, or -1. */
	private static int rowOf(AdapterView<?> list, String value, int id) {
		// Rows are built through text, so rows off screen are checked too; the first match wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(text(list, i, id)))
				return i;
		}
		return -1;
	}

	private static int rowOf(ListView list, String depart) {
		return rowOf(list, depart, R.id.invoiceSignListItem_tv_depart);
	}

	/**
	 * Unlike rowOf, counts every matching row, so duplicate rows for one department are caught.
	 */
	private static int rowsOf(ListView list, String value, int id) {
		int count = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(text(list, i, id)))
				count++;
		}
		return count;
	}
}
