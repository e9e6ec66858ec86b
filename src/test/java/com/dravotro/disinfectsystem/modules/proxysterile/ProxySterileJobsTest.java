/*
 * Drives the proxy-sterilisation screens against the stub server: the record list and its
 * pull-to-refresh, adding a record, modifying a stored one, and the checks each scan passes before
 * a package is listed. Every test starts from openList, which logs in, opens the list from the
 * home tile and waits for the seeded record. The tests then act through scans, clicks and dialog
 * buttons, and read results from the views and from the server's "proxyDisinfections" array.
 * submit is the shared ending for add and modify. It hands the edit screen's RESULT_OK to the list
 * so the list reloads. goods flattens the two-level goods list into one string, so a whole basket
 * is compared in a single assertion.
 */
package com.dravotro.disinfectsystem.modules.proxysterile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.dravotro.disinfectsystem.modules.proxysterile.view.AddProxySterileRecordActivity;
import com.dravotro.disinfectsystem.modules.proxysterile.view.ModifyProxySterileRecordActivity;
import com.dravotro.disinfectsystem.modules.proxysterile.view.ProxySterileRecordListActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class ProxySterileJobsTest extends TestSupport {

	@Test
	public void listShowsTheRecordsAndPullRefreshes() {
		ProxySterileRecordListActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.proxySterileRecordList_listView);
		// A row joins serial number, department and application time, and the time is shown
		// without year or seconds.
		assertEquals("DL000001 手术室 12-15 09:30", row(rows, 0));

		// another handheld submits a record meanwhile
		server.array("proxyDisinfections").add(JsonParser.parseString("{id:2, serialNumber:'DL000002', orgUnitCoding:'GYS01',"
				+ " departCoding:'NKS01', depart:'内科', applicationTime:'2026-12-16 08:05:00'}"));
		// The record added to the server array above is only seen after a pull, since the list
		// does not poll.
		pull((NLPullRefreshView) list.findViewById(R.id.proxySterileRecordList_refresh_view));
		// The refresh reply arrives asynchronously, so the count is awaited before row 0 is read.
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// The newly added record now sits at row 0, above the seeded one.
		assertEquals("DL000002 内科 12-16 08:05", row(rows, 0));
	}

	@Test
	public void addStoresABasketOfADepartmentsPackages() {
		ProxySterileRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddProxySterileRecordActivity add = next(list, AddProxySterileRecordActivity.class);
		// The first basket scanned fixes the department, so the later package from another
		// department (PX003) is refused.
		scanAndWait(add, "PX201", "手术室代理灭菌筐");
		scanAndWait(add, "PX001", "清创缝合包");
		scanAndWait(add, "PX002", "换药包");
		scanAndWait(add, "PX003", "扫描的器械包与当前科室不符");
		assertEquals("手术室", text(add, R.id.proxySterileRecord_tv_applyDepart));
		// Packages show latest-scanned first: PX002 was scanned after PX001 and is listed before
		// it.
		assertEquals("手术室代理灭菌筐[换药包 清创缝合包]", goods(add));
		assertEquals("共2个器械包", text(add, R.id.sterileRecord_tv_summary));

		submit(list, add);
		// The seed holds record 1, so the new record is expected under id 2.
		JsonObject record = record(2);
		assertEquals("手术室", record.get("depart").getAsString());
		assertEquals("SSS01", record.get("departCoding").getAsString());
		assertEquals("张护士长", record.get("applicant").getAsString());
		// Instance ids keep the same latest-first order as the screen, 880002 before 880001.
		assertEquals("[{\"id\":880201,\"basketBarcode\":\"PX201\",\"tousseInstanceIdStrs\":[\"880002\",\"880001\"]}]",
				record.get("basketInfos").toString());
		ListView rows = (ListView) list.findViewById(R.id.proxySterileRecordList_listView);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// Only the prefix is checked because the time part comes from when the record was
		// submitted.
		assertTrue(row(rows, 0).startsWith("DL000002 手术室 "));
	}

	@Test
	public void modifyChangesTheStoredRecordsPackages() {
		ProxySterileRecordListActivity list = openList();
		clickRow((ListView) list.findViewById(R.id.proxySterileRecordList_listView), 0);
		ModifyProxySterileRecordActivity modify = next(list, ModifyProxySterileRecordActivity.class);
		// The stored record's baskets load after the screen opens, so the goods string is awaited
		// rather than asserted at once.
		waitFor(() -> "手术室外来器械筐[腹腔镜器械包 换药包]".equals(goods(modify)));
		assertEquals("手术室", text(modify, R.id.proxySterileRecord_tv_applyDepart));
		assertEquals("2026-12-15 09:30", text(modify, R.id.proxySterileRecord_tv_applyTime));

		// a listed package scanned again is offered for removal
		scan(modify, "PX012");
		clickDialog("是否移除条码为PX012的换药包？", AlertDialog.BUTTON_POSITIVE);
		// Scanning a second basket of the same department makes it the current one, so later
		// packages go into it.
		scanAndWait(modify, "PX202", "手术室外来器械筐");
		scanAndWait(modify, "PX001", "清创缝合包");
		// The removed package is gone and the newly scanned one leads the list.
		assertEquals("手术室外来器械筐[清创缝合包 腹腔镜器械包]", goods(modify));

		submit(list, modify);
		// Modifying updates the stored record in place rather than adding a second one.
		assertEquals(1, server.array("proxyDisinfections").size());
		assertEquals("[{\"id\":880202,\"basketBarcode\":\"PX202\",\"tousseInstanceIdStrs\":[\"880001\",\"880011\"]}]",
				record(1).get("basketInfos").toString());
		// Two packages at the start, one removed and one added, leaves a total of 2.
		assertEquals(2, record(1).get("totalAmountOfTousses").getAsInt());
	}

	@Test
	public void scansAreCheckedBeforeAPackageIsAdded() {
		ProxySterileRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddProxySterileRecordActivity add = next(list, AddProxySterileRecordActivity.class);
		// Submitting before anything is listed is refused with a toast and no dialog.
		click(add, R.id.common_btn_submit);
		waitForToast("请添加器械包");
		scanAndWait(add, "PX001", "请先扫描篮筐");
		// An unknown barcode is reported with the barcode appended to the message.
		scanAndWait(add, "PX999", "条码不存在：PX999");
		// a department's full basket brings its packages and fixes the department
		scanAndWait(add, "PX202", "手术室外来器械筐");
		assertEquals("手术室外来器械筐[腹腔镜器械包 换药包]", goods(add));
		assertEquals("手术室", text(add, R.id.proxySterileRecord_tv_applyDepart));
		// A basket of another department is refused once the department is fixed, and the current
		// basket stays as it was.
		scanAndWait(add, "PX203", "扫描的篮筐与当前科室不符");
		assertEquals("手术室外来器械筐", text(add, R.id.proxySterileRecord_tv_basketName));
		scanAndWait(add, "PX004", "腹腔镜器械包由供应室生产，不能录入代理灭菌记录");
		assertEquals("手术室外来器械筐[腹腔镜器械包 换药包]", goods(add));
		// a package already listed, since moved into another of the department's baskets, is not listed twice
		server.array("containers").add(JsonParser.parseString(
				"{id:880204, barcode:'PX204', name:'手术室备用筐', produceDeptCode:'SSS01', produceDeptName:'手术室'}"));
		// Moves PX012 on the server into the new basket, so the next scan fetches that basket with
		// a package the screen already lists.
		StubServer.find(server.array("tousseInstances"), "barcode", "PX012").addProperty("containerBarcode", "PX204");
		scanAndWait(add, "PX204", "手术室备用筐");
		// The new basket is shown first and empty, and the package stays under its earlier basket.
		assertEquals("手术室备用筐[]手术室外来器械筐[腹腔镜器械包 换药包]", goods(add));
	}

	private ProxySterileRecordListActivity openList() {
		HomeActivity home = loginAdmin();
		clickTile(home, "代理灭菌");
		ProxySterileRecordListActivity list = next(home, ProxySterileRecordListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.proxySterileRecordList_listView);
		// Waits for at least one row so that every test starts with the seeded record loaded.
		waitFor(() -> rows.getAdapter().getCount() > 0);
		return list;
	}

	private void scanAndWait(Activity activity, String barcode, String message) {
		scan(activity, barcode);
		waitForToast(message);
	}

	/** Submits, confirms and hands the screen's answer back to the list. */
	private void submit(ProxySterileRecordListActivity list, Activity edit) {
		click(edit, R.id.common_btn_submit);
		clickDialog("确定提交灭菌记录？", AlertDialog.BUTTON_POSITIVE);
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The edit screen's own intent stands in as the request, so the list's result handling
		// runs as it would on return.
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
	}

	private static void clickDialog(String message, int button) {
		// The latest dialog's message is checked before pressing, so an unexpected dialog fails
		// the test instead of being answered.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
	}

	private JsonObject record(long id) {
		// Linear search by id; a missing record fails the test through the AssertionError below.
		for (JsonElement e : server.array("proxyDisinfections"))
			if (e.getAsJsonObject().get("id").getAsLong() == id)
				return e.getAsJsonObject();
		throw new AssertionError("no record " + id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String row(ListView rows, int position) {
		// The row view is built straight from the adapter with no recycled view, so off-screen
		// rows can be read too.
		View view = rows.getAdapter().getView(position, null, rows);
		return ((TextView) view.findViewById(R.id.proxySterileRecordListItem_tv_serialNumber)).getText() + " "
				+ ((TextView) view.findViewById(R.id.proxySterileRecordListItem_tv_applyDepart)).getText() + " "
				+ ((TextView) view.findViewById(R.id.proxySterileRecordListItem_tv_applyTime)).getText();
	}

	/** The goods list as "basket[package package]..." in screen order. */
	@SuppressWarnings("unchecked")
	private static String goods(Activity activity) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.sterileRecord_listView_goods))
				.getExpandableListAdapter();
		StringBuilder goods = new StringBuilder();
		// A missing adapter gives an empty string rather than a failure, which lets waitFor poll
		// goods before the list is set up.
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			// Groups and children are maps whose "name" entry is the shown text; children inside
			// one group are separated by single spaces.
			goods.append(((Map<String, String>) adapter.getGroup(g)).get("name")).append('[');
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				goods.append(c > 0 ? " " : "").append(((Map<String, String>) adapter.getChild(g, c)).get("name"));
			goods.append(']');
		}
		return goods.toString();
	}

	/** Pulls the list down from its top and lets go, as a user does to refresh. */
	private static void pull(NLPullRefreshView view) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The finger goes down at y 10, is dragged to 300 and released there, far enough to pass
		// the refresh threshold the test relies on.
		float[] ys = { 10, 60, 300, 300 };
		for (int i = 0; i < actions.length; i++) {
			// Each event is 50 ms after the previous one, with the same down time and x of 100.
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
			view.dispatchTouchEvent(event);
			// Each event goes back to the pool once dispatched.
			event.recycle();
		}
	}
}
