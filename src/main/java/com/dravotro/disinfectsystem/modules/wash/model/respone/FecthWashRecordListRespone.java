/*
 * Response carrying washer work records as an array of WashRecord, plus the inherited success and
 * error fields.
 */
package com.dravotro.disinfectsystem.modules.wash.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.wash.model.WashRecord;

public class FecthWashRecordListRespone extends ResponeBase {
    //清洗机工作记录列表
    public WashRecord[] washRecords;
}
