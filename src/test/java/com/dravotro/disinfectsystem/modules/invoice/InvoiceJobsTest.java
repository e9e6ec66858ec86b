/*
 * Runs the delivery screens end to end against the seeded server. It covers plan list filtering,
 * refresh and scanning, plan delivery with packages, a disposable, a warehouse switch and a
 * checker, custom delivery, and operation-reservation list and delivery, along with the refusals
 * these screens show. Each test enables the settings it needs through pref before opening the home
 * tile. It then drives the screen with scans, clicks, spinner picks and synthetic touch gestures,
 * and waits for the requests to finish before asserting on both the views and the server's stored
 * arrays. Invoices a test sends are read after the seeded ones, using the count taken before each
 * test.
 */
package com.dravotro.disinfectsystem.modules.invoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.custominvoice.view.CustomInvoiceActivity;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.invoice.view.InvoicePlanActivity;
import com.dravotro.disinfectsystem.modules.invoice.view.InvoicePlanListActivity;
import com.dravotro.disinfectsystem.modules.operationreservation.view.OperationReservationActivity;
import com.dravotro.disinfectsystem.modules.operationreservation.view.OperationReservationListActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sample.swipelistview.view.SwipeListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

public class InvoiceJobsTest extends TestSupport {

	/**
	 * A spinner reports a new selection once, when it lays out, as on a device; without this Robolectric also
	 * reports it at once, and the second list request that follows collides with the next filter's.
	 */
	@Before
	public void realSpinnerSelection() {
		// Set before any activity builds a spinner, which is why it runs in a @Before and not
		// inside the tests.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinnerSelection() {
		// Cleared after every test so that other test classes keep Robolectric's default spinner
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The invoices the signing module seeded come before those a test delivers. */
	private int seeded;

	@Before
	public void countSeededInvoices() {
		// JUnit runs the superclass's @Before methods first, so this count is taken after seeding,
		// and delivered(0) is the first invoice this test sends.
		seeded = server.array("invoices").size();
	}

	private JsonObject delivered(int index) {
		// Index 0 is the test's own first invoice; asking for one the test did not send makes
		// JsonArray.get throw.
		return server.array("invoices").get(seeded + index).getAsJsonObject();
	}

	@Test
	public void planListFiltersRefreshesAndOpensScannedDepartmentsAndPlans() {
		InvoicePlanListActivity list = openPlanList();
		ListView rows = list.findViewById(R.id.invoiceTaskList_listView);
		waitFor(() -> "心内科 骨科".equals(texts(rows, R.id.invoiceTaskListItem_tv_depart)));

		// Each pair holds a spinner id and the position to pick; every second pick goes back to
		// position 0, so the next filter starts from the full list.
		int[][] filters = { { R.id.invoiceTaskList_spn_group, 3 }, { R.id.invoiceTaskList_spn_group, 0 },
				{ R.id.invoiceTaskList_spn_applyDate, 2 }, { R.id.invoiceTaskList_spn_applyDate, 0 },
				{ R.id.invoiceTaskList_spn_tousseType, 2 }, { R.id.invoiceTaskList_spn_tousseType, 0 } };
		// shown[i] is the list after filters[i]; for example, group position 3 leaves only 心内科,
		// and position 0 brings both departments back.
		String[] shown = { "心内科", "心内科 骨科", "骨科", "心内科 骨科", "骨科", "心内科 骨科" }; // 上午班, 2024-06-02, 敷料包
		filter(list, filters, rows, R.id.invoiceTaskListItem_tv_depart, shown);

		// a plan that arrives later shows after a pull
		JsonObject plan = plan(8102).deepCopy();
		// The copy gets a fresh id and a third department, so after the pull it shows as a new row
		// at the end.
		plan.addProperty("id", 8103);
		plan.addProperty("departCode", "IV4003");
		plan.addProperty("depart", "眼科");
		server.array("invoicePlans").add(plan);
		pull(list.findViewById(R.id.invoiceTaskList_refreshView));
		waitFor(() -> "心内科 骨科 眼科".equals(texts(rows, R.id.invoiceTaskListItem_tv_depart)));

		// A department barcode opens that department's plans; the intent carries mode "depart"
		// with the department's code and name as string extras.
		scan(list, "IV4010002");
		Intent depart = waitForStarted(list);
		assertEquals(InvoicePlanActivity.class.getName(), depart.getComponent().getClassName());
		assertEquals("depart IV4002 骨科", depart.getStringExtra("mode") + " " + depart.getStringExtra("departCode") + " "
				+ depart.getStringExtra("depart"));
		// A plan barcode opens that single plan; its id 8101 travels as a long extra, unlike the
		// department extras above.
		scan(list, "IV4020001");
		Intent one = waitForStarted(list);
		assertEquals("invoicePlan IV4001 8101", one.getStringExtra("mode") + " " + one.getStringExtra("departCode") + " "
				+ one.getLongExtra("invoicePlanId", 0));
	}

	@Test
	public void planDeliverySendsPackagesAndADisposableFromTheScannedWarehouseWithTheChecker() {
		pref(R.string.ConfigKey_Invoice_AssistentSender);
		// 骨科 also has an older plan for the same 换药包
		JsonObject older = plan(8102).deepCopy();
		// A new id and barcode keep this copy apart from 8102, while the same department makes the
		// second delivery choose between the two plans.
		older.addProperty("id", 8095);
		older.addProperty("barcode", "IV4020000");
		server.array("invoicePlans").add(older);
		InvoicePlanListActivity list = openPlanList();
		ListView rows = list.findViewById(R.id.invoiceTaskList_listView);
		waitFor(() -> "心内科 骨科".equals(texts(rows, R.id.invoiceTaskListItem_tv_depart)));
		clickRow(rows, 0);
		Intent opened = waitForStarted(list);
		// The plan screen is started by hand from the intent the list sent, so the list stays
		// alive to receive the result later.
		InvoicePlanActivity plan = start(InvoicePlanActivity.class, opened);
		ListView goods = plan.findViewById(R.id.invoiceTask_listView_goodsOfAllList);
		waitFor(() -> "清创缝合包 医用纱布".equals(texts(goods, R.id.invoicePlanGoodsListItem_displayName)));
		TextView summary = plan.findViewById(R.id.invoiceTask_tv_summary);
		Spinner wareHouse = plan.findViewById(R.id.invoiceTask_spn_wareHouse);
		// Both warehouses must be loaded before scanning, because a later scan moves the selection
		// to position 1.
		waitFor(() -> wareHouse.getCount() == 2);

		scan(plan, "IV0010001");
		waitFor(() -> "共1个包,共0件一次性物品".equals(summary.getText().toString()));
		scan(plan, "IV0010002");
		waitFor(() -> "共2个包,共0件一次性物品".equals(summary.getText().toString()));
		scan(plan, "IV1010001");
		// The disposable scan adds its batch's amount of 5 in one step rather than one per scan,
		// as the added count and the stored stock ending at 3 confirm.
		waitForToast("医用纱布,数量为5");
		scan(plan, "IV2010002");
		// Scanning IV2010002 switches the warehouse spinner to its second entry, which becomes the
		// invoice's source warehouse.
		waitFor(() -> wareHouse.getSelectedItemPosition() == 1);
		scan(plan, "IV301");
		TextView checker = plan.findViewById(R.id.invoiceTask_ed_assitentSender);
		waitFor(() -> "王核对".equals(checker.getText().toString()));
		// Added counts per goods line: two packages of the first line and five of the disposable.
		assertEquals("2 5", texts(goods, R.id.invoicePlanGoodsListItem_addedCount));

		click(plan, R.id.common_btn_submit);
		confirm();
		waitFor(plan::isFinishing);
		assertEquals("已发货", plan(8101).get("status").getAsString());
		assertEquals(3, StubServer.find(server.array("disposableGoodsBatchStocks"), "barcode", "IV1010001").get("storage").getAsInt());
		JsonObject invoice = delivered(0);
		// invoicePlanIds is appended as a JSON element, not as a string, so it prints as an array
		// such as [8101].
		assertEquals("IV4001 心内科 未签收 王核对 一次性物品库 [8101]", invoice.get("departCode").getAsString() + " "
				+ invoice.get("depart").getAsString() + " " + invoice.get("status").getAsString() + " "
				+ invoice.get("assistantSender").getAsString() + " " + invoice.get("sourceWarehouseName").getAsString()
				+ " " + invoice.get("invoicePlanIds"));
		// Each line reads as name, amount and barcode count: two packages with two barcodes, and
		// five disposables under one barcode.
		assertEquals("清创缝合包 2 2; 医用纱布 5 1; ", goods(invoice));

		// back on the list, the department that is done is gone
		shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
		waitFor(() -> "骨科".equals(texts(rows, R.id.invoiceTaskListItem_tv_depart)));

		// one 换药包 goes to the older plan; the scanned person in charge is kept with the delivery
		pref(R.string.ConfigKey_Invoice_PersonInCharge);
		clickRow(rows, 0);
		InvoicePlanActivity second = start(InvoicePlanActivity.class, waitForStarted(list));
		TextView secondSummary = second.findViewById(R.id.invoiceTask_tv_summary);
		waitFor(() -> "换药包".equals(texts(second.findViewById(R.id.invoiceTask_listView_goodsOfAllList), R.id.invoicePlanGoodsListItem_displayName)));
		scan(second, "IV0010004");
		waitFor(() -> "共1个包,共0件一次性物品".equals(secondSummary.getText().toString()));
		scan(second, "IV301");
		waitFor(() -> "王核对".equals(((TextView) second.findViewById(R.id.invoiceTask_ed_assitentSender)).getText().toString()));
		// A user badge fills the person in charge by name, and the stored invoice keeps both that
		// name and the login code.
		scan(second, "U0001");
		waitFor(() -> "张护士长".equals(((TextView) second.findViewById(R.id.invoiceTask_ed_personInCharge)).getText().toString()));
		click(second, R.id.common_btn_submit);
		confirm();
		waitFor(second::isFinishing);
		// The package goes to the older plan 8095, and 8102 is left with no status field at all.
		assertEquals("已发货 false", plan(8095).get("status").getAsString() + " " + plan(8102).has("status"));
		assertEquals("张护士长 admin", delivered(1).get("personInCharge").getAsString() + " " + delivered(1).get("personInChargeCode").getAsString());
	}

	@Test
	public void customDeliveryStoresThePickedOrScannedDepartmentsGoodsAndClearsTheScreen() {
		pref(R.string.ConfigKey_Invoice_CustomInvoice);
		CustomInvoiceActivity custom = open("自定义发货", CustomInvoiceActivity.class);
		TextView depart = custom.findViewById(R.id.invoiceTask_tv_depart);
		TextView summary = custom.findViewById(R.id.invoiceTask_tv_summary);
		waitFor(() -> ((Spinner) custom.findViewById(R.id.invoiceTask_spn_wareHouse)).getCount() == 2);
		// Tapping the department text opens a chooser; the test waits for its title before
		// choosing.
		depart.performClick();
		waitFor(() -> "选择发货科室".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		choose("骨科");
		assertEquals("骨科", depart.getText().toString());
		scan(custom, "IV0010004");
		waitFor(() -> "共1个包,共0件一次性物品".equals(summary.getText().toString()));
		scan(custom, "IV0010006");
		waitFor(() -> "共2个包,共0件一次性物品".equals(summary.getText().toString()));
		click(custom, R.id.common_btn_submit);
		confirm();
		waitForToast("提交成功。");
		// After a successful submit the screen resets to its prompt and an empty goods list, ready
		// for the next delivery.
		assertEquals("请扫描或者选择发货科室", depart.getText().toString());
		assertEquals("", texts(custom.findViewById(R.id.invoiceTask_listView_goodsOfAllList), R.id.invoicePlanGoodsListItem_displayName));
		JsonObject invoice = delivered(0);
		assertEquals("IV4002 骨科 自定义发货 无菌物品库", invoice.get("departCode").getAsString() + " "
				+ invoice.get("depart").getAsString() + " " + invoice.get("invoiceType").getAsString() + " "
				+ invoice.get("sourceWarehouseName").getAsString());
		// Custom delivery stores one line per package type, here each with amount 1 and one
		// barcode.
		assertEquals("换药包 1 1; 腹腔镜器械包 1 1; ", goods(invoice));

		// the next delivery's department is scanned
		scan(custom, "IV4010003");
		waitFor(() -> "眼科".equals(depart.getText().toString()));
		scan(custom, "IV0010002");
		waitFor(() -> "共1个包,共0件一次性物品".equals(summary.getText().toString()));
		click(custom, R.id.common_btn_submit);
		confirm();
		// No toast is awaited here, so the test waits for the second stored invoice instead.
		waitFor(() -> server.array("invoices").size() == seeded + 2);
		assertEquals("IV4003", delivered(1).get("departCode").getAsString());
	}

	@Test
	public void reservationListFiltersAndOpensAScannedReservation() {
		pref(R.string.ConfigKey_Invoice_OperationReservation);
		OperationReservationListActivity list = open("手术预约发货", OperationReservationListActivity.class);
		ListView rows = list.findViewById(R.id.operationReservationTaskList_listView);
		waitFor(() -> "眼科 骨科".equals(texts(rows, R.id.operationReservationTaskListItem_tv_depart)));
		assertEquals("3号手术间 5号手术间", texts(rows, R.id.operationReservationTaskListItem_tv_operationRoom));
		// The department filter uses this screen's own id, while the console-name and date
		// spinners reuse the invoice list's ids.
		int[][] filters = { { R.id.operationReservationTaskList_spn_depart, 2 }, { R.id.operationReservationTaskList_spn_depart, 0 },
				{ R.id.invoiceTaskList_spn_consoleName, 1 }, { R.id.invoiceTaskList_spn_consoleName, 0 },
				{ R.id.invoiceTaskList_spn_applyDate, 2 }, { R.id.invoiceTaskList_spn_applyDate, 0 } };
		String[] shown = { "骨科", "眼科 骨科", "眼科", "眼科 骨科", "骨科", "眼科 骨科" }; // 骨科, 3号手术间, 2024-06-04
		filter(list, filters, rows, R.id.operationReservationTaskListItem_tv_depart, shown);

		// The reservation intent carries the plan id as a string extra, not a long as on the plan
		// list.
		scan(list, "IV4030003");
		Intent opened = waitForStarted(list);
		assertEquals(OperationReservationActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("IV4002 8203 5号手术间", opened.getStringExtra("departCode") + " " + opened.getStringExtra("invoicePlanId")
				+ " " + opened.getStringExtra("operationRoom"));
	}

	@Test
	@Config(qualifiers = "h1200dp") // a screen tall enough to show every line
	public void reservationDeliverySendsTheScannedPackageAndTerminatesASwipedLine() {
		pref(R.string.ConfigKey_Invoice_OperationReservation);
		OperationReservationListActivity list = open("手术预约发货", OperationReservationListActivity.class);
		ListView rows = list.findViewById(R.id.operationReservationTaskList_listView);
		waitFor(() -> "眼科 骨科".equals(texts(rows, R.id.operationReservationTaskListItem_tv_depart)));
		clickRow(rows, 0);
		Intent opened = waitForStarted(list);
		// Row 0 merges two reservations of one department, so both ids travel in one extra joined
		// by ';'.
		assertEquals("8201;8202", opened.getStringExtra("invoicePlanId"));
		OperationReservationActivity delivery = start(OperationReservationActivity.class, opened);
		ListView goods = delivery.findViewById(R.id.invoiceTask_listView_goodsOfAllList);
		waitFor(() -> "腹腔镜器械包 气管切开包 换药包".equals(texts(goods, R.id.invoicePlanGoodsListItem_displayName)));
		// Three goods show only two console names because texts skips rows whose text view is
		// empty.
		assertEquals("1号台 2号台", texts(goods, R.id.invoicePlanGoodsListItem_consoleName));
		scan(delivery, "IV0010006");
		TextView summary = delivery.findViewById(R.id.invoiceTask_tv_summary);
		waitFor(() -> "共1个包,共0件一次性物品".equals(summary.getText().toString()));

		// a line with a scanned package cannot be ended; one with nothing scanned can
		terminate(goods, 0);
		waitForToast("已扫数量大于0,不能终止");
		// Row 1 had nothing scanned, so terminating it removes it from the list.
		terminate(goods, 1);
		waitFor(() -> "腹腔镜器械包 换药包".equals(texts(goods, R.id.invoicePlanGoodsListItem_displayName)));
		click(delivery, R.id.common_btn_submit);
		confirm();
		waitFor(delivery::isFinishing);
		assertEquals("已发货", plan(8201).get("status").getAsString());
		// The ended line stays in plan 8201's stored goods, marked terminated with its count
		// unchanged.
		assertEquals("{\"tousseItemId\":92012,\"name\":\"气管切开包\",\"count\":1,\"terminated\":true}",
				plan(8201).getAsJsonArray("goods").get(1).toString());
		// The other merged reservation, 8202, is left without a status.
		assertEquals(false, plan(8202).has("status"));
		JsonObject invoice = delivered(0);
		assertEquals("IV4003 手术预约多单合并发货 [8201]", invoice.get("departCode").getAsString() + " "
				+ invoice.get("invoiceType").getAsString() + " " + invoice.get("invoicePlanIds"));
		assertEquals("腹腔镜器械包 1 1; ", goods(invoice));
	}

	@Test
	public void planDeliveryRefusesAFailedMonitoringAnUnplannedOrSentPackageAndAnIncompleteSubmit() {
		pref(R.string.ConfigKey_Invoice_AssistentSender);
		InvoicePlanListActivity list = openPlanList();
		// Scanning a plan barcode on the list opens that plan screen directly, with no row click.
		scan(list, "IV4020001");
		InvoicePlanActivity plan = next(list, InvoicePlanActivity.class);
		ListView goods = plan.findViewById(R.id.invoiceTask_listView_goodsOfAllList);
		waitFor(() -> "清创缝合包 医用纱布".equals(texts(goods, R.id.invoicePlanGoodsListItem_displayName)));
		// The checker is required before goods: the first submit asks for the checker, and the
		// second, with the checker filled in, asks for goods.
		click(plan, R.id.common_btn_submit);
		waitForToast("请扫描核对员信息");
		scan(plan, "IV301");
		waitFor(() -> "王核对".equals(((TextView) plan.findViewById(R.id.invoiceTask_ed_assitentSender)).getText().toString()));
		click(plan, R.id.common_btn_submit);
		waitForToast("请扫描物品");

		scan(plan, "IV0010003");
		waitForToast("[清创缝合包]生物监测结果为不合格，不能发货");
		scan(plan, "IV0010004");
		waitForToast("该物品不在发货计划内");
		scan(plan, "IV0010005");
		waitForToast("条码为IV0010005的换药包已发货，不能重复发货");
		// None of the three refused scans added anything to any line.
		assertEquals("0 0", texts(goods, R.id.invoicePlanGoodsListItem_addedCount));
	}

	@Test
	public void customDeliveryRefusesDisposablesAndASubmitWithoutDepartment() {
		pref(R.string.ConfigKey_Invoice_CustomInvoice);
		CustomInvoiceActivity custom = open("自定义发货", CustomInvoiceActivity.class);
		// Disposables are refused on this screen before anything is added to the list.
		scan(custom, "IV1010001");
		waitForToast("自定义发货暂时不支持一次性物品和高值耗材");
		scan(custom, "IV0010004");
		waitFor(() -> "共1个包,共0件一次性物品".equals(((TextView) custom.findViewById(R.id.invoiceTask_tv_summary)).getText().toString()));
		// With goods but no department, the confirm dialog still shows, and the failure comes
		// after it.
		click(custom, R.id.common_btn_submit);
		confirm();
		waitForToast("提交失败。请选择发货科室");
		// A failed submit stores no invoice and leaves the package without a status.
		assertEquals(seeded, server.array("invoices").size());
		assertEquals(false, StubServer.find(server.array("tousseInstances"), "barcode", "IV0010004").has("status"));
	}

	// ---- helpers ----

	private InvoicePlanListActivity openPlanList() {
		// Relies on no delivery-type setting being on, since only then does the tile open the plan
		// list without a chooser.
		HomeActivity home = loginAdmin();
		clickTile(home, "发货任务");
		return next(home, InvoicePlanListActivity.class);
	}

	/** Opens a delivery type from the chooser that the settings add to Home's tile. */
	private <T extends Activity> T open(String type, Class<T> screen) {
		// The matching type must be enabled through pref first; otherwise the tile opens the plan
		// list and no chooser appears.
		HomeActivity home = loginAdmin();
		clickTile(home, "发货任务");
		choose(type);
		return next(home, screen);
	}

	/** Swipes the row open as a user does and taps its 终止. */
	private static void terminate(ListView list, int position) {
		// Waits until the row has been drawn as a child, because the goods may still be loading.
		waitFor(() -> list.getChildCount() > position);
		View row = list.getChildAt(position);
		long t = SystemClock.uptimeMillis();
		// A press at x=300 moving to 150 and then 0 over 300 ms along y=10 is a leftward swipe,
		// which opens the row's side button.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 150, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 0, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 0, 10, 0));
		// SwipeListView keeps the opened row in a static field, so matching it shows the swipe
		// registered before the button is tapped.
		assertEquals(row, SwipeListView.mSwipeView);
		row.findViewById(R.id.tv_left).performClick();
		// Idling the main looper runs the work the click posted, so the list is updated before the
		// caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JsonObject plan(long id) {
		// The id is compared as a string, so the long is converted first.
		return StubServer.find(server.array("invoicePlans"), "id", String.valueOf(id));
	}

	/** Each sent line as name, amount and the number of barcodes. */
	private static String goods(JsonObject invoice) {
		// Builds text such as "清创缝合包 2 2; " for each line, always with a trailing separator.
		StringBuilder text = new StringBuilder();
		for (JsonElement e : invoice.getAsJsonArray("goods")) {
			JsonObject line = e.getAsJsonObject();
			text.append(line.get("name").getAsString()).append(' ').append(line.get("amount").getAsInt()).append(' ')
					.append(line.getAsJsonArray("barcodes").size()).append("; ");
		}
		return text.toString();
	}

	/**
	 * commit writes synchronously, so the setting is already stored when the next screen reads it.
	 */
	private static void pref(int keyId) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(keyId), true).commit();
	}

	/** The text of one view of each row as the list draws it, joined by spaces. */
	private static String texts(ListView list, int textId) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing a null convertView builds a fresh row for every position, so rows off screen
			// are counted too; rows whose view is missing or empty are skipped.
			View row = adapter.getView(i, null, list);
			TextView view = row.findViewById(textId);
			if (view != null && view.getText().length() > 0)
				text.append(view.getText()).append(' ');
		}
		return text.toString().trim();
	}

	/**
	 * Picks each {spinner, position} in turn as a user does: after the list shows the rows expected, waits for the
	 * screen's 请稍候 dialog to go, that is for the requests the spinners' own selections started to come back.
	 */
	private static void filter(Activity activity, int[][] filters, ListView rows, int textId, String[] shown) {
		for (int i = 0; i < filters.length; i++) {
			// Before each pick, waits for the list the previous pick should give, shown[i - 1];
			// before the first pick, it only waits for the dialog to close.
			settle(rows, textId, i == 0 ? null : shown[i - 1]);
			((Spinner) activity.findViewById(filters[i][0])).setSelection(filters[i][1]);
		}
		// Waits once more for the last pick's result, which closes the check of the whole
		// sequence.
		settle(rows, textId, shown[shown.length - 1]);
	}

	private static void settle(ListView rows, int textId, String expected) {
		waitFor(() -> {
			// Each poll advances the main looper by 50 ms, letting posted work and the spinners'
			// layout-time selections run before the check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Passes only when the rows match, or no rows are expected yet, and no ProgressDialog
			// is showing.
			return (expected == null || expected.equals(texts(rows, textId)))
					&& !(dialog instanceof ProgressDialog && dialog.isShowing());
		});
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(View refreshView) {
		long t = SystemClock.uptimeMillis();
		// A drag from y=5 down to y=300 at x=20 over 300 ms, released at the bottom, to start the
		// list's refresh.
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 100, 0));
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 20, 300, 0));
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 300, 0));
	}

	private static void confirm() {
		// Acts on the newest alert dialog, so the caller must have just triggered the confirmation
		// it means to accept.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
