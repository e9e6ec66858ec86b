/*
 * Fills the wash-record screen's expandable container list. Each container becomes a group row,
 * and each item amount in that container becomes a child row under it. showPosition picks the
 * group layout and decides whether a position column is bound.
 */
package com.dravotro.disinfectsystem.modules.wash.service;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.model.ContainerStatus;
import com.dravotro.disinfectsystem.common.model.ItemAmountInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ViewHelper {		
	
	/**
	 * Returns without touching any view when activity or the list is null. An empty list still
	 * installs an adapter, which gives an empty list view.
	 */
	public static void reBindBasketList(Activity activity, Collection<ContainerStatus> containerStatusList, boolean showPosition)
	{
		if(activity == null || containerStatusList == null)
			return;
		
		List<Map<String, Object>> groupDataList = new ArrayList<Map<String,Object> >();
		List<List<Map<String, Object>>> childDataItemList = new ArrayList<List<Map<String, Object>> >();
		
		for(ContainerStatus containerStatus : containerStatusList)
		{
			// A status without a container adds neither a group nor a child list. Because both
			// lists are added to only inside this branch, group i stays matched to child list i.
			if(containerStatus.getContainer() != null)
			{
				Map<String, Object> groupDataList_item = new HashMap<String, Object>();
				groupDataList.add(groupDataList_item);
				groupDataList_item.put("name", containerStatus.getContainer().getName());
				groupDataList_item.put("barcode", containerStatus.getContainer().getBarcode());
				// Missing or empty names of the person in charge become "", so the row shows blank
				// text.
				groupDataList_item.put("personInCharge",StringUtils.defaultIfEmpty(containerStatus.getContainer().getPersonInCharge(), ""));
				groupDataList_item.put("personInChargeCode",StringUtils.defaultIfEmpty(containerStatus.getContainer().getPersonInChargeCode(), ""));
				// defaultIfBlank also turns whitespace-only positions into "". For example, "  "
				// becomes "", while personInCharge above keeps such a value.
				groupDataList_item.put("position",StringUtils.defaultIfBlank(containerStatus.getContainer().getPosition(), ""));
				
				ArrayList<Map<String, Object>> childDataItemList_item = new ArrayList<Map<String,Object> >();
				childDataItemList.add(childDataItemList_item);
				
				for(ItemAmountInfo tousseAmountInfo : containerStatus.getItemAmountInfos())
				{
					Map<String, Object> childDataItemList_item_item = new HashMap<String, Object>();
					childDataItemList_item.add(childDataItemList_item_item);
					childDataItemList_item_item.put("name", tousseAmountInfo.getItemDefinitionName());
					// The amount is stored as text, so an amount of 3 is bound as "3".
					childDataItemList_item_item.put("count", String.valueOf(tousseAmountInfo.getAmount()));
				}
			}
		}
		
		String[] groupFrom;
		int[] groupTo;
		int groupLayout;
		// With positions shown, the group layout gains a third bound column. Each from-key at
		// index i fills the view id at the same index in groupTo.
		if(showPosition){
			groupFrom = new String[]{"name", "personInCharge", "position"};
			groupTo = new int[]{R.id.washRecord_tv_container_name, R.id.washRecord_tv_container_personInCharge,R.id.washRecord_tv_container_position};
			groupLayout = R.layout.item_wash_record_container_position;
		}
		else{
			groupFrom = new String[]{"name", "personInCharge"};
			groupTo = new int[]{R.id.washRecord_tv_container_name, R.id.washRecord_tv_container_personInCharge};
			groupLayout = R.layout.item_wash_record_container;
		}
			
		ExpandableListAdapter listItemAdapter = new SimpleExpandableListAdapter(
                activity,
                groupDataList,
                groupLayout,
                groupFrom,
                groupTo,
                childDataItemList,
                R.layout.item_wash_record_tousse,
                new String[] {"name", "count" },
                new int[] {R.id.washRecord_tv_tousseItem_name, R.id.washRecord_tv_tousseItem_count }
                );	
		
		
		// Replaces any adapter already on the list, so each call redraws the list from scratch.
		ExpandableListView listView =(ExpandableListView) activity.findViewById(R.id.washRecord_listView_containers);
		listView.setAdapter(listItemAdapter);
	}
}
