/*
 * Server response carrying a list of SterilizerGroup entries plus a flag, false by default,
 * choosing group or single selection; success and message come from ResponseBase.
 */
package com.dravotro.disinfectsystem.common.sterilizerGroup;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

import java.util.List;

public class SterilizerGroupInfo extends ResponseBase {

    /**
     * Null until set; setData stores the caller's list itself, not a copy.
     */
    private List<SterilizerGroup> data ;

    /** 是否为锅组选择，true：选择锅组；false：选择单个锅 */
    private Boolean selectSterilizerGroup = false;

    public Boolean getSelectSterilizerGroup() {
        return selectSterilizerGroup;
    }

    public void setSelectSterilizerGroup(Boolean selectSterilizerGroup) {
        this.selectSterilizerGroup = selectSterilizerGroup;
    }

    public List<SterilizerGroup> getData() {
        return data;
    }

    public void setData(List<SterilizerGroup> data) {
        this.data = data;
    }
}
