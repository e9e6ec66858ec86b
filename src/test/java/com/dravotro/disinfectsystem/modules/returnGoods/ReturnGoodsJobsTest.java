/*
 * Drives the return-goods screens. The list shows returns newest first, and a row opens the
 * record's details and items. A disposable return takes its department from the returner typed by
 * staff number and asks for an amount per scan. A package return takes its department from a
 * scanned department barcode and merges packages with the same name into one counted row. answer
 * and confirm press the latest AlertDialog and then idle the main looper, so the click's handler
 * has run before the next assertion. A new record is read from the server's "returnGoodsRecords"
 * at index 2, after the two seeded ones.
 */
package com.dravotro.disinfectsystem.modules.returnGoods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.returnGoods.view.AddReturnGoodsRecordActivity;
import com.dravotro.disinfectsystem.modules.returnGoods.view.ReturnGoodsRecordListActivity;
import com.dravotro.disinfectsystem.modules.returnGoods.view.ViewReturnGoodsRecordActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rows of the seeded list, newest first: 2102 内科 一次性物品, 2101 手术室 器械包. */
public class ReturnGoodsJobsTest extends TestSupport {

	@Test
	public void listShowsTheReturnsAndARowOpensItWithItsItems() {
		ReturnGoodsRecordListActivity list = openList();
		// Row 0 is the newer seeded record of 内科, row 1 the older one of 手术室.
		assertEquals("内科", text(rows(list), 0, R.id.returnGoodsRecordListItem_tv_depart));
		assertEquals("器械包", text(rows(list), 1, R.id.returnGoodsRecordListItem_tv_type));
		// The list shows the return time as month-day and hour:minute only.
		assertEquals("03-05 14:30", text(rows(list), 1, R.id.returnGoodsRecordListItem_tv_returnTime));

		clickRow(rows(list), 1);
		// The row click only requests the view screen; the test starts it with the same intent,
		// which carries the record id.
		Intent intent = waitForStarted(list);
		assertEquals(2101L, intent.getLongExtra("returnGoodsRecordID", -1));
		ViewReturnGoodsRecordActivity view = start(ViewReturnGoodsRecordActivity.class, intent);
		waitFor(() -> items(view).getAdapter().getCount() == 1);
		assertEquals("王医生", field(view, R.id.returnGoodsRecord_tv_returnOfPeople));
		assertEquals("手术室", field(view, R.id.returnGoodsRecord_tv_depart));
		assertEquals("2026-03-05 14:30:00", field(view, R.id.returnGoodsRecord_tv_returnTime));
		assertEquals("换药包", text(items(view), 0, R.id.returnGoodsItem_tv_name));
		clickRow(items(view), 0);
		// Tapping an item toasts its price, its redeliver and repack flags, and then its barcodes
		// after a blank line.
		assertEquals("单价:12.50\n重新发货:否\n重新装配:是\n\n条码:\nUR002", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDisposableReturnTakesTheReturnerAndTheAmountAndIsStored() {
		ReturnGoodsRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddReturnGoodsRecordActivity add = next(list, AddReturnGoodsRecordActivity.class);
		// Picks the return type from the chooser, and the screen title follows the choice.
		choose("一次性物品");
		assertEquals("一次性物品退货", field(add, R.id.common_tv_title));

		// the returner typed by staff number brings the department with him
		shadowOf(add).clickMenuItem(R.id.returnGoodsRecordMenuItem_editReturnPeple);
		answer("wangyi");
		waitFor(() -> "王医生".equals(field(add, R.id.returnGoodsRecord_tv_returnOfPeople)));
		// The department comes with the returner, without a department scan.
		assertEquals("手术室", field(add, R.id.returnGoodsRecord_tv_depart));

		scan(add, "UR101");
		// Scanning a disposable item opens a dialog asking for the amount, which is awaited before
		// answering.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "请输入退货数量".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// an amount too long for a number is asked again
		answer("99999999999");
		// The toast is read at once because answer already idled the looper.
		assertEquals("请输入有效数字", ShadowToast.getTextOfLatestToast());
		answer("5");
		confirm();
		assertEquals("5", text(items(add), 0, R.id.returnGoodsItem_tv_amount));

		click(add, R.id.common_btn_submit);
		confirm();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Index 2 is the record just stored, after the two seeded ones.
		JsonObject record = server.array("returnGoodsRecords").get(2).getAsJsonObject();
		assertEquals("一次性物品", record.get("type").getAsString());
		assertEquals("SSS01", record.get("departCoding").getAsString());
		assertEquals("王医生", record.get("returnOfPeople").getAsString());
		assertEquals("张护士长", record.get("operator").getAsString());
		assertEquals("[{\"tousseName\":\"一次性注射器\",\"amount\":5,\"fluctuationPrice\":1.5,\"isDelivery\":\"否\","
				+ "\"diposableGoodBatchStock\":{\"batchNumber\":\"URB2601\"}}]", record.get("returnGoodsItems").toString());

		// Hands the add screen's result to the list, which reloads and shows the new return at the
		// top.
		shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
		waitFor(() -> rows(list).getAdapter().getCount() == 3);
		assertEquals("手术室", text(rows(list), 0, R.id.returnGoodsRecordListItem_tv_depart));
	}

	@Test
	public void aPackageReturnKeepsItsKindAndItsDepartmentAndCountsPackagesByName() {
		ReturnGoodsRecordListActivity list = openList();
		click(list, R.id.common_btn_add);
		AddReturnGoodsRecordActivity add = next(list, AddReturnGoodsRecordActivity.class);
		choose("器械包");
		click(add, R.id.common_btn_submit);
		// Submitting with neither department nor returner set is refused at once, before any
		// request.
		assertEquals("请扫描退货科室的条码，或录入退货人信息", ShadowToast.getTextOfLatestToast());

		// A department barcode sets the department of a package return directly.
		scan(add, "UR401");
		waitFor(() -> "内科".equals(field(add, R.id.returnGoodsRecord_tv_depart)));
		// A disposable item is refused in a package return.
		scan(add, "UR101");
		waitForToast("此退货单只能录入器械包退货信息");
		scan(add, "UR001");
		// A package scan opens a dialog titled with the package's name, where the repack choice is
		// made.
		waitFor(() -> "清创缝合包".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		choose("重新装配");
		confirm();
		scan(add, "UR003");
		// A second package with the same name joins the existing row, raising its amount to 2
		// rather than adding a row.
		waitFor(() -> "2".equals(text(items(add), 0, R.id.returnGoodsItem_tv_amount)));
		// with packages listed, a returner of another department is refused
		scan(add, "UR301");
		waitForToast("已添加物品，不能更改退货科室:");
		assertEquals("内科", field(add, R.id.returnGoodsRecord_tv_depart));
		// The refused returner is not filled in either.
		assertEquals("", field(add, R.id.returnGoodsRecord_tv_returnOfPeople));

		click(add, R.id.common_btn_submit);
		confirm();
		waitFor(add::isFinishing);
		JsonObject record = server.array("returnGoodsRecords").get(2).getAsJsonObject();
		assertEquals("器械包", record.get("type").getAsString());
		assertEquals("NKS01", record.get("departCoding").getAsString());
		// The repack choice becomes isPacking, and every scanned barcode is kept in
		// tousseInstanceList under the one merged item.
		assertEquals("[{\"tousseName\":\"清创缝合包\",\"amount\":2,\"fluctuationPrice\":32.5,\"isDelivery\":\"否\",\"isPacking\":\"是\","
				+ "\"tousseInstanceList\":[{\"barcode\":\"UR001\"},{\"barcode\":\"UR003\"}]}]",
				record.get("returnGoodsItems").toString());
	}

	private ReturnGoodsRecordListActivity openList() {
		HomeActivity home = loginAdmin();
		clickTile(home, "退货记录");
		ReturnGoodsRecordListActivity list = next(home, ReturnGoodsRecordListActivity.class);
		waitFor(() -> rows(list).getAdapter().getCount() == 2);
		return list;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.returnGoodsRecordList_listView);
	}

	private static ListView items(Activity screen) {
		return (ListView) screen.findViewById(R.id.returnGoodsRecord_listView);
	}

	private static String text(ListView list, int position, int id) {
		// Builds the row from the adapter with no recycled view, so rows are read whether drawn or
		// not.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String field(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types into the latest dialog's text field and presses its 确定. */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		confirm();
	}

	/** Presses 确定 (or 是) on the latest dialog; its answer runs on the main looper. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
