/*
 * Models one handover of packages between two people: codes and names for the handing and
 * receiving sides, a time, and a list of package items. summary() walks the items to total the
 * packages and the materials. It stores the package total in a field, so packageCount() reflects
 * only the most recent summary() call and returns zero before any call.
 */
package com.dravotro.disinfectsystem.modules.packing.model;

import com.dravotro.utils.MathTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class WashTransitionRecord {
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    private Long id;
    public String getHandoverCode() {
        return handoverCode;
    }

    public void setHandoverCode(String handoverCode) {
        this.handoverCode = handoverCode;
    }

    public String getHandover() {
        return handover;
    }

    public void setHandover(String handover) {
        this.handover = handover;
    }

    public String getTakeoverCode() {
        return takeoverCode;
    }

    public void setTakeoverCode(String takeoverCode) {
        this.takeoverCode = takeoverCode;
    }

    public String getTakeover() {
        return takeover;
    }

    public void setTakeover(String takeover) {
        this.takeover = takeover;
    }


    public Date getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(Date transitionTime) {
        this.transitionTime = transitionTime;
    }

    private String handoverCode;

    private String handover;


    private  String takeoverCode;

    private  String takeover;

    public List<WashTransitionItem> getWashTransitionItems() {
        if( washTransitionItems == null){
            washTransitionItems = new ArrayList<>();
        }
        return washTransitionItems;
    }

    public void setWashTransitionItems(List<WashTransitionItem> washTransitionItems) {
        this.washTransitionItems = washTransitionItems;
    }

    private List<WashTransitionItem> washTransitionItems;
    private Date transitionTime;
    public String summary(){
        // The stored total is reset on every call, so a record with no items leaves it at zero.
        packageCount=0;
        if(CollectionUtils.isNotEmpty(getWashTransitionItems())){
            int materialTotalCount = 0;
            for(WashTransitionItem item : getWashTransitionItems()){
                // The package total adds each item's amount.
                packageCount= MathTools.add(packageCount,item.getAmount()).intValue();
                if(CollectionUtils.isNotEmpty(item.getWashTransitionMaterials())){
                    int materialCount=0;
                    for(WashTransitionMaterial material : item.getWashTransitionMaterials()){
                        materialCount= MathTools.add(materialCount,material.getAmount()).intValue();
                    }
                    // Each item's material amounts are summed once and then multiplied by the
                    // item's amount. An item with amount 2 whose materials have amounts 3 and 4
                    // adds 2 to the package total and 2 × 7 = 14 to the material total.
                    materialTotalCount= MathTools.add(materialTotalCount, MathTools.mul(item.getAmount() , Integer.valueOf(materialCount))).intValue();
                }
            }
            // The returned text states the package total and the material total.
            return "共"+packageCount+"个包,"+"共"+materialTotalCount+"件器械";
        }
        // With no items the text is empty rather than stating zero totals.
        return "";
    }
    /**
     * Written only by summary() and read only by packageCount().
     */
    private int packageCount =0 ;
    public int packageCount(){
        return packageCount;
    }
}
