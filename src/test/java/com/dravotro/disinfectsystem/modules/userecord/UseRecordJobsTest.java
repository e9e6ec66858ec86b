/*
 * Drives the use-record screens under Robolectric against a stub server, checking both what each
 * screen shows and what the server's JSON state holds afterwards. Each test starts from openList,
 * which logs in, opens the 使用记录 tile and waits for the four seeded rows. Rows are then addressed
 * by position in the newest-first order given in the class comment. The record and instance
 * helpers read the server's arrays back by id or barcode, so assertions see stored data and not
 * only the UI. Screens reached from the list come from next, and returnOk hands their result back
 * so the list reloads. Tests that change server config do so before openList, so the screens load
 * the changed config.
 */
package com.dravotro.disinfectsystem.modules.userecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.userecord.view.AddUseRecordActivity;
import com.dravotro.disinfectsystem.modules.userecord.view.ModifyUseRecordActivity;
import com.dravotro.disinfectsystem.modules.userecord.view.UseRecordListActivity;
import com.dravotro.disinfectsystem.modules.userecord.view.ViewUseRecordActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Rows of the seeded list, newest first: 1104 未审核, 1103 已申请, 1102 已审核, 1101 未审核. */
public class UseRecordJobsTest extends TestSupport {

	/**
	 * The row's status picks the screen it opens: position 3 (1101, 未审核) opens the modify screen,
	 * while 1102 (已审核) and 1103 (已申请) open the read-only view. The id travels as the useRecordId
	 * long extra, and the default of -1 makes a missing extra fail the assertion.
	 */
	@Test
	public void listShowsEachStatusAndATapOpensModifyOrView() {
		UseRecordListActivity list = openList();
		ListView rows = rows(list);
		assertEquals("状态:已申请", text(rows, 1, R.id.useRecordListItem_tv_state));
		assertEquals("诊疗号:Z1103", text(rows, 1, R.id.useRecordListItem_tv_treatmentNum));
		assertEquals("状态:未审核", text(rows, 3, R.id.useRecordListItem_tv_state));
		assertEquals("年龄:60", text(rows, 3, R.id.useRecordListItem_tv_patientAge));
		assertEquals("录入时间:2026-03-01 09:00:00", text(rows, 3, R.id.useRecordListItem_tv_enteringTime));

		clickRow(rows, 3);
		Intent modify = waitForStarted(list);
		assertEquals(ModifyUseRecordActivity.class.getName(), modify.getComponent().getClassName());
		assertEquals(1101L, modify.getLongExtra("useRecordId", -1));
		clickRow(rows, 2);
		assertEquals(ViewUseRecordActivity.class.getName(), waitForStarted(list).getComponent().getClassName());
		clickRow(rows, 1);
		Intent view = waitForStarted(list);
		assertEquals(ViewUseRecordActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(1103L, view.getLongExtra("useRecordId", -1));
	}

	@Test
	public void addingARecordFindsThePatientAndStoresTwoPackages() {
		UseRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddUseRecordActivity add = next(list, AddUseRecordActivity.class);
		// The package list's adapter is set only once the screen has loaded, so waiting for it
		// keeps later getCount calls from running on a null adapter.
		waitFor(() -> packages(add).getAdapter() != null);
		assertEquals("录入使用记录", ((TextView) add.findViewById(R.id.common_tv_title)).getText().toString());

		// the treatment number takes a lower-case j from the keyboard; leaving the field finds the patient
		EditText number = (EditText) add.findViewById(R.id.useRecord_ed_treatmentNum);
		number.requestFocus();
		// Committing through an InputConnection feeds the text the way a soft keyboard would,
		// rather than setting it directly, so the assertion below checks what the field keeps
		// after keyboard input.
		number.onCreateInputConnection(new EditorInfo()).commitText("URj0501", 1);
		assertEquals("URj0501", number.getText().toString());
		add.findViewById(R.id.useRecord_ed_patientName).requestFocus();
		waitForToast("病人:赵六");
		assertEquals("45", field(add, R.id.useRecord_ed_patientAge));

		scan(add, "UR001");
		waitFor(() -> packages(add).getAdapter().getCount() == 1);
		scan(add, "UR002");
		waitFor(() -> packages(add).getAdapter().getCount() == 2);
		// the same package again is not added: the screen offers to take it out instead
		scan(add, "UR001");
		// The latest dialog is the removal prompt for the repeated barcode. Pressing the negative
		// button keeps the package, so the count stays at 2.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否移除条码为UR001的清创缝合包？", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, packages(add).getAdapter().getCount());
		// the second package was not used
		row(packages(add), 1).findViewById(R.id.useRecord_chk_tousseItem_actualUsed).performClick();

		submit(add);
		// The new record is looked up as 1105, the id after the seeded 1101–1104.
		JsonObject record = record(1105);
		assertEquals("赵六", record.get("patientName").getAsString());
		assertEquals("URj0501", record.get("treatmentNum").getAsString());
		assertEquals("未审核", record.get("status").getAsString());
		assertEquals("GYS01", record.get("departCoding").getAsString());
		// Packages are stored in scan order. UR001 keeps its default 是, while UR002, whose used
		// box was clicked, is stored as 否.
		assertEquals("[{\"barcode\":\"UR001\",\"actualUsed\":\"是\",\"tousseName\":\"清创缝合包\"},"
				+ "{\"barcode\":\"UR002\",\"actualUsed\":\"否\",\"tousseName\":\"换药包\"}]",
				record.get("tousseInstanceList").toString());
		returnOk(list, add);
		// The reload brings five rows, and the new record sorts to position 0 because the list is
		// newest first.
		waitFor(() -> rows(list).getAdapter().getCount() == 5);
		assertEquals("姓名:赵六", text(rows(list), 0, R.id.useRecordListItem_tv_patientName));
	}

	@Test
	public void anUnauditedRecordIsModifiedAndItsTickedPackagesQuickRecycled() {
		UseRecordListActivity list = openList();
		clickRow(rows(list), 3);
		ModifyUseRecordActivity modify = next(list, ModifyUseRecordActivity.class);
		waitFor(() -> "孙七".equals(field(modify, R.id.useRecord_ed_patientName)));
		assertEquals("T1101", field(modify, R.id.useRecord_ed_treatmentNum));
		assertEquals(2, packages(modify).getAdapter().getCount());
		// The operating-room edit and the extra scan must both reach the server: the record keeps
		// 未审核 and now holds three packages.
		type(modify, R.id.useRecord_ed_operationRoom, "5号手术间");
		scan(modify, "UR003");
		waitFor(() -> packages(modify).getAdapter().getCount() == 3);
		submit(modify);
		JsonObject record = record(1101);
		assertEquals("5号手术间", record.get("operationRoom").getAsString());
		assertEquals("未审核", record.get("status").getAsString());
		assertEquals(3, record.getAsJsonArray("tousseInstanceList").size());
		returnOk(list, modify);

		clickRow(rows(list), 3);
		ModifyUseRecordActivity again = next(list, ModifyUseRecordActivity.class);
		waitFor(() -> packages(again).getAdapter() != null && packages(again).getAdapter().getCount() == 3);
		// Only row 0 (UR001) is ticked for quick recycling, so UR002 must keep a null status
		// afterwards.
		row(packages(again), 0).findViewById(R.id.useRecord_chk_quick_recycle).performClick();
		// Clears the toasts recorded so far, so a success toast from the earlier submit cannot
		// satisfy the wait below.
		ShadowToast.reset();
		click(again, R.id.userecord_btn_quickrecycle);
		waitForToast("提交成功");
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("已回收", instance("UR001").get("status").getAsString());
		assertNull(instance("UR002").get("status"));
	}

	@Test
	public void anAuditedRecordIsShownReadOnly() {
		UseRecordListActivity list = openList();
		clickRow(rows(list), 2);
		ViewUseRecordActivity view = next(list, ViewUseRecordActivity.class);
		waitFor(() -> "吴八".equals(field(view, R.id.useRecord_ed_patientName)));
		assertEquals("气管切开术", field(view, R.id.useRecord_ed_operation));
		assertFalse(view.findViewById(R.id.useRecord_ed_patientName).isEnabled());
		assertEquals("返回", ((TextView) view.findViewById(R.id.common_btn_cancle)).getText().toString());
		assertEquals("UR004", ((TextView) row(packages(view), 0).findViewById(R.id.itemNameBarcode_tv_barcode)).getText().toString());
		click(view, R.id.common_btn_cancle);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
	}

	@Test
	public void longPressAuditsThenMakesAnApplication() {
		UseRecordListActivity list = openList();
		assertEquals("查看 修改 删除 审核", longPress(list, 3));
		choose("审核");
		waitFor(() -> "状态:已审核".equals(text(rows(list), 3, R.id.useRecordListItem_tv_state)));
		assertEquals("已审核", record(1101).get("status").getAsString());

		assertEquals("查看 生成申请单", longPress(list, 3));
		choose("生成申请单");
		waitFor(() -> "状态:已申请".equals(text(rows(list), 3, R.id.useRecordListItem_tv_state)));
		assertEquals("已申请", record(1101).get("status").getAsString());
		assertEquals("查看", longPress(list, 3));
	}

	@Test
	public void longPressDeletesAndInTheSecondAuditModeAuditsAndConverts() {
		// The audit mode is set before the list opens. In mode 2 the audit item reads 审核并转换, and
		// it takes the record straight to 已申请.
		server.state.getAsJsonObject("config").addProperty("useRecordAuditMode", 2);
		UseRecordListActivity list = openList();
		assertEquals("查看 修改 删除 审核并转换", longPress(list, 0));
		choose("删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list).getAdapter().getCount() == 3);
		assertNull(record(1104));

		// Deleting 1104 from position 0 shifts the rest up, so 1101 is now at position 2 rather
		// than 3.
		longPress(list, 2);
		choose("审核并转换");
		waitFor(() -> "状态:已申请".equals(text(rows(list), 2, R.id.useRecordListItem_tv_state)));
		assertEquals("已申请", record(1101).get("status").getAsString());
	}

	@Test
	public void submitNeedsNumberNameAndAPackageAndUnknownBarcodesAreRefused() {
		UseRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddUseRecordActivity add = next(list, AddUseRecordActivity.class);
		waitFor(() -> packages(add).getAdapter() != null);
		click(add, R.id.common_btn_submit);
		assertEquals("请输入诊疗号", ShadowToast.getTextOfLatestToast());
		type(add, R.id.useRecord_ed_treatmentNum, "T2001");
		click(add, R.id.common_btn_submit);
		assertEquals("请输入病人姓名", ShadowToast.getTextOfLatestToast());
		type(add, R.id.useRecord_ed_patientName, "王五");
		click(add, R.id.common_btn_submit);
		assertEquals("请添加器械包", ShadowToast.getTextOfLatestToast());
		scan(add, "UR999");
		waitForToast("条码不存在：UR999");
		assertEquals(0, packages(add).getAdapter().getCount());
		assertEquals(4, server.array("useRecords").size());
	}

	@Test
	public void quickRecycleNeedsATickedPackageAndTheServerSwitch() {
		UseRecordListActivity list = openList();
		clickRow(rows(list), 3);
		ModifyUseRecordActivity modify = next(list, ModifyUseRecordActivity.class);
		waitFor(() -> packages(modify).getAdapter() != null && packages(modify).getAdapter().getCount() == 2);
		click(modify, R.id.userecord_btn_quickrecycle);
		assertEquals("请选择要快速回收的器械包", ShadowToast.getTextOfLatestToast());

		// The switch is read when a modify screen opens, so a second screen is opened after the
		// change. With the switch off, both the quick-recycle button and each row's tick box are
		// GONE.
		server.state.getAsJsonObject("config").addProperty("enableQuickRecycleInUseRecordWithPDA", false);
		clickRow(rows(list), 3);
		ModifyUseRecordActivity off = next(list, ModifyUseRecordActivity.class);
		waitFor(() -> packages(off).getAdapter() != null && packages(off).getAdapter().getCount() == 2);
		assertEquals(View.GONE, off.findViewById(R.id.userecord_btn_quickrecycle).getVisibility());
		assertEquals(View.GONE, row(packages(off), 0).findViewById(R.id.useRecord_chk_quick_recycle).getVisibility());
	}

	private UseRecordListActivity openList() {
		HomeActivity home = loginAdmin();
		clickTile(home, "使用记录");
		UseRecordListActivity list = next(home, UseRecordListActivity.class);
		// Every test relies on this count of four rows and on their newest-first order.
		waitFor(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getCount() == 4);
		return list;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.useRecordList_listView);
	}

	private static ListView packages(Activity screen) {
		return (ListView) screen.findViewById(R.id.useRecord_listView_tousse);
	}

	/** A list row as the list draws it. */
	private static View row(ListView list, int position) {
		// Asking the adapter for a view with no convertView builds a fresh row from the adapter's
		// current data, even for a position that is not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static String field(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and returns the items of the context menu that opens. */
	private static String longPress(UseRecordListActivity list, int position) {
		ListView rows = rows(list);
		// getChildAt indexes only the visible children, so the row is scrolled into view first.
		// Its child index is then position minus the first visible position; for example, position
		// 3 with row 1 first visible gives child 2.
		rows.setSelection(position);
		waitFor(() -> rows.getLastVisiblePosition() >= position && rows.getFirstVisiblePosition() <= position);
		rows.showContextMenuForChild(rows.getChildAt(position - rows.getFirstVisiblePosition()));
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		// The titles are joined with a leading space each, and trim removes the first one, so
		// three items give "a b c".
		for (int i = 0; i < items.getCount(); i++)
			titles.append(' ').append(items.getItem(i));
		return titles.toString().trim();
	}

	private static void submit(Activity screen) {
		click(screen, R.id.common_btn_submit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message is checked before the positive button is pressed, so a
		// different dialog would fail here rather than be accepted.
		assertEquals("确定提交使用记录？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** Hands a finished screen's RESULT_OK back to the list, which reloads. */
	private static void returnOk(UseRecordListActivity list, Activity screen) {
		// screen.getIntent() is the intent the list started the screen with, which receiveResult
		// uses to match the pending request.
		shadowOf(list).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
	}

	private JsonObject record(long id) {
		// Ids are compared as strings. A record that is absent comes back as null, which the
		// delete test relies on.
		return StubServer.find(server.array("useRecords"), "id", String.valueOf(id));
	}

	private JsonObject instance(String barcode) {
		JsonArray instances = server.array("tousseInstances");
		return StubServer.find(instances, "barcode", barcode);
	}
}
