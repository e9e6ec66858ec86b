/*
 * Exercises the sterilization-record screens (list, add, re-sterilize and view) end to end under
 * Robolectric. It asserts what the screens show and what the stub server stores in its
 * "sterileRecords", "tousseInstances" and "sterilizers" arrays. Every test starts with openList,
 * which logs in, picks the high-temperature group and waits until three records show and no
 * progress dialog is up. Row helpers find a record by its id rather than by its position, because
 * filters and refreshes change the order. Dialog helpers find an alert by its message, press its
 * positive button and then drain the main looper so the follow-up work runs.
 */
package com.dravotro.disinfectsystem.modules.sterile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.common.model.SimpleInfoVo;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;
import com.dravotro.disinfectsystem.modules.sterile.view.AddSterileRecordActivity;
import com.dravotro.disinfectsystem.modules.sterile.view.ReSterileRecordActivity;
import com.dravotro.disinfectsystem.modules.sterile.view.SterileRecordListActivity;
import com.dravotro.disinfectsystem.modules.sterile.view.ViewSterileRecordActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SterileRecordJobsTest extends TestSupport {

	/**
	 * The sterilizer name the re-sterilize and view screens are expected to show for the records
	 * of the high-temperature group.
	 */
	private static final String HIGH = "1号脉动真空灭菌器";

	@Test
	public void listShowsTodaysRecordsOfTheGroupAndFiltersAndRefreshes() {
		SterileRecordListActivity list = openList();
		ListView rows = rows(list);
		assertEquals("高温灭菌组", selectedGroup(list));
		// At first only today's records of the chosen group are listed, which is three rows.
		assertEquals(3, rows.getAdapter().getCount());
		// rowText finds the row by record id 3, so this check holds wherever that record sits in
		// the list.
		assertEquals("灭菌失败", rowText(rows, 3, R.id.sterileRecordListItem_tv_state));

		// the week brings the run of three days ago, 全部 the other group's sterilizer
		((Spinner) list.findViewById(R.id.sterileRecordList_spn_sterileDate)).setSelection(1);
		// Each filter change reloads the list, and the wait also requires settled() so the next
		// selection is not made while this request's progress dialog still shows.
		waitFor(() -> rows.getAdapter().getCount() == 4 && position(rows, 5) >= 0 && settled());
		((Spinner) list.findViewById(R.id.sterileRecordList_spn_sterilizerGroup)).setSelection(0);
		// Group position 0 widens the list to every group, which adds record 4 and gives five
		// rows.
		waitFor(() -> rows.getAdapter().getCount() == 5 && position(rows, 4) >= 0 && settled());

		// another handheld finishes a run; pulling the list down shows it
		record(4).addProperty("status", "灭菌完成");
		pull(list.findViewById(R.id.sterileRecordList_refresh_view));
		waitFor(() -> "灭菌完成".equals(rowText(rows, 4, R.id.sterileRecordListItem_tv_state)));
	}

	@Test
	public void addScansSterilizerMethodBasketAndPackagesAndListsWhatStillWaits() {
		SterileRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddSterileRecordActivity add = next(list, AddSterileRecordActivity.class);
		waitForRecordScreen(add);
		scanAndWait(add, "ST001", "1号脉动真空灭菌器，第3炉");
		// The counter field is filled in from the scanned sterilizer.
		assertEquals("1208", text(add, R.id.sterileRecord_ed_recycleCounter));
		scanAndWait(add, "ST101", "灭菌程序：134℃标准程序");
		// Scanning the method also preselects its purpose.
		assertEquals("器械包灭菌", purpose(add).getSelectedItem());
		scanAndWait(add, "ST401", "位置：上层");
		scanAndWait(add, "ST201", "灭菌篮筐A");
		scanAndWait(add, "ST303", "共1个包");
		scanAndWait(add, "ST304", "共2个包");
		// The summary reads 4 although only two packs were scanned, so it also counts packs
		// already held by basket ST201.
		assertEquals("共4个器械包", text(add, R.id.sterileRecord_tv_summary));
		// a basket loaded with a pack that names only its definition's id
		scan(add, "RV202");
		waitFor(() -> "共5个器械包".equals(text(add, R.id.sterileRecord_tv_summary)));
		ExpandableListAdapter baskets = ((ExpandableListView) add.findViewById(R.id.sterileRecord_listView_goods)).getExpandableListAdapter();
		// Group 1 is the second basket, RV202, and its pack is shown under its definition's name.
		assertEquals("腹腔镜器械包 RV003", entry(baskets.getChild(1, 0), "name", "barcode"));

		// no purpose: the message, and nothing is asked or sent
		purpose(add).setSelection(purpose(add).getCount() - 1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(add, R.id.common_btn_submit);
		assertEquals("请选择灭菌目的", ShadowToast.getTextOfLatestToast());
		// The latest alert dialog is still the same one, which shows that no confirmation was
		// opened.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		purpose(add).setSelection(1);
		// The counter typed here is stored as cycleCounter, and the sterilizer's recycleCount then
		// becomes 1211, one past the submitted 1210.
		type(add, R.id.sterileRecord_ed_recycleCounter, "1210");
		click(add, R.id.common_btn_submit);
		confirm("确定提交灭菌记录？");
		waitFor(add::isFinishing);
		// The new record gets id 6, after the records the stub server starts with.
		JsonObject stored = record(6);
		assertEquals("灭菌中", stored.get("status").getAsString());
		// Both baskets are stored in scan order, but tousseInstanceBarcodes holds only the packs
		// scanned directly. Packs inside a basket, such as ST301, are still set to 灭菌中.
		assertEquals("[\"ST201\",\"RV202\"]", stored.get("containerBarcodes").toString());
		assertEquals("[\"ST303\",\"ST304\"]", stored.get("tousseInstanceBarcodes").toString());
		assertEquals("器械包灭菌", stored.get("sterilizationPurpose").getAsString());
		assertEquals(1210, stored.get("cycleCounter").getAsInt());
		assertEquals("灭菌中", pack("ST301").get("status").getAsString());
		assertEquals(1211, StubServer.find(server.array("sterilizers"), "barcode", "ST001").get("recycleCount").getAsInt());

		// The add screen's result is handed to the list by hand; the list then reloads and shows
		// record 6.
		shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		ListView rows = rows(list);
		waitFor(() -> position(rows, 6) >= 0);
		// After the reload the list opens a dialog of goods still waiting for sterilization. Its
		// items are SimpleInfoVo objects, and their barcodes are joined with spaces.
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("待灭菌物品", shadowOf(waiting).getTitle().toString());
		ListAdapter goods = waiting.getListView().getAdapter();
		StringBuilder barcodes = new StringBuilder();
		for (int i = 0; i < goods.getCount(); i++)
			barcodes.append(((SimpleInfoVo) goods.getItem(i)).getBarcode()).append(' ');
		// trim removes the space the loop leaves after the last barcode.
		assertEquals("ST305 ST307 ST308", barcodes.toString().trim());
	}

	@Test
	public void finishingARunningRecordChangesItsStatus() {
		SterileRecordListActivity list = openList();
		ListView rows = rows(list);
		// Record 1 is a running record. Finishing it also sets its packs, such as ST306, to 已灭菌.
		longPress(rows, 1);
		choose("完成");
		confirm("是否确定要完成灭菌?");
		waitFor(() -> "灭菌完成".equals(rowText(rows, 1, R.id.sterileRecordListItem_tv_state)));
		assertEquals("灭菌完成", record(1).get("status").getAsString());
		assertEquals("已灭菌", pack("ST306").get("status").getAsString());
		// the server asks for a photo of the finished run
		assertTrue(dialog("是否拍摄灭菌记录照片？").isShowing());
	}

	@Test
	public void deletingARunningRecordRemovesIt() {
		SterileRecordListActivity list = openList();
		ListView rows = rows(list);
		longPress(rows, 1);
		choose("删除");
		confirm("是否删除选中灭菌记录");
		waitForToast("删除成功");
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// position returns -1 once the record's row is gone.
		assertEquals(-1, position(rows, 1));
		assertNull(record(1));
		// Deleting a running record returns its packs to 待灭菌.
		assertEquals("待灭菌", pack("ST306").get("status").getAsString());
	}

	@Test
	public void uploadPhotoSendsTheCamerasPictureToTheServer() throws Exception {
		SterileRecordListActivity list = openList();
		// a camera app on the device
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
		// An activity with an ACTION_IMAGE_CAPTURE filter in the default category is registered so
		// that the camera intent resolves.
		shadowOf(list.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(list.getPackageManager()).addIntentFilterForActivity(camera, filter);
		ListView rows = rows(list);
		longPress(rows, 2);
		choose("上传照片");

		// the camera writes its picture to the given file and answers RESULT_OK
		Intent capture = shadowOf(list).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The file path is taken from the intent's EXTRA_OUTPUT URI, which is where the camera is
		// expected to write.
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F', 0, '\r', '\n', (byte) 0xFF, (byte) 0xD9 };
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(jpeg);
		}
		// The result is RESULT_OK with null data, so the picture has to be read from the file and
		// not from the result intent.
		shadowOf(list).receiveResult(capture, Activity.RESULT_OK, null);
		waitForToast("上传成功");
		JsonObject stored = record(2).getAsJsonArray("photos").get(0).getAsJsonObject();
		assertEquals("sterileRecord", stored.get("photoType").getAsString());
		assertEquals(photo.getName(), stored.get("fileName").getAsString());
		// The server stores the content Base64-encoded, so decoding it must give back exactly the
		// bytes that were written.
		assertArrayEquals(jpeg, Base64.getDecoder().decode(stored.get("content").getAsString()));
		// The local photo file no longer exists after a successful upload.
		assertFalse(photo.exists());
	}

	@Test
	public void reSterilisingAFailedRecordOpensItFilledAndStoresANewRecord() {
		SterileRecordListActivity list = openList();
		ListView rows = rows(list);
		longPress(rows, 3);
		choose("重新灭菌");
		ReSterileRecordActivity again = next(list, ReSterileRecordActivity.class);
		// The re-sterilize screen opens already filled in from failed record 3 and waits for its
		// two packs.
		waitFor(() -> "共2个器械包".equals(text(again, R.id.sterileRecord_tv_summary)));
		assertEquals(HIGH, text(again, R.id.sterileRecord_tv_sterileMachine));
		assertEquals("134℃标准程序", text(again, R.id.sterileRecord_tv_program));
		// the sterilizer's next cycle, not the failed one's
		assertEquals("1208", text(again, R.id.sterileRecord_ed_recycleCounter));
		assertEquals("器械包灭菌", purpose(again).getSelectedItem());
		// Unlike on the view screen, the purpose spinner stays editable here.
		assertTrue(purpose(again).isEnabled());

		type(again, R.id.sterileRecord_ed_recycleCounter, "1225");
		click(again, R.id.common_btn_submit);
		confirm("确定提交灭菌记录？");
		waitFor(again::isFinishing);
		JsonObject stored = record(6);
		assertEquals("灭菌中", stored.get("status").getAsString());
		// The new record copies record 3's basket and pack, stores their positions in
		// barcodePosition, and leaves record 3 itself at 灭菌失败.
		assertEquals("[\"ST202\"]", stored.get("containerBarcodes").toString());
		assertEquals("[\"ST308\"]", stored.get("tousseInstanceBarcodes").toString());
		assertEquals(1225, stored.get("cycleCounter").getAsInt());
		assertEquals("[{\"barcode\":\"ST202\",\"position\":\"上层\"},{\"barcode\":\"ST308\",\"position\":\"下层\"}]",
				stored.get("barcodePosition").toString());
		assertEquals("灭菌失败", record(3).get("status").getAsString());
		// ST307 is the pack in basket ST202, so packs inside the basket are started as well.
		assertEquals("灭菌中", pack("ST307").get("status").getAsString());
	}

	@Test
	public void viewShowsTheRecordWithItsBasketsAndPackages() {
		SterileRecordListActivity list = openList();
		ListView rows = rows(list);
		// A plain tap opens the view screen; position turns the record id into a row index.
		clickRow(rows, position(rows, 3));
		ViewSterileRecordActivity view = next(list, ViewSterileRecordActivity.class);
		waitFor(() -> "共2个器械包".equals(text(view, R.id.sterileRecord_tv_summary)));
		assertEquals("张护士长", text(view, R.id.sterileRecord_tv_operator));
		assertEquals(HIGH, text(view, R.id.sterileRecord_tv_sterileMachine));
		assertEquals("1205", text(view, R.id.sterileRecord_ed_recycleCounter));
		assertEquals("器械包灭菌", purpose(view).getSelectedItem());
		// The view screen shows the purpose but disables its spinner.
		assertFalse(purpose(view).isEnabled());
		ExpandableListAdapter goods = ((ExpandableListView) view.findViewById(R.id.sterileRecord_listView_goods))
				.getExpandableListAdapter();
		assertEquals(2, goods.getGroupCount());
		// Groups and children are Maps of strings. A group carries name and position, and a child
		// carries name and barcode. Group 1 is pack ST308 placed directly at 下层 under its
		// definition's name.
		assertEquals("灭菌篮筐B 上层", entry(goods.getGroup(0), "name", "position"));
		assertEquals("气管切开包 ST307", entry(goods.getChild(0, 0), "name", "barcode"));
		assertEquals("腹腔镜器械包 下层", entry(goods.getGroup(1), "name", "position"));
		assertEquals("腹腔镜器械包 ST308", entry(goods.getChild(1, 0), "name", "barcode"));

		click(view, R.id.common_btn_cancle);
		assertTrue(view.isFinishing());
	}

	@Test
	public void scansFollowTheSterilizerMethodAndPositionRules() {
		SterileRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddSterileRecordActivity add = next(list, AddSterileRecordActivity.class);
		waitForRecordScreen(add);
		// A method scanned before any sterilizer is refused, and an unknown barcode is reported
		// with its value.
		scanAndWait(add, "ST101", "请先扫描灭菌炉");
		scanAndWait(add, "NOSUCH", "条码不存在：NOSUCH");
		scanAndWait(add, "ST001", "第3炉");
		// the low-temperature sterilizer's method
		scanAndWait(add, "ST103", "请扫描合适的的灭菌程序");
		// A refused method leaves the program field empty.
		assertEquals("", text(add, R.id.sterileRecord_tv_program));
		scanAndWait(add, "ST101", "灭菌程序：134℃标准程序");
		// A basket scanned before a position is refused. Once position ST402 is scanned, the same
		// basket is accepted.
		scanAndWait(add, "ST201", "请扫描灭菌炉位置");
		scanAndWait(add, "ST402", "位置：下层");
		scanAndWait(add, "ST201", "灭菌篮筐A");
		scanAndWait(add, "ST303", "共1个包");
		// a basket scanned again offers to take it out
		scan(add, "ST201");
		confirm("是否移除灭菌篮筐A？");
		assertEquals("共1个器械包", text(add, R.id.sterileRecord_tv_summary));

		// the daily test program loads nothing: it clears the packages and refuses more
		scanAndWait(add, "ST102", "当前灭菌程序不能灭菌物品，已添加器械包将清空");
		assertEquals("", text(add, R.id.sterileRecord_tv_summary));
		// Switching to this program also sets the purpose to 每天例行监测.
		assertEquals("每天例行监测", purpose(add).getSelectedItem());
		scan(add, "ST201");
		// From now on a basket scan is refused, so the summary stays empty.
		waitFor(() -> "当前灭菌程序不能灭菌物品".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(add, R.id.sterileRecord_tv_summary));
	}

	// ---- helpers ----

	/** Home's 灭菌记录 tile, the high-temperature group chosen, its list loaded. */
	private SterileRecordListActivity openList() {
		HomeActivity home = loginAdmin();
		// Home has fetched the sterilizer groups
		waitFor(SterileRecordJobsTest::settled);
		clickTile(home, "灭菌记录");
		choose("高温灭菌组");
		SterileRecordListActivity list = next(home, SterileRecordListActivity.class);
		// The wait also requires settled(), so a test never acts while the list request's progress
		// dialog is still showing.
		waitFor(() -> rows(list).getAdapter().getCount() == 3 && "高温灭菌组".equals(selectedGroup(list)) && settled());
		return list;
	}

	/** No request is pending: the waiting dialog is gone, as a user waits for before the next choice. */
	private static boolean settled() {
		// Only a showing ProgressDialog counts, because dismissed dialogs remain in Robolectric's
		// list of shown dialogs.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return false;
		return true;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.sterileRecordList_listView);
	}

	private static String selectedGroup(Activity list) {
		Spinner groups = (Spinner) list.findViewById(R.id.sterileRecordList_spn_sterilizerGroup);
		// Returns null while the spinner has no entries or no selected view yet, so waits can poll
		// it before the groups have loaded.
		return groups.getCount() == 0 ? null : groups.getSelectedView() == null ? null
				: ((TextView) groups.getSelectedView().findViewById(R.id.sterileRecordList_tv_sterilizerGroup)).getText().toString();
	}

	/** The row of the record with the id, or -1. */
	private static int position(ListView rows, long id) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((SterileRecord) rows.getAdapter().getItem(i)).getId() == id)
				return i;
		return -1;
	}

	private static String rowText(ListView rows, long id, int viewId) {
		int i = position(rows, id);
		// getView with a null convertView builds a fresh row, so the text is read from the adapter
		// even when the row is off screen.
		return i < 0 ? null : ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(viewId)).getText().toString();
	}

	/** Long-presses the record's row, which opens its context menu. */
	private static void longPress(ListView rows, long id) {
		int i = position(rows, id);
		// getChildAt indexes only the visible children. The row is therefore scrolled into view
		// first and its index offset by the first visible position: row 5 with first visible row 3
		// is child 2.
		rows.setSelection(i);
		waitFor(() -> rows.getFirstVisiblePosition() <= i && i <= rows.getLastVisiblePosition());
		assertTrue(rows.showContextMenuForChild(rows.getChildAt(i - rows.getFirstVisiblePosition())));
		// Draining the looper lets the context menu show before choose looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the content down from its top and lets go. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// The events are 50 ms apart at x 20. y goes 10, 40 and 300 and is released at 300, a drag
		// of 290 pixels downward from near the top.
		float[] ys = { 10, 40, 300, 300 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 20, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The latest dialog shown with the message. */
	private static AlertDialog dialog(String message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searching newest first returns the most recent dialog when several share the message; if
		// none matches, the test fails.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage())))
				return (AlertDialog) shown.get(i);
		throw new AssertionError("no dialog " + message);
	}

	/** Answers 是 to the dialog with the message. */
	private static void confirm(String message) {
		dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The record screen has its settings (position shown) and its purposes. */
	private static void waitForRecordScreen(Activity screen) {
		// Waits until the purposes adapter is set and the position header shows its text before
		// any scan is made.
		waitFor(() -> purpose(screen).getAdapter() != null
				&& "位置/条码".equals(text(screen, R.id.sterileRecordContainer_tv_positionbarcode)));
	}

	private static void scanAndWait(Activity screen, String barcode, String message) {
		scan(screen, barcode);
		waitForToast(message);
	}

	private static Spinner purpose(Activity screen) {
		return (Spinner) screen.findViewById(R.id.sterileRecord_spn_purpose);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static String entry(Object row, String first, String second) {
		// Each expandable-list row is a Map of strings; the two fields are joined with a space, as
		// in "灭菌篮筐B 上层".
		Map<String, String> map = (Map<String, String>) row;
		return map.get(first) + " " + map.get(second);
	}

	private JsonObject record(long id) {
		// The server's ids are matched as strings, so the long is converted first.
		return StubServer.find(server.array("sterileRecords"), "id", String.valueOf(id));
	}

	private JsonObject pack(String barcode) {
		return StubServer.find(server.array("tousseInstances"), "barcode", barcode);
	}
}
