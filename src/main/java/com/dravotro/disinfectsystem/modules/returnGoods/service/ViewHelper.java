/*
 * Sets up the item list on a return-goods record screen: a QuickAdapter that draws each item's
 * name and amount, plus a click handler that pops up that item's details through the application's
 * showMessage. The adapter and listener are attached to the activity's returnGoodsRecord_listView,
 * and the still-empty adapter is returned so the caller can fill it once data arrives.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.service;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.modules.returnGoods.model.ReturnGoodsItem;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import org.apache.commons.collections4.CollectionUtils;

public class ViewHelper {

  public static QuickAdapter<ReturnGoodsItem> initListView(Activity activity) {
    QuickAdapter<ReturnGoodsItem> listAdapter =
        new QuickAdapter<ReturnGoodsItem>(activity, R.layout.item_return_goods_item) {
          @Override
          protected void convert(BaseAdapterHelper helper, ReturnGoodsItem item) {
            helper.setText(R.id.returnGoodsItem_tv_name, item.getTousseName());
            helper.setText(R.id.returnGoodsItem_tv_amount, String.valueOf(item.getAmount()));
          }
        };

    // Captured as a final local so the anonymous listener below can use it; the cast fails if the
    // activity's application is not a DisinfectsystemApp.
    final DisinfectsystemApp app = ((DisinfectsystemApp) activity.getApplication());

    AdapterView.OnItemClickListener onItemClickListener =
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ReturnGoodsItem item = (ReturnGoodsItem) parent.getItemAtPosition(position);
            // Batch stock wins over the instance list; an item with neither a batch stock nor any
            // tousse instances shows nothing when tapped.
            if (item.getDiposableGoodBatchStock() != null) {
              // %.2f rounds the price to two decimals, so 12.5 shows as 12.50; this branch leaves
              // out the repacking flag that the instance branch includes.
              String msg =
                  String.format(
                      "批次:%s 单价:%.2f 重新发货:%s",
                      item.getDiposableGoodBatchStock().getBatchNumber(),
                      item.getFluctuationPrice(),
                      item.getIsDelivery());
              ((DisinfectsystemApp) app).showMessage(msg, 1);
            } else if (CollectionUtils.isNotEmpty(item.getTousseInstanceList())) {
              StringBuilder sb = new StringBuilder();
              sb.append("单价:").append(String.format("%.2f", item.getFluctuationPrice())).append('\n');
              sb.append("重新发货:").append(item.getIsDelivery()).append('\n');
              sb.append("重新装配:").append(item.getIsPacking()).append("\n\n");
              sb.append("条码:");
              // Each barcode goes on its own line after the "条码:" header, one line per instance in
              // list order.
              for (TousseInstance ti : item.getTousseInstanceList()) {
                sb.append('\n').append(ti.getBarcode());
              }
              ((DisinfectsystemApp) app).showMessage(sb.toString(), 1);
            }
          }
        };

    // The activity's content view must already hold this ListView; if setContentView has not run
    // yet, findViewById returns null and setAdapter throws.
    ListView listView = (ListView) activity.findViewById(R.id.returnGoodsRecord_listView);
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(onItemClickListener);

    // Returned with no rows; callers fill it with replaceAll when their fetch succeeds.
    return listAdapter;
  }
}
