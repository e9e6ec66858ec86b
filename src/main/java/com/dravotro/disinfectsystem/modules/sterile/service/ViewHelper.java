/*
 * Fills the goods list on the sterilization record screen and updates its pack count summary.
 * reBindListView builds parallel group and child data lists from the containers and loose packs,
 * binds them through a SimpleExpandableListAdapter, optionally expands the loose-pack group, and
 * then writes the total from countTousseInstance into the summary text view.
 */
package com.dravotro.disinfectsystem.modules.sterile.service;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.model.ContainerStatus2;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.MathTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ViewHelper {

	/**
	 * An amount of zero or less clears the summary text instead of showing a count.
	 */
	private static void updateSummary(Activity activity, int amount) {
		String notice = "";
		if(amount > 0) {
			notice = "共" + amount + "个器械包";
		}
		AndroidUiUtil.setText(activity, notice, R.id.sterileRecord_tv_summary);
	}

	/**
	 * Adds each container's pack count and then the loose pack count. For example, containers of 3
	 * and 4 packs plus 2 loose packs give 9, shown as "共9个器械包". This counts every container
	 * status, including any with no container, which reBindListView leaves out of the list.
	 */
	private static int countTousseInstance(Collection<ContainerStatus2> containerStatusList, Collection<TousseInstance> tousseInstances) {
		int amount = 0;
		if(CollectionUtils.isNotEmpty(containerStatusList)) {
			for(ContainerStatus2 status : containerStatusList) {
				amount = MathTools.add(amount, status.getTousseInstances().size()).intValue();
			}
		}
		if(CollectionUtils.isNotEmpty(tousseInstances)) {
			amount = MathTools.add(amount, tousseInstances.size()).intValue();
		}
		return amount;
	}

	/**
	 * groupDatas and childDatas are kept index-aligned: each group map added is paired with
	 * exactly one child list, in the same order, because the adapter matches them by position.
	 */
	public static void reBindListView(Activity activity, Collection<ContainerStatus2> containerStatusList, Collection<TousseInstance> tousseInstances, boolean showPosition, boolean expandAddTousseGroupInAndroidSterileView) {
		List<Map<String, String>> groupDatas = new ArrayList<Map<String,String>>();  
		List<List<Map<String, String>>> childDatas = new ArrayList<List<Map<String, String>>>();
		Map<String, String> groupDataMap;
		Map<String, String> childDataMap;

		if(containerStatusList != null){
			for(ContainerStatus2 containerStatus : containerStatusList) {
				// Entries without a container get no group, so their packs appear in the list only
				// through the summary count.
				if(containerStatus.getContainer() != null) {
					//区域
					groupDataMap = new HashMap<String, String>();
					groupDatas.add(groupDataMap);

					groupDataMap.put("name", containerStatus.getContainer().getName());
					groupDataMap.put("barcode", containerStatus.getContainer().getBarcode());
					groupDataMap.put("position", containerStatus.getContainer().getPosition());

					//物品
					ArrayList<Map<String, String>> childData = new ArrayList<Map<String, String>>();
					childDatas.add(childData);
					// Each container's pack list is iterated directly, so it must not be null.
					for(TousseInstance tousseInstance : containerStatus.getTousseInstances()) {
						childDataMap = new HashMap<String, String>();
						childData.add(childDataMap);

						childDataMap.put("name", tousseInstance.getTousseName());
						childDataMap.put("barcode", tousseInstance.getBarcode());
					}
				}
			}
		}

		// With positions shown, each loose pack becomes its own group labelled with its sterilizer
		// position and holding that pack as its single child.
		if(showPosition) {
			if(!CollectionUtils.isEmpty(tousseInstances)) {
				for(TousseInstance tousseInstance : tousseInstances) {
					groupDataMap = new HashMap<String, String>();
					groupDatas.add(groupDataMap);
					groupDataMap.put("name", tousseInstance.getTousseName());
					groupDataMap.put("position", tousseInstance.getSterilizerPosition());

					ArrayList<Map<String, String>> childData = new ArrayList<Map<String, String>>();
					childDatas.add(childData);

					childDataMap = new HashMap<String, String>();
					childData.add(childDataMap);

					childDataMap.put("name", tousseInstance.getTousseName());
					childDataMap.put("barcode", tousseInstance.getBarcode());
				}
			}
		} else {
			// Without positions, all loose packs go into one group under a fixed label, which the
			// expand step below looks up by name.
			if(!CollectionUtils.isEmpty(tousseInstances)) {
				groupDataMap = new HashMap<String, String>();
				groupDatas.add(groupDataMap);
				groupDataMap.put("name", "单独添加的器械包");

				ArrayList<Map<String, String>> childData = new ArrayList<Map<String, String>>();
				childDatas.add(childData);

				for(TousseInstance tousseInstance : tousseInstances) {
					childDataMap = new HashMap<String, String>();
					childData.add(childDataMap);
					childDataMap.put("name", tousseInstance.getTousseName());
					childDataMap.put("barcode", tousseInstance.getBarcode());
				}
			}
		}

		String[] groupFrom;
		int[] groupTo;
		int groupLayout;

		// The group layout and its mapped keys follow showPosition. Container groups also carry a
		// barcode, but it is never bound.
		if(showPosition) {
			groupFrom = new String[]{"name", "position"};		
			groupTo = new int[]{R.id.washRecord_sterileRecord_tv_container_name, R.id.washRecord_sterileRecord_tv_container_position};
			groupLayout = R.layout.item_wash_record_sterile_record_container_position;
		} else {
			groupFrom = new String[]{"name"};		
			groupTo = new int[]{R.id.washRecord_sterileRecord_tv_container_name};
			groupLayout = R.layout.item_wash_record_sterile_record_container;
		}

		SimpleExpandableListAdapter listItemAdapter=new SimpleExpandableListAdapter(activity, groupDatas, 
				groupLayout, 
				groupFrom, 
				groupTo, 
				childDatas, 
				R.layout.item_sterile_record_tousse, 
				new String[]{"name", "barcode"}, 
				new int[]{R.id.sterileRecord_tv_tousseInstance_name, R.id.sterileRecord_tv_tousseInstance_barcode});

		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.sterileRecord_listView_goods);
		listView.setAdapter(listItemAdapter);

		// Only the non-position branch creates a group with this label. A container or pack with
		// exactly the same name would be matched first, and with no match nothing is expanded.
		if (expandAddTousseGroupInAndroidSterileView) {
			//始终展开 新添加的器械包
			int expandPosition = -1;
			for (int i = 0; i < groupDatas.size(); i++){
				if(StringUtils.equals(groupDatas.get(i).get("name"), "单独添加的器械包")){
					expandPosition = i;
					break;
				}
			}
			if(expandPosition != -1) {
				listView.expandGroup(expandPosition);
			}
		}
		
		// Runs after the adapter is set, so the count is refreshed on every rebind.
		updateSummary(activity, countTousseInstance(containerStatusList, tousseInstances));
	}
}
