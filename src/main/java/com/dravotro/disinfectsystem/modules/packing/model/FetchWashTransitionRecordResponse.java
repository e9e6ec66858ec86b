/*
 * Response body carrying a single wash transition record, read and written through a getter and
 * setter.
 */
package com.dravotro.disinfectsystem.modules.packing.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FetchWashTransitionRecordResponse extends ResponseBase {

    public WashTransitionRecord getData() {
        return data;
    }

    public void setData(WashTransitionRecord data) {
        this.data = data;
    }

    private WashTransitionRecord data;
}
