/*
 * Response to submitting a sterilization record, carrying the goods still waiting for
 * sterilization.
 */
package com.dravotro.disinfectsystem.modules.sterile.model.respone;

import com.dravotro.disinfectsystem.common.model.SimpleInfoVo;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

import java.util.ArrayList;
import java.util.List;

public class SubmitSterileRecordResponse extends ResponseBase {
    private List<SimpleInfoVo> waitSterileGoods;

    public List<SimpleInfoVo> getWaitSterileGoods() {
        // A null list is turned into a fresh empty list on each call. Items added to that returned
        // list are not kept in the response.
        return waitSterileGoods == null ? new ArrayList<SimpleInfoVo>() : waitSterileGoods;
    }

    public void setWaitSterileGoods(List<SimpleInfoVo> waitSterileGoods) {
        this.waitSterileGoods = waitSterileGoods;
    }
}
