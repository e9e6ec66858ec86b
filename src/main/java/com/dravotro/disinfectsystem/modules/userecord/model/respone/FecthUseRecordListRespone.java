/*
 * Response carrying use records as an array of UseRecord alongside the inherited success flag and
 * error text.
 */
package com.dravotro.disinfectsystem.modules.userecord.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;

public class FecthUseRecordListRespone extends ResponeBase {
    //使用记录
    public UseRecord[] useRecords;
}
