/*
 * Covers the pre-recycle screens. The list of recycling application forms is filtered by a group
 * spinner and puts forms already prepared after the rest. On the edit screen, item counts are
 * changed, a package is added through AddTousseActivity and a confirmer is set by scanning a user
 * barcode. The tests check that a form stored with these values is marked prepared, and that
 * unknown confirmers and duplicate packages are refused. openList waits for all three seeded forms
 * before a test starts. Results are read back from the server's "recyclingApplicationForms" array
 * through form.
 */
package com.dravotro.disinfectsystem.modules.recycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.recycle.model.RecyclingApplicationForm;
import com.dravotro.disinfectsystem.modules.recycle.view.AddTousseActivity;
import com.dravotro.disinfectsystem.modules.recycle.view.ModifyRecyclingRecordActivity;
import com.dravotro.disinfectsystem.modules.recycle.view.RecyclingListActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class PreRecycleJobsTest extends TestSupport {

	@Test
	public void listShowsFormsByGroupPreparedLastAndPullRefreshes() {
		RecyclingListActivity list = openList();
		ListView rows = list.findViewById(R.id.recyclingRecordList_listView);
		// Seed order shows 9003, 9001, 9002, with all three unprepared at this point.
		assertEquals("9003 9001 9002", ids(rows));

		Spinner groups = list.findViewById(R.id.recyclingRecordList_spn_group);
		// The spinner holds three entries; entry 2 leaves only 9002 and entry 1 leaves 9003 and
		// 9001.
		assertEquals(3, groups.getAdapter().getCount());
		groups.setSelection(2);
		waitFor(() -> ids(rows).equals("9002"));
		groups.setSelection(1);
		waitFor(() -> ids(rows).equals("9003 9001"));

		// the server prepares form 9003 meanwhile; a pull shows it last
		form("9003").addProperty("isPrepareRecycled", 1);
		pull(list.findViewById(R.id.recyclingRecordList_refresh_view));
		// Once 9003 is prepared it moves behind the unprepared 9001 in the same group.
		waitFor(() -> ids(rows).equals("9001 9003"));
	}

	@Test
	public void preRecycleAFormWithEditedCountsAnAddedPackageAndAScannedConfirmer() {
		RecyclingListActivity list = openList();
		// Row 1 of the seeded list is form 9001, which the assertions at the end read back.
		clickRow(list.findViewById(R.id.recyclingRecordList_listView), 1);
		ModifyRecyclingRecordActivity edit = next(list, ModifyRecyclingRecordActivity.class);
		ListView items = edit.findViewById(R.id.recyclingRecord_listView_applicationForm);
		waitFor(() -> items.getAdapter().getCount() == 2);
		assertEquals("李护士", text(edit, R.id.recyclingRecord_ed_applicant));
		// Sets the first item's recycle count to 2; the second item is left as loaded, and the
		// stored amounts end as 2, 0, 1.
		count(items, 0).setText("2");

		click(edit, R.id.common_btn_add);
		AddTousseActivity add = next(edit, AddTousseActivity.class);
		type(add, R.id.recyclingAddTousse_ed_addTousseInput, "hyb");
		click(add, R.id.recyclingAddTousse_btn_search);
		ListView found = add.findViewById(R.id.recyclingAddTousse_listView_defineTousse);
		waitFor(() -> found.getAdapter().getCount() == 1);
		clickRow(found, 0);
		// Picking a search result closes the add screen right away, carrying the chosen package in
		// its result intent.
		assertTrue(add.isFinishing());
		// The result is delivered by hand with the add screen's own result intent, so the edit
		// screen appends the chosen package.
		shadowOf(edit).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitFor(() -> items.getAdapter().getCount() == 3);
		count(items, 2).setText("1");

		// A user barcode scanned on the edit screen fills the confirmer field once the lookup
		// returns.
		scan(edit, "RC2010001");
		waitFor(() -> text(edit, R.id.recyclingRecord_ed_comfirmer).equals("王回收"));

		click(edit, R.id.common_btn_submit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		JsonObject form = form("9001");
		assertEquals(1, form.get("isPrepareRecycled").getAsInt());
		assertEquals("王回收", form.get("comfirmor").getAsString());
		assertEquals("[2, 0, 1]", amounts(form));
		// The package added through search becomes the third item, holding definition 103.
		assertEquals("103", form.getAsJsonArray("items").get(2).getAsJsonObject().get("tousseDefineId").getAsString());
	}

	@Test
	public void unknownConfirmerAndAPackageAlreadyListedAreRefused() {
		RecyclingListActivity list = openList();
		clickRow(list.findViewById(R.id.recyclingRecordList_listView), 1);
		ModifyRecyclingRecordActivity edit = next(list, ModifyRecyclingRecordActivity.class);
		ListView items = edit.findViewById(R.id.recyclingRecord_listView_applicationForm);
		waitFor(() -> items.getAdapter().getCount() == 2);
		scan(edit, "RC2999999");
		waitForToast("用户不存在：RC2999999");
		// A failed user lookup leaves the confirmer empty.
		assertEquals("", text(edit, R.id.recyclingRecord_ed_comfirmer));

		click(edit, R.id.common_btn_add);
		AddTousseActivity add = next(edit, AddTousseActivity.class);
		type(add, R.id.recyclingAddTousse_ed_addTousseInput, "清创");
		click(add, R.id.recyclingAddTousse_btn_search);
		ListView found = add.findViewById(R.id.recyclingAddTousse_listView_defineTousse);
		waitFor(() -> found.getAdapter().getCount() == 1);
		clickRow(found, 0);
		shadowOf(edit).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
		// A package whose name is already on the form is refused by a toast, and the item count
		// stays at 2.
		waitForToast("清创缝合包,回收列表已存在!");
		assertEquals(2, items.getAdapter().getCount());
	}

	private RecyclingListActivity openList() {
		HomeActivity home = loginAdmin();
		clickTile(home, "预回收");
		RecyclingListActivity list = next(home, RecyclingListActivity.class);
		ListView rows = list.findViewById(R.id.recyclingRecordList_listView);
		// Waits for exactly the three seeded forms, so ids and row positions in the tests are
		// stable.
		waitFor(() -> rows.getAdapter().getCount() == 3);
		return list;
	}

	private JsonObject form(String id) {
		return StubServer.find(server.state.getAsJsonArray("recyclingApplicationForms"), "id", id);
	}

	private static String amounts(JsonObject form) {
		StringBuilder s = new StringBuilder();
		// Joins each item's prepareRecycleAmount with ", " inside brackets, for example "[2, 0,
		// 1]".
		form.getAsJsonArray("items").forEach(e -> s.append(s.length() == 0 ? "" : ", ")
				.append(e.getAsJsonObject().get("prepareRecycleAmount").getAsInt()));
		return "[" + s + "]";
	}

	private static String ids(ListView rows) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : " ").append(((RecyclingApplicationForm) rows.getAdapter().getItem(i)).getId());
		return s.toString();
	}

	private static String text(Activity activity, int id) {
		// The confirmer and applicant fields are EditTexts, hence the cast.
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** The count field of a row, scrolled into view. */
	private static EditText count(ListView list, int position) {
		// Only rows on screen have child views, so the row is scrolled into view first.
		list.setSelection(position);
		waitFor(() -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position);
		// getChildAt counts from the first visible row: position 2 with row 1 at the top gives
		// child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.recyclingForm_ed_recycleCount);
	}

	/** Pulls the content down from its top and lets go. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and its y; the finger moves from y 10 to 300 at x 10 and is
		// released there.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } })
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}
}
