/*
 * Drives the package review screen. A test reaches it through the home tile and the task-group
 * chooser, then waits for the screen's config request to finish. Scanned packs are added to a list
 * with a running count. Submit is refused until a basket is scanned. A confirmed submit stamps
 * each listed pack on the server with reviewer, task group and basket barcode, then clears the
 * screen. The refusals are a pack scanned twice, which is offered for removal, and a pack the
 * server already marks as reviewed. Pack state is read from the server's "tousseInstances" array
 * through pack.
 */
package com.dravotro.disinfectsystem.modules.reviewtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.reviewtask.view.ReviewTaskActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class ReviewTaskJobsTest extends TestSupport {

	@Test
	public void reviewsABasketOfPacksForTheChosenTaskGroup() {
		ReviewTaskActivity review = openReview("器械组");
		assertEquals("器械组", text(review, R.id.reviewTask_tv_currentTaskGroup));
		scanPack(review, "RV001", 1);
		scanPack(review, "RV002", 2);
		// the seeded config asks first-supply-room users for a basket
		click(review, R.id.common_btn_submit);
		waitForToast("请先扫描篮筐条码");
		// The refused submit wrote nothing to the server.
		assertFalse(pack("RV001").has("reviewer"));

		scan(review, "RV201");
		waitFor(() -> "审核篮筐".equals(text(review, R.id.reviewTask_tv_basketName)));
		click(review, R.id.common_btn_submit);
		confirm("是否提交审核信息?");
		waitForToast("审核成功");
		// After a successful review the basket name and pack list are cleared for the next basket.
		assertEquals("", text(review, R.id.reviewTask_tv_basketName));
		assertEquals(0, list(review).getAdapter().getCount());
		for (String barcode : new String[] { "RV001", "RV002" }) {
			assertEquals("张护士长", StubServer.str(pack(barcode), "reviewer"));
			assertEquals("器械组", StubServer.str(pack(barcode), "taskGroup"));
			assertEquals("RV201", StubServer.str(pack(barcode), "containerBarcode"));
		}
	}

	@Test
	public void aRescannedPackIsOfferedForRemovalAndAReviewedOneIsRefused() {
		ReviewTaskActivity review = openReview("敷料组");
		scanPack(review, "RV001", 1);
		scan(review, "RV001");
		confirm("是否移除[清创缝合包]？");
		assertEquals(0, list(review).getAdapter().getCount());
		// The count text follows the removal down to 0.
		assertEquals("0", text(review, R.id.reviewTask_tv_tousseAmount));

		// Any reviewer on the server's pack makes a later scan refuse it.
		pack("RV002").addProperty("reviewer", "李护士");
		scan(review, "RV002");
		waitForToast("该器械包已审核：RV002");
		assertEquals(0, list(review).getAdapter().getCount());
	}

	/** Home → 配包审核 → the task group chooser → the review screen, its config read. */
	private ReviewTaskActivity openReview(String taskGroup) {
		HomeActivity home = loginAdmin();
		clickTile(home, "配包审核");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "选择任务组".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		choose(taskGroup);
		ReviewTaskActivity review = next(home, ReviewTaskActivity.class);
		// Done once the latest dialog is not a showing progress dialog, meaning the config reply
		// has been handled.
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
		});
		return review;
	}

	private void scanPack(ReviewTaskActivity review, String barcode, int count) {
		scan(review, barcode);
		// The count text is the signal that the scan's lookup returned and the pack was listed.
		waitFor(() -> String.valueOf(count).equals(text(review, R.id.reviewTask_tv_tousseAmount)));
	}

	private static void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the submit or removal the button starts has run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JsonObject pack(String barcode) {
		return StubServer.find(server.array("tousseInstances"), "barcode", barcode);
	}

	private static ListView list(ReviewTaskActivity review) {
		return (ListView) review.findViewById(R.id.reviewTask_listView_tousse);
	}

	private static String text(ReviewTaskActivity review, int id) {
		return ((TextView) review.findViewById(id)).getText().toString();
	}
}
