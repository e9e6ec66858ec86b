/*
 * Response carrying a list of sterilization records as a public array with no accessors.
 */
package com.dravotro.disinfectsystem.modules.sterile.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;

public class FecthSterileRecordListResponse  extends ResponseBase {
	public SterileRecord[] sterilizationRecords;
}
