/*
 * Drives the sterile-loading screen through Robolectric against the stub server and checks both
 * the screen and the packs the server stores. Each test first opens the screen with openLoading,
 * which logs in as admin, taps the home tile and drains the main looper. The helpers read the pack
 * list and the summary texts, and pack looks up a pack by barcode in the server's
 * "tousseInstances" array. In the first test the order of scans matters: the basket scan sets the
 * target, the first scan of a pack loads it, and a second scan of that pack asks to take it out.
 */
package com.dravotro.disinfectsystem.modules.sterile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.TestSupport;
import com.dravotro.disinfectsystem.common.model.ItemAmountInfo;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.modules.home.view.HomeActivity;
import com.dravotro.disinfectsystem.modules.sterile.view.SterileLoadingActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class SterileLoadingJobsTest extends TestSupport {

	@Test
	public void loadsPacksIntoAScannedBasketAndTakesARescannedOneOut() {
		SterileLoadingActivity loading = openLoading();
		scan(loading, "RV202");
		// the basket's current contents show
		waitFor(() -> "灭菌篮筐".equals(text(loading, R.id.sterileLoading_tv_basketName)));
		assertEquals("RV202", text(loading, R.id.sterileLoading_tv_basketBarcode));
		assertEquals("共1个器械包", text(loading, R.id.sterileLoading_tv_summary));
		// Before anything is loaded, the list shows the basket's existing pack.
		assertEquals("腹腔镜器械包", ((TousseInstance) packs(loading).getItemAtPosition(0)).getTousseName());

		scan(loading, "RV004");
		waitForToast("1个气管切开包，入筐成功");
		assertEquals("共2个器械包", text(loading, R.id.sterileLoading_tv_summary));
		// A newly loaded pack is listed first, ahead of the basket's existing pack.
		assertEquals("RV004", ((TousseInstance) packs(loading).getItemAtPosition(0)).getBarcode());
		ListView counts = (ListView) loading.findViewById(R.id.sterileLoading_listView_tousseStatistics);
		// The statistics list has one row per pack definition, so two different packs give two
		// rows.
		assertEquals(2, counts.getAdapter().getCount());
		// Loading is written to the server: the pack's containerBarcode becomes the scanned
		// basket's barcode.
		assertEquals("RV202", StubServer.str(pack("RV004"), "containerBarcode"));

		scan(loading, "RV004");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否从灭菌篮筐中移除[气管切开包]？", String.valueOf(shadowOf(dialog).getMessage()));
		// Confirming the removal deletes the containerBarcode field from the stored pack rather
		// than leaving an empty value.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("移除成功");
		assertFalse(pack("RV004").has("containerBarcode"));
		assertEquals("共1个器械包", text(loading, R.id.sterileLoading_tv_summary));
		assertEquals("腹腔镜器械包", ((ItemAmountInfo) counts.getItemAtPosition(0)).getItemDefinitionName());
		assertEquals(1, counts.getAdapter().getCount());
		// a pack that names itself, not its definition's id
		scan(loading, "ST303");
		waitForToast("1个腹腔镜器械包，入筐成功");
	}

	@Test
	public void aPackNeedsABasketFirst() {
		SterileLoadingActivity loading = openLoading();
		scan(loading, "RV004");
		waitForToast("请先扫描篮筐");
		// With no basket scanned, the pack scan changes neither the server nor the list.
		assertFalse(pack("RV004").has("containerBarcode"));
		assertEquals(0, packs(loading).getAdapter().getCount());
	}

	private SterileLoadingActivity openLoading() {
		HomeActivity home = loginAdmin();
		clickTile(home, "灭菌装载");
		SterileLoadingActivity loading = next(home, SterileLoadingActivity.class);
		// Draining the main looper lets the screen finish its start-up work before the test scans.
		shadowOf(Looper.getMainLooper()).idle();
		return loading;
	}

	private JsonObject pack(String barcode) {
		return StubServer.find(server.array("tousseInstances"), "barcode", barcode);
	}

	private static ListView packs(SterileLoadingActivity loading) {
		return (ListView) loading.findViewById(R.id.sterileLoading_listView_tousse);
	}

	private static String text(SterileLoadingActivity loading, int id) {
		return ((TextView) loading.findViewById(id)).getText().toString();
	}
}
