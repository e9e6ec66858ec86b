/*
 * Response body that carries an array of use records on top of whatever ResponseBase holds.
 */
package com.dravotro.disinfectsystem.modules.userecord.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;

public class FecthUseRecordListResponse extends ResponseBase {

    public UseRecord[] useRecords;
}
