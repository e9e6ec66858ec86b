/*
 * Drives the wash-record and wash-handover (清洗交接) screens under Robolectric against a stub server.
 * Each test opens a screen from a home tile and acts through scans, taps, typed text and a
 * simulated pull-to-refresh. It then checks the on-screen text, or the server's washRecords and
 * washTransitionRecords arrays. Child screens started for a result are built with start from the
 * captured intent, and their outcome goes back through receiveResult. This is how the lists reload
 * after an add, and how addByName brings a searched package into the handover screen. Config
 * switches and endpoint overrides are set on the server before the screen under test opens.
 */
package com.dravotro.disinfectsystem.modules.wash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.packing.view.AddWashTransitionRecordActivity;
import com.dravotro.disinfectsystem.modules.packing.view.ViewWashTransitionRecordActivity;
import com.dravotro.disinfectsystem.modules.packing.view.WashTransitionListActivity;
import com.dravotro.disinfectsystem.modules.recycle.view.AddTousseActivity;
import com.dravotro.disinfectsystem.modules.wash.view.AddWashRecordActivity;
import com.dravotro.disinfectsystem.modules.wash.view.ViewWashRecordActivity;
import com.dravotro.disinfectsystem.modules.wash.view.WashRecordListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class WashJobsTest extends TestSupport {

	@Test
	public void listShowsTheDepartmentsRecordsAndPullingReloads() {
		WashRecordListActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.washRecordList_listView);
		// the other department's record is left out
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("1号全自动清洗机", text(rows.getAdapter().getView(0, null, rows), R.id.washRecordListItem_tv_washMachine));
		assertEquals("05-06 08:00", text(rows.getAdapter().getView(0, null, rows), R.id.washRecordListItem_tv_startData));

		// deepCopy gives an independent object; changing id and machine on the shared instance
		// would also alter the original seeded record.
		JsonObject other = washRecords().get(0).getAsJsonObject().deepCopy();
		other.addProperty("id", 3);
		other.addProperty("disinfectIdentification", "2号超声清洗机");
		washRecords().add(other);
		pull(list.findViewById(R.id.washRecordList_refresh_view));
		// After the pull, the added record (id 3) shows at position 0, ahead of the seeded one.
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals("2号超声清洗机", text(rows.getAdapter().getView(0, null, rows), R.id.washRecordListItem_tv_washMachine));
	}

	@Test
	public void addingARecordStoresItAndTheListShowsIt() throws Exception {
		WashRecordListActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.washRecordList_listView);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		click(list, R.id.common_btn_add);
		Intent request = waitForStarted(list);
		// The activity is built from the captured request so that the same intent can later be
		// passed to receiveResult on the list.
		AddWashRecordActivity add = start(AddWashRecordActivity.class, request);
		click(add, R.id.common_btn_submit);
		assertEquals("请扫描清洗机", ShadowToast.getTextOfLatestToast());

		TextView begin = (TextView) add.findViewById(R.id.washRecord_tv_beginTime);
		// Scans wait until the begin time has been filled in, the same condition openAdd waits on.
		waitFor(() -> begin.length() > 0);
		scanAndWait(add, "WA001", "1号全自动清洗机");
		// Scanning the washer pre-fills the cycle counter from the server (12). The test
		// overwrites it with 13 before submitting.
		assertEquals("12", text(add, R.id.washRecord_ed_recycleCounter));
		scanAndWait(add, "WA101", "清洗程序：器械标准程序");
		scanAndWait(add, "WA401", "位置：去污区1号位");
		scanAndWait(add, "WA301", "责任人：王清洗");
		scanAndWait(add, "WA201", "清洗篮筐一");
		scanAndWait(add, "WA202", "清洗篮筐二");
		type(add, R.id.washRecord_ed_recycleCounter, "13");
		click(add, R.id.common_btn_submit);
		confirm();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// Index 2 is the new record, after the two seeded ones.
		JsonObject record = washRecords().get(2).getAsJsonObject();
		assertEquals("1号全自动清洗机", record.get("disinfectIdentification").getAsString());
		assertEquals("器械标准程序", record.get("disinfectProgram").getAsString());
		assertEquals("张护士长", record.get("operator").getAsString());
		// the typed cycle count is what is stored
		assertEquals(13, record.get("cycleCounter").getAsInt());
		// The washer's stored count becomes 14, one past the 13 that was submitted.
		assertEquals(14, server.state.getAsJsonArray("washers").get(0).getAsJsonObject().get("cycleCount").getAsInt());
		assertEquals(begin.getText().toString(), record.get("startDate").getAsString());
		// the program's 45 minutes set the end
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The end time is derived from the start: 45 minutes is 2,700,000 ms between the two
		// parsed times.
		assertEquals(45 * 60000L, format.parse(record.get("endDate").getAsString()).getTime()
				- format.parse(record.get("startDate").getAsString()).getTime());
		JsonArray baskets = record.getAsJsonArray("baskets");
		assertEquals(2, baskets.size());
		// Baskets are stored newest first: WA202 is at index 0, so index 1 is WA201. Index 1
		// carries the position and person in charge that were scanned before it.
		assertEquals(202, baskets.get(0).getAsJsonObject().get("classifyBasketID").getAsInt());
		assertEquals("王清洗", baskets.get(1).getAsJsonObject().get("personInCharge").getAsString());
		assertEquals("去污区1号位", baskets.get(1).getAsJsonObject().get("position").getAsString());

		// The same request intent returned here lets the list match the result and reload, giving
		// two rows with the new operator's record first.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals("张护士长", text(rows.getAdapter().getView(0, null, rows), R.id.washRecordListItem_tv_operator));
	}

	@Test
	public void aRowOpensTheRecordWithItsBasketsAndItems() {
		WashRecordListActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.washRecordList_listView);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		clickRow(rows, 0);
		ViewWashRecordActivity view = next(list, ViewWashRecordActivity.class);
		waitFor(() -> "张护士长".equals(text(view, R.id.washRecord_tv_operator)));
		assertEquals("2024-05-06 08:45:00", text(view, R.id.washRecord_tv_endTime));
		assertEquals("器械标准程序", text(view, R.id.washRecord_tv_washProgram));

		// The view screen groups items by basket: one group (清洗篮筐三) with its position, and a child
		// row with the package name and count.
		ExpandableListView baskets = (ExpandableListView) view.findViewById(R.id.washRecord_listView_containers);
		ExpandableListAdapter adapter = baskets.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		View group = adapter.getGroupView(0, true, null, baskets);
		assertEquals("清洗篮筐三", text(group, R.id.washRecord_tv_container_name));
		assertEquals("去污区1号位", text(group, R.id.washRecord_tv_container_position));
		View item = adapter.getChildView(0, 0, true, null, baskets);
		assertEquals("气管切开包", text(item, R.id.washRecord_tv_tousseItem_name));
		assertEquals("4", text(item, R.id.washRecord_tv_tousseItem_count));
	}

	@Test
	public void scansAreCheckedAgainstTheWasherAndTheForcedPosition() {
		AddWashRecordActivity add = openAdd();
		scanAndWait(add, "WA101", "请先扫描清洗机");
		scanAndWait(add, "WA001", "1号全自动清洗机");
		scanAndWait(add, "WA103", "请扫描合适的的清洗程序");
		scanAndWait(add, "NOSUCH", "条码不存在：NOSUCH");
		scanAndWait(add, "WA201", "请扫描清洗机位置");
		click(add, R.id.common_btn_submit);
		assertEquals("请扫描清洗程序", ShadowToast.getTextOfLatestToast());
		scanAndWait(add, "WA101", "清洗程序：器械标准程序");
		click(add, R.id.common_btn_submit);
		assertEquals("请扫描篮筐", ShadowToast.getTextOfLatestToast());

		// a washer without that program clears it
		scanAndWait(add, "WA002", "2号超声清洗机");
		assertEquals("", text(add, R.id.washRecord_tv_washProgram));

		// a listed basket scanned again is offered for removal
		scanAndWait(add, "WA401", "位置：去污区1号位");
		scanAndWait(add, "WA201", "清洗篮筐一");
		scan(add, "WA201");
		assertEquals("是否移除清洗篮筐一？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive button removes the basket, leaving no groups.
		confirm();
		assertEquals("已移除清洗篮筐一", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ExpandableListView) add.findViewById(R.id.washRecord_listView_containers)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void withoutAPositionConfiguredBasketsNeedNone() {
		// With the position setting off, the position row is hidden and a basket is accepted
		// without a position having been scanned.
		server.state.getAsJsonObject("config").addProperty("washRecordShowPosition", false);
		AddWashRecordActivity add = openAdd();
		waitFor(() -> add.findViewById(R.id.washRecord_ll_position).getVisibility() == View.GONE);
		scanAndWait(add, "WA201", "清洗篮筐一");
		assertEquals(1, ((ExpandableListView) add.findViewById(R.id.washRecord_listView_containers)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void withoutTheServersTimeTheTimesAreNotEditable() {
		// The server-time call fails for this test, so neither edit-time button may open a time
		// picker. A null latest dialog also passes this check.
		server.on("getServerTime", request -> StubServer.fail("系统繁忙"));
		WashRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddWashRecordActivity add = next(list, AddWashRecordActivity.class);
		click(add, R.id.washRecord_btn_edit_start_time);
		click(add, R.id.washRecord_btn_edit_end_time);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof TimePickerDialog);
	}

	// ---- wash handover (清洗交接) ----

	@Test
	public void handoverListShowsTheRecordsAndPullingReloads() {
		// The handover row shows the packer, the wash operator (the record's handover field) and
		// the date cut to minutes.
		WashTransitionListActivity list = openTile("清洗交接", WashTransitionListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.washTransitionRecordList_listView);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("张护士长", text(row, R.id.washTransitionRecordListItem_tv_packer));
		assertEquals("王清洗", text(row, R.id.washTransitionRecordListItem_tv_washOperator));
		assertEquals("2024-05-06 10:00", text(row, R.id.washTransitionRecordListItem_tv_transitionDate));

		// As with wash records, a deep copy with id 2 and a new handover name is added, and after
		// the pull it shows first.
		JsonObject other = handovers().get(0).getAsJsonObject().deepCopy();
		other.addProperty("id", 2);
		other.addProperty("handover", "赵清洗");
		handovers().add(other);
		pull(list.findViewById(R.id.washTransitionRecordList_refresh_view));
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals("赵清洗", text(rows.getAdapter().getView(0, null, rows), R.id.washTransitionRecordListItem_tv_washOperator));
	}

	@Test
	public void addingAHandoverWithCardsAndAPackageByNameStoresItAndTheListShowsIt() {
		WashTransitionListActivity list = openTile("清洗交接", WashTransitionListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.washTransitionRecordList_listView);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		click(list, R.id.common_btn_add);
		Intent request = waitForStarted(list);
		AddWashTransitionRecordActivity add = start(AddWashTransitionRecordActivity.class, request);
		// The take-over side is filled with the logged-in user; the hand-over side comes from
		// scanning a washer person's card.
		assertEquals("张护士长", text(add, R.id.washTransitionRecord_tv_takeOver));
		scanAndWait(add, "WA501", "清创缝合包");
		scanAndWait(add, "WA502", "腹腔镜器械包");
		scanAndWait(add, "WA301", "清洗员：王清洗");
		assertEquals("王清洗", text(add, R.id.washTransitionRecord_tv_handOver));
		addByName(add, "HYB");
		ListView items = (ListView) add.findViewById(R.id.washTransitionRecord_listView_containers);
		// Two cards plus one package by name give three items, newest first, so the named 换药包 is
		// at position 0. The summary counts three packages and six instruments.
		waitFor(() -> items.getAdapter().getCount() == 3);
		assertEquals("换药包", text(items.getAdapter().getView(0, null, items), R.id.washRecord_tv_tousseItem_name));
		assertEquals("共3个包,共6件器械", text(add, R.id.washTransitionRecord_tv_summary));
		click(add, R.id.common_btn_submit);
		confirm();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		JsonObject record = handovers().get(1).getAsJsonObject();
		// The scanned person's code is stored as handoverCode next to the take-over name.
		assertEquals("wa_wang", record.get("handoverCode").getAsString());
		assertEquals("张护士长", record.get("takeover").getAsString());
		JsonArray stored = record.getAsJsonArray("washTransitionItems");
		assertEquals(3, stored.size());
		// An item added by name has an empty card barcode and is identified by its definition id
		// (103). Card items keep their barcode, as WA501 does at index 2.
		assertEquals("", stored.get(0).getAsJsonObject().get("idCardBarcode").getAsString());
		assertEquals(103, stored.get(0).getAsJsonObject().get("tousseDefinitionId").getAsInt());
		assertEquals("WA501", stored.get(2).getAsJsonObject().get("idCardBarcode").getAsString());

		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> rows.getAdapter().getCount() == 2);
	}

	@Test
	public void aHandoverRowOpensTheRecord() {
		WashTransitionListActivity list = openTile("清洗交接", WashTransitionListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.washTransitionRecordList_listView);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		clickRow(rows, 0);
		ViewWashTransitionRecordActivity view = next(list, ViewWashTransitionRecordActivity.class);
		waitFor(() -> "王清洗".equals(text(view, R.id.washTransitionRecord_tv_handOver)));
		assertEquals("张护士长", text(view, R.id.washTransitionRecord_tv_takeOver));
		assertEquals("2024-05-06 10:00:00", text(view, R.id.washTransitionRecord_tv_time));
		ListView items = (ListView) view.findViewById(R.id.washTransitionRecord_listView_containers);
		View item = items.getAdapter().getView(0, null, items);
		assertEquals("清创缝合包", text(item, R.id.washRecord_tv_tousseItem_name));
		// For a card item, the view screen shows the card's barcode in the count column.
		assertEquals("WA501", text(item, R.id.washRecord_tv_tousseItem_count));
		assertEquals("共1个包,共3件器械", text(view, R.id.washTransitionRecord_tv_summary));
	}

	@Test
	public void handoverNeedsCardsAndAWasherAndTakesEachPackageOnce() {
		WashTransitionListActivity list = openTile("清洗交接", WashTransitionListActivity.class);
		click(list, R.id.common_btn_add);
		AddWashTransitionRecordActivity add = next(list, AddWashTransitionRecordActivity.class);
		click(add, R.id.common_btn_submit);
		assertEquals("请扫描标识牌条码", ShadowToast.getTextOfLatestToast());
		scanAndWait(add, "NOSUCH", "条码不存在：NOSUCH");
		scanAndWait(add, "WA501", "清创缝合包");
		click(add, R.id.common_btn_submit);
		assertEquals("请扫清洗员条码", ShadowToast.getTextOfLatestToast());

		addByName(add, "HYB");
		waitForToast("换药包");
		addByName(add, "HYB");
		waitForToast("换药包,列表中已存在!");

		scan(add, "WA501");
		assertEquals("是否移除清创缝合包？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(1, ((ListView) add.findViewById(R.id.washTransitionRecord_listView_containers)).getAdapter().getCount());
	}

	private WashRecordListActivity openList() {
		return openTile("清洗记录", WashRecordListActivity.class);
	}

	private <T extends Activity> T openTile(String tile, Class<T> screen) {
		// Logs in, taps the named tile and returns the screen that the tap started, cast to the
		// expected class.
		HomeActivity home = loginAdmin();
		clickTile(home, tile);
		return next(home, screen);
	}

	/** 添加: searches the package definitions by spelling and picks the first; its answer goes back to the screen. */
	private static void addByName(Activity screen, String spelling) {
		// The add button starts the search screen for a result; the request is captured so the
		// answer can be routed back to the same screen.
		click(screen, R.id.common_btn_add);
		Intent request = waitForStarted(screen);
		AddTousseActivity search = start(AddTousseActivity.class, request);
		type(search, R.id.recyclingAddTousse_ed_addTousseInput, spelling);
		click(search, R.id.recyclingAddTousse_btn_search);
		ListView found = (ListView) search.findViewById(R.id.recyclingAddTousse_listView_defineTousse);
		// The search must match exactly one definition, and tapping that row finishes the search
		// screen with its result.
		waitFor(() -> found.getAdapter().getCount() == 1);
		clickRow(found, 0);
		assertEquals(true, search.isFinishing());
		// The search's result code and intent are relayed as-is, so the calling screen handles
		// them as it would a real return.
		shadowOf(screen).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	private JsonArray handovers() {
		return server.state.getAsJsonArray("washTransitionRecords");
	}

	/** The add screen, once its position setting and server time have come. */
	private AddWashRecordActivity openAdd() {
		WashRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddWashRecordActivity add = next(list, AddWashRecordActivity.class);
		// The begin time is filled only once the server time has arrived, so a non-empty field
		// means the screen is ready for scans.
		waitFor(() -> ((TextView) add.findViewById(R.id.washRecord_tv_beginTime)).length() > 0);
		return add;
	}

	private JsonArray washRecords() {
		return server.state.getAsJsonArray("washRecords");
	}

	private static void scanAndWait(Activity activity, String barcode, String toast) {
		// Waiting for the expected toast both checks the scan's outcome and holds the test until
		// the scan has been handled.
		scan(activity, barcode);
		waitForToast(toast);
	}

	private static void confirm() {
		// Idling the main looper runs the work the click posted, such as removing a basket and
		// showing its toast, before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Pulls the content down well past the header and lets go. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The finger goes down at y=5, moves to 60 and then 300, and lifts at 300, all at x=50.
		// The 295-pixel drop is meant to reach past the refresh header.
		float[] ys = { 5, 60, 300, 300 };
		for (int i = 0; i < actions.length; i++) {
			// Events are spaced 50 ms apart from one down time, so the gesture reads as a single
			// continuous drag.
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// Idling lets the refresh callback and the reload it starts run before the caller waits on
		// the row count.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
