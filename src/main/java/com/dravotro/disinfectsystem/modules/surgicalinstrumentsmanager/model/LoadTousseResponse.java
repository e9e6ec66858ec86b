/*
 * Response envelope that carries a single SendTousseInfo record, which the scanning screen reads
 * after a barcode lookup succeeds.
 */
package com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class LoadTousseResponse extends ResponseBase {
    private SendTousseInfo data;

    public SendTousseInfo getData() {
        return data;
    }

    public void setData(SendTousseInfo data) {
        this.data = data;
    }
}
