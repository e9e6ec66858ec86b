/*
 * Response carrying sterilization records as an array of SterileRecord alongside the inherited
 * success and error fields.
 */
package com.dravotro.disinfectsystem.modules.sterile.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;

public class FecthSterileRecordListRespone extends ResponeBase {
    //灭菌记录列表
    public SterileRecord[] sterilizationRecords;
}
