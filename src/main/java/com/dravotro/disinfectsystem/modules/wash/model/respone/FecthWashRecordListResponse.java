/*
 * Reply body for a list of wash records, adding only the record array to the common response
 * fields.
 */
package com.dravotro.disinfectsystem.modules.wash.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.wash.model.WashRecord;

public class FecthWashRecordListResponse extends ResponseBase{
	public WashRecord[] washRecords;	
}
